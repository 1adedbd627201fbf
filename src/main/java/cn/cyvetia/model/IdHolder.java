/*
 * Wraps a single int id, which is set in the constructor and has no setter.
 */
package cn.cyvetia.model;

public class IdHolder{
    private int id = 0;

    public IdHolder(int id)
    {
        this.id = id;
    }
    public int getId()
    {
        return id;
    }
}
