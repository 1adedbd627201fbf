// Stand-in for ShareSDK's QQ platform (not served by any registry): see cn.sharesdk.framework.Platform. Its id,
// 1, is the number the app gives this platform.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    public QQ() {
        super(NAME, 1);
    }
}
