/*
 * Checks that a TagFlowLayout with a TagAdapter keeps at most one tag checked. It checks this
 * across clicks, an adapter rebuild and selection set through the adapter. Each click also reaches
 * the tag click listener, which records the tag's checked state as it is after that click.
 */
package cn.mivolia.widgets.flowlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A filter row of tags (PopupPanel, course filter) holds at most one checked tag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TagFlowLayoutTest {

    /**
     * Entries are the clicked position followed by "+" when the tag was checked inside the
     * listener, or "-" when it was not.
     */
    private final List<String> clicks = new ArrayList<>();

    /**
     * Renders the children's check states left to right, for example "--x" when only the third tag
     * is checked.
     */
    private String checked(TagFlowLayout layout) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            s.append(((TagView) layout.getChildAt(i)).isChecked() ? 'x' : '-');
        }
        return s.toString();
    }

    @Test
    public void aClickChecksOneTagAndUnchecksTheOneBefore() {
        TagFlowLayout layout = new TagFlowLayout(RuntimeEnvironment.getApplication(), null);
        TagAdapter<String> adapter = new TagAdapter<String>(Arrays.asList("a", "b", "c")) {
            @Override
            public View getView(FlowLayout parent, int position, String item) {
                TextView view = new TextView(parent.getContext());
                view.setText(item);
                return view;
            }
        };
        layout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // The clicked view's parent is the TagView that wraps the adapter's TextView, and
                // the check state is read from that TagView.
                clicks.add(position + (((TagView) view.getParent()).isChecked() ? "+" : "-"));
                return false;
            }
        });
        layout.setAdapter(adapter);
        assertEquals("---", checked(layout));

        layout.getChildAt(0).performClick();
        // Checking tag 2 unchecks tag 0, so only one "x" remains.
        layout.getChildAt(2).performClick();
        assertEquals("--x", checked(layout));
        // A rebuild keeps what the clicks chose.
        adapter.notifyDataChanged();
        assertEquals("--x", checked(layout));
        // A click on the already checked tag unchecks it and leaves none checked.
        layout.getChildAt(2).performClick();
        assertEquals("---", checked(layout));
        // Each click is recorded once, in order, with the state after it.
        assertEquals(Arrays.asList("0+", "2+", "2-"), clicks);

        // An empty set clears the selection before select(1) checks the middle tag.
        adapter.setSelectedList(new HashSet<Integer>());
        adapter.select(1);
        assertEquals("-x-", checked(layout));
        layout.getChildAt(0).performClick();
        assertEquals("x--", checked(layout));
        // The adapter's selected set follows the click, so it holds only position 0.
        assertTrue(adapter.getSelected().equals(new HashSet<>(Arrays.asList(0))));
    }
}
