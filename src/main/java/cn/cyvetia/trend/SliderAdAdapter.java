/*
 * Pages a list of SliderAdEntity banners in a ViewPager, one ImageView per ad. instantiateItem
 * takes the cached view for a position from imageViews, or builds one 180 dp tall. It loads the ad
 * image into that view, sets a click that opens the ad through SliderAdRouter, and adds the view
 * to the container. destroyItem removes that same cached view from the container but keeps it in
 * the cache for reuse, and the view itself serves as the page key.
 */
package cn.cyvetia.trend;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cyvetia.api.SliderAdRouter;
import cn.cyvetia.entities.SliderAdEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class SliderAdAdapter extends PagerAdapter {
    private Context mContext = null;
    private List<ImageView> imageViews = null;
    private List<SliderAdEntity> items = null;
    private DisplayImageOptions imageOptions = null;

    /**
     * Images are cached on disk only, not in memory, and are decoded in RGB_565 with IN_SAMPLE_INT
     * scaling.
     */
    public SliderAdAdapter(Context context, List<SliderAdEntity> items) {
        this.mContext = context;
        this.imageViews = new ArrayList<ImageView>();
        this.items = items;
        //图片显示选项
        this.imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.default_slider_ad)
            .showImageForEmptyUri(R.mipmap.default_slider_ad)
            .showImageOnFail(R.mipmap.default_slider_ad)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
            .build();		//构建完成
    }

    @Override
    public boolean isViewFromObject(View view, Object key) {
        return view == (View) key;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(this.imageViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final SliderAdEntity sliderAd = this.items.get(position);
        ImageView imageView = null;
        try {
            // A miss throws IndexOutOfBoundsException, and the catch builds the view. Because the
            // new view is appended, it lands at index position only if every lower position
            // already has a cached view.
            imageView = this.imageViews.get(position);
        } catch (IndexOutOfBoundsException e) {
            //初始化
            imageView = new ImageView(this.mContext);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this.mContext, 180f)));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setClickable(true);
            this.imageViews.add(imageView);
        }
        // Requested each time, so a reused view shows the ad now at its position.
        ImageLoader.getInstance().displayImage(sliderAd.getImage_url(), imageView, imageOptions);

        //响应点击
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SliderAdRouter.openSliderAd(mContext, sliderAd);
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-create every page on notifyDataSetChanged,
        // so a changed ad list is shown.
        return POSITION_NONE;
    }
}
