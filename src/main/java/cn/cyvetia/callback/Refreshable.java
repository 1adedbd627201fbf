/*
 * Declares a single no-argument refresh() call for anything that can be told to refresh.
 */
package cn.cyvetia.callback;

/**
 * 可以刷新的接口
 */
public interface Refreshable {
    void refresh();
}
