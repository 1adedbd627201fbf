/*
 * Declares no members, so it offers only what Object provides.
 */
package cn.cyvetia.model.base;

public class BaseHolder {
}
