/*
 * Builds a URL query string by appending URL-encoded key=value pairs, each preceded by '&', to one
 * buffer that toQueryString reads out.
 */
package com.mivolia.base.util;

import java.net.URLEncoder;

public final class UrlUtils {

    public static final class QueryBuilder {
        private StringBuffer buffer = new StringBuffer();
        private String charset = "UTF-8";

        public boolean appendParam(String key, String value) {
            // The separator goes before every pair, so the result starts with '&': a=1 then b="x
            // y" gives &a=1&b=x+y.
            buffer.append('&');
            return appendEncodedPair(key, value);
        }

        public boolean appendObjectParam(String key, Object value) {
            buffer.append('&');
            if (value != null) {
                return appendEncodedPair(key, value.toString());
            } else {
                // A null value still leaves its '&' in the buffer.
                return false;
            }
        }

        private boolean appendEncodedPair(String key, String value) {
            try {
                // A null key or value appends nothing yet still returns true.
                if (key != null && value != null) {
                    buffer.append(URLEncoder.encode(key, charset));
                    buffer.append('=');
                    buffer.append(URLEncoder.encode(value, charset));
                }
            } catch (final Exception e) {
                return false;
            }
            return true;
        }

        public String toQueryString() {
            return buffer.toString();
        }
    }
}
