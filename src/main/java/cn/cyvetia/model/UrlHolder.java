/*
 * Holds one URL string, set in the constructor and returned as given, null included.
 */
package cn.cyvetia.model;

public class UrlHolder{
    private String url = null;

    public UrlHolder(String url)
    {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
