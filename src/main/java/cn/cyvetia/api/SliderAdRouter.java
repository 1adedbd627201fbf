/*
 * Opens a slider ad by passing its target type and data to AppUtils.handleJsonAction, and does
 * nothing when the context or the ad is null.
 */
package cn.cyvetia.api;

import android.content.Context;

import cn.cyvetia.entities.SliderAdEntity;
import cn.cyvetia.util.AppUtils;

/**
 * 广告路由
 */
public class SliderAdRouter {

    /**
     * 打开广告
     *
     * @param context 上下文
     * @param entity  广告
     */
    public static void openSliderAd(Context context, SliderAdEntity entity) {
        if (null != context && null != entity) {
            AppUtils.handleJsonAction(context, entity.getTarget_type(), entity.getTarget_data());
        }
    }
}
