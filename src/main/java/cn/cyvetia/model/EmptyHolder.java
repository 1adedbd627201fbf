/*
 * Carries no data; its only information is its type.
 */
package cn.cyvetia.model;

public class EmptyHolder {
    public EmptyHolder(){}
}
