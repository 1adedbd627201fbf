/*
 * Builds a paged emote keyboard. init inflates the pager layout, then setupPager asks BitmapCache
 * for a page count and creates one grid page and one indicator dot per page. Each grid shows a
 * slice of BitmapCache's emote names followed by a delete key. A tap edits the EditText given
 * through setEditText, either inserting an emote span at the cursor or deleting backwards.
 * PageChangeListener keeps one dot selected to match the visible page, and until setEditText is
 * called, taps are ignored.
 */
package cn.mivolia.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvetia.adapter2.FaceGridAdapter;
import cn.cyvetia.adapter2.ViewListPagerAdapter;
import cn.cyvetia.util.BitmapCache;
import cn.cyvetia.ph.R;

import java.util.ArrayList;
import java.util.List;

public class EmoteInputView extends LinearLayout {
    private Context mContext = null;

    private EditText editText = null;
    private ViewPager viewPager = null;
    /**
     * Grid pages are kept in the same order as the dots in dotsContainer, and PageChangeListener
     * relies on that shared index.
     */
    private List<View> facePages = new ArrayList<>();
    private LinearLayout dotsContainer = null;
    /**
     * Each page has gridColumns * gridRows cells, 7 * 3 = 21 by default, and the last cell is the
     * delete key, leaving 20 for emotes.
     */
    private int gridColumns = 7;
    private int gridRows = 3;

    public EmoteInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EmoteInputView(Context context) {
        super(context);

        init();
    }

    public void init() {
        mContext = getContext();

        inflate(mContext, R.layout.chat_face_viewpager, this);
        viewPager = (ViewPager) this.findViewById(R.id.chat_face_view_viewpager);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        dotsContainer = (LinearLayout) this.findViewById(R.id.chat_face_view_dots_container);

        setupPager();
    }

    private void setupPager() {
        // The page count comes from BitmapCache for this grid size, so it has to agree with the
        // 20-emote slices that createFacePage cuts.
        int pages = BitmapCache.getInstance().getPageCount(gridColumns, gridRows);

        for (int i = 0; i < pages; ++i) {
            facePages.add(createFacePage(i));
            dotsContainer.addView(createDotView(i), new LinearLayout.LayoutParams(15, 15));
        }

        ViewListPagerAdapter pagerAdapter = new ViewListPagerAdapter(facePages);
        viewPager.setAdapter(pagerAdapter);

        // The pager opens on page 0, so its dot starts selected; this needs at least one page.
        dotsContainer.getChildAt(0).setSelected(true);
    }

    private View createFacePage(int page) {
        View pageView = inflate(mContext, R.layout.chat_face_gridview, null);
        GridView gridView = (GridView) pageView.findViewById(R.id.chart_face_gridview_grid);

        List<String> emotNames = new ArrayList<>();
        // Page p takes names [p*20, (p+1)*20), with the end capped at the list size; for example,
        // with 45 names page 2 gets indices 40 to 44.
        emotNames.addAll(BitmapCache.getInstance().getEmoteNames().subList(page * (gridColumns * gridRows - 1),
                (gridColumns * gridRows - 1) * (page + 1) > BitmapCache.getInstance().getEmoteNames().size() ? BitmapCache.getInstance().getEmoteNames().size() : (gridColumns * gridRows - 1) * (page + 1)));
        // The delete key is appended after the slice, so a short final page ends with it right
        // after its emotes.
        emotNames.add("emotion_del_normal");

        gridView.setAdapter(new FaceGridAdapter(emotNames, mContext));
        gridView.setNumColumns(gridColumns);

		/*
         * 注册GirdView的item的点击事件
		 * 
		 * 根据不同的图片名称，匹配到对应的图片转换成Spannable,然后加到输入框光标所在处
		 */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editText != null) {
                    Editable text = editText.getText();
                    try {
                        // Reads the emote name from the tapped cell's second child; a cell of
                        // another shape throws, and the catch below makes the tap do nothing.
                        String currEmot = ((TextView) ((LinearLayout) view).getChildAt(1)).getText().toString();
                        if (!currEmot.contains("emotion_del_normal")) {
                            int start = Selection.getSelectionStart(text);
                            int end = Selection.getSelectionEnd(text);
                            // A selected range is cleared first, so the emote replaces the
                            // selection rather than being inserted beside it.
                            if (start != end) {
                                text.replace(start, end, "");
                            }
                            text.insert(Selection.getSelectionEnd(text), BitmapCache.getInstance().getEmoteSpan(mContext, currEmot));
                        } else {
                            // Delete on empty text, or with the cursor at position 0, does
                            // nothing.
                            if (text.length() != 0) {
                                int end = Selection.getSelectionEnd(text);
                                int start = Selection.getSelectionStart(text);
                                if (end > 0) {
                                    if (end == start) {
                                        // With no selection, a tag that ends at the cursor is
                                        // removed whole, getEmoteTagLength characters, instead of
                                        // one character at a time.
                                        if (BitmapCache.getInstance().endsWithEmote(text.toString().substring(0, end))) {
                                            text.delete(end - BitmapCache.getInstance().getEmoteTagLength(), end);
                                        } else {
                                            text.delete(end - 1, end);
                                        }
                                    } else {
                                        // A selected range is deleted as it is.
                                        text.delete(start, end);
                                    }
                                }
                            }
                        }
                    }catch (Exception ignore){

                    }
                }
            }
        });
        return gridView;
    }


    private ImageView createDotView(int page) {
        View dotView = inflate(mContext, R.layout.chat_face_viewpager_dot_view, null);
        ImageView dotImage = (ImageView) dotView.findViewById(R.id.chat_face_viewpager_dot_image);
        // The dot's id is its page index.
        dotImage.setId(page);
        return dotImage;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Clears every dot, then selects the one at the new page index.
            for (int i = 0; i < dotsContainer.getChildCount(); ++i) {
                dotsContainer.getChildAt(i).setSelected(false);
            }
            dotsContainer.getChildAt(position).setSelected(true);
        }

    }
}
