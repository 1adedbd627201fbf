// Stand-in for ShareSDK's ShareSDK (not served by any registry): holds the three stand-in platforms the app
// names (QQ, Wechat, SinaWeibo); it makes no network calls, so there is nothing to set up or time out.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

    private static final Platform[] PLATFORMS = {new QQ(), new Wechat(), new SinaWeibo()};

    public static void initSDK(Context context) {
    }

    public static void setConnTimeout(int timeout) {
    }

    public static void setReadTimeout(int timeout) {
    }

    public static Platform getPlatform(String name) {
        for (Platform platform : PLATFORMS) {
            if (platform.name.equals(name)) {
                return platform;
            }
        }
        return null;
    }

    public static Platform[] getPlatformList() {
        return PLATFORMS.clone();
    }
}
