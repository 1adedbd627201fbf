package com.mivolia.base.util.validator;

import java.net.URI;

/**
 * Accepts an absolute URL with a host whose scheme is one of the given ones (case ignored).
 */
public class WhitelistValidator {
    private final String[] schemes;

    public WhitelistValidator(String[] schemes) {
        this.schemes = schemes;
    }

    public boolean isValid(String url) {
        if (url == null) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            return false;
        }
        if (uri.getScheme() == null || uri.getHost() == null) {
            return false;
        }
        for (String scheme : schemes) {
            if (scheme.equalsIgnoreCase(uri.getScheme())) {
                return true;
            }
        }
        return false;
    }
}
