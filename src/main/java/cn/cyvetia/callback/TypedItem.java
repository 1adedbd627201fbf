/*
 * Lets a list entry expose a string id and an integer type through two getters.
 */
package cn.cyvetia.callback;

/**
 * 带有类型属性的列表被选项
 */
public interface TypedItem {
    String getId();
    int getType();
}
