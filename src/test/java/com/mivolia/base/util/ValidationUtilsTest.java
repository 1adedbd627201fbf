/*
 * Checks which URLs and e-mail addresses ValidationUtils accepts.
 */
package com.mivolia.base.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationUtilsTest {

    @Test
    public void urlsMustUseAWhitelistedSchemeAndHaveAHost() {
        assertTrue(ValidationUtils.isValidUrl("https://m.app.example/news/1"));
        // An upper-case scheme is still accepted.
        assertTrue(ValidationUtils.isValidUrl("FTP://files.example/a.zip"));
        assertFalse(ValidationUtils.isValidUrl("javascript:alert(1)"));
        assertFalse(ValidationUtils.isValidUrl("file:///sdcard/a.png"));
        // A space in the host makes the URL invalid.
        assertFalse(ValidationUtils.isValidUrl("http://bad host/"));
        // Without a scheme, even a host-like string fails.
        assertFalse(ValidationUtils.isValidUrl("www.example.org"));
    }

    /** The shared input validator is the e-mail check that binding an e-mail and logging in with one use. */
    @Test
    public void sharedInputValidatorAcceptsEmailAddressesOnly() {
        // Dots and a '+' in the local part are allowed.
        assertTrue(ValidationUtils.isValidEmail("li.ming+fit@mail.example.cn"));
        assertFalse(ValidationUtils.isValidEmail("liming"));
        assertFalse(ValidationUtils.isValidEmail("li ming@mail.example"));
        // A domain without a dot is rejected.
        assertFalse(ValidationUtils.isValidEmail("liming@example"));
    }
}
