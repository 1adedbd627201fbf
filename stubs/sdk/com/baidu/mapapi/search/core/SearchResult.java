// Stand-in for the Baidu map SDK's SearchResult (not served by any registry): a search answer's error code.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND
    }

    public ERRORNO error;
}
