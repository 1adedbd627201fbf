/*
 * Callback pair reporting either readiness through onReady or failure through onFailed, neither
 * with arguments.
 */
package cn.cyvetia.net;

/**
 * 就绪事件监听器接口
 */
public interface ReadyListener {
    void onReady();
    void onFailed();
}
