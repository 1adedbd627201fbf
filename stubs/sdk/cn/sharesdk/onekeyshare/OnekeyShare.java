// Stand-in for ShareSDK's OnekeyShare (not served by any registry): show() lists the stand-in platforms in a
// platform AlertDialog; picking one has the customizer fill the share for it and completes the share (action
// 9) through the callback, as there is no service to send it to.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

public class OnekeyShare {

    private static final int ACTION_SHARE = 9;

    private ShareContentCustomizeCallback customizer;
    private PlatformActionListener callback;

    /** There is no client app to sign in through. */
    public void disableSSOWhenAuthorize() {
    }

    /** There is no page to edit the share on, so every share is silent. */
    public void setSilent(boolean silent) {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizer) {
        this.customizer = customizer;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        final Platform[] platforms = ShareSDK.getPlatformList();
        String[] names = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            names[i] = platforms[i].getClass().getSimpleName();
        }
        new AlertDialog.Builder(context)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Platform platform = platforms[which];
                        if (customizer != null) {
                            customizer.onShare(platform, new Platform.ShareParams());
                        }
                        if (callback != null) {
                            callback.onComplete(platform, ACTION_SHARE, new HashMap<String, Object>());
                        }
                    }
                })
                .show();
    }
}
