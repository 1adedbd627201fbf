/*
 * Wraps one string given as a label and returned by getTag, null included.
 */
package cn.cyvetia.model;

public class LabelHolder{
    private String mTag = null;

    public LabelHolder(String label){
        this.mTag = label;
    }

    public String getTag(){
        return mTag;
    }
}
