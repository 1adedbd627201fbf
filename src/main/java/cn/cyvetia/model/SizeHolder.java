/*
 * Wraps a single int size, which is set in the constructor and has no setter.
 */
package cn.cyvetia.model;

public class SizeHolder{
    private int size = 0;

    public SizeHolder(int size)
    {
        this.size = size;
    }
    public int getSize()
    {
        return size;
    }
}
