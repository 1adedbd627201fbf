// Stand-in for ShareSDK's SinaWeibo platform (not served by any registry): see cn.sharesdk.framework.Platform. Its id,
// 3, is the number the app gives this platform.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME, 3);
    }
}
