/*
 * Wraps one tag string, set in the constructor and returned unchanged by getTag.
 */
package cn.cyvetia.model;

public class TagHolder{
    private String mTag = null;
    public TagHolder(String tag){
        mTag = tag;
    }

    public String getTag(){
        return mTag;
    }
}
