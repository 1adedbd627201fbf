/*
 * Pairs a tag string with a title string; both are set once in the constructor and neither has a
 * setter.
 */
package cn.cyvetia.model;

public class TitledTagHolder {
    private String mTag = null;
    private String title = null;
    public TitledTagHolder(String tag,String title){
        mTag = tag;
        this.title = title;
    }

    public String getTag(){
        return mTag;
    }
    public String getTitle(){
        return title;
    }
}
