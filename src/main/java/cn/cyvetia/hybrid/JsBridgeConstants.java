package cn.cyvetia.hybrid;

public class JsBridgeConstants {
    /**
     * The name under which app pages see the bridge (window.android).
     */
    public static final String androidBridgeName = "android";
}
