package cn.cyvetia.ph;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.mivolia.widgets.ZoomableImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;

/**
 * One page of an image set. It shows the image at its url and passes taps on the image to the host
 * activity.
 */
public class ImageSetImageFragment extends l {

    private c_2 displayOptions = null;
    private ZoomableImageView.ClickListener clickCallback = null;
    private View mView = null;
    private ZoomableImageView imageView = null;
    private ProgressBar progressBar = null;

    /**
     * Index and url are kept in the arguments Bundle, which Android restores if it re-creates the
     * fragment.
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
        // The host activity must implement ZoomableImageView.ClickListener. A host that does not
        // fails here on attach, with a clearer message.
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

        displayOptions = new c_2.a_2().eP(R.mipmap.default_square)
                .eQ(R.mipmap.default_square).eR(R.mipmap.default_square)
                .aX(true).aY(true).a(Bitmap.Config.RGB_565).ym();

        int index = getArguments().getInt("index");
        String url = getArguments().getString("url");
        imageView.setClickCallback(clickCallback);
        // The page index is stored as a String tag on the image view.
        imageView.setTag(String.valueOf(index));

        // Every callback except b hides the progress bar, and b shows it. Only the overload that
        // receives a Bitmap puts it on the view.
        d_2.yn().a(url, displayOptions, new com.b.a.b.f.a_2() {
            @Override
            public void a(String s, View view) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void a(String s, View view, Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void a(String s, View view, com.b.a.b.a.b_2 failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void b(String s, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        return mView;
    }

}
