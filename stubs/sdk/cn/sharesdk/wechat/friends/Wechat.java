// Stand-in for ShareSDK's Wechat platform (not served by any registry): see cn.sharesdk.framework.Platform. Its id,
// 2, is the number the app gives this platform.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME, 2);
    }
}
