// Stand-in for the Baidu map SDK's PoiDetailResult (not served by any registry): never delivered.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
