/*
 * Holds an ImageTagView reference and does nothing else.
 */
package cn.cyvetia.presenter.publish;

import cn.cyvetia.callback.ResultHandler;

public class ImageViewPresenter {

    private ImageTagView view = null;

    public ImageViewPresenter(ImageTagView view) {
        this.view = view;
    }

    public interface ImageTagView extends ResultHandler {

    }
}
