/*
 * Shows one image of a set in a zoomable view, inside a fragment created through newInstance. The
 * host activity must implement ZoomableImageView.ClickListener. onAttach casts it and onCreateView
 * hands it to the image view, so taps reach the activity. The URL and index travel in the argument
 * Bundle, and ImageLoader fetches the bitmap, which the listener puts on the view.
 */
package cn.cyvetia.ph;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.mivolia.widgets.ZoomableImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageSetImageFragment extends Fragment {

    private DisplayImageOptions displayOptions = null;
    private ZoomableImageView.ClickListener clickCallback = null;
    private View mView = null;
    private ZoomableImageView imageView = null;
    private ProgressBar progressBar = null;

    /**
     * The values go into arguments, not fields, so they survive the fragment being recreated;
     * onCreateView reads them back through getArguments.
     */
    public static ImageSetImageFragment newInstance(final int index, final String url) {
        ImageSetImageFragment fragment = new ImageSetImageFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is replaced with an exception that names the activity, so a host without
        // the interface fails when attached rather than on the first tap.
        try {
            clickCallback = (ZoomableImageView.ClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must ZoomableImageView.ClickCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.image_set_image_fragment, container, false);

        imageView = (ZoomableImageView) mView.findViewById(R.id.image_set_image_fragment_image);

        progressBar = (ProgressBar) mView.findViewById(R.id.image_set_image_fragment_progress);

        // Caches in memory and on disk and decodes to RGB_565, which uses two bytes per pixel
        // instead of four. default_square is set for loading, for an empty URI and for failure.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_square)
                .showImageForEmptyUri(R.mipmap.default_square).showImageOnFail(R.mipmap.default_square)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        int index = getArguments().getInt("index");
        String url = getArguments().getString("url");
        imageView.setClickCallback(clickCallback);
        // The index is stored as a String tag; for example, index 3 becomes "3".
        imageView.setTag(String.valueOf(index));

        // Every callback except onLoadingCancelled hides the progress bar, and onLoadingCancelled
        // shows it. Only onLoadingComplete, which receives the Bitmap, puts it on the view.
        ImageLoader.getInstance().loadImage(url, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        return mView;
    }

}
