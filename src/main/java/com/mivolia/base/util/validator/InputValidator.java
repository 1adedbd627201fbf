package com.mivolia.base.util.validator;

import java.util.regex.Pattern;

/**
 * Shared validator behind ValidationUtils.isValidEmail: an e-mail address, which the e-mail
 * binding screen sends and the login screen accepts beside account names and phone numbers.
 */
public class InputValidator {
    private static final InputValidator instance = new InputValidator();
    private final Pattern pattern = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static InputValidator getInstance() {
        return instance;
    }

    public boolean isValid(String input) {
        return input != null && pattern.matcher(input).matches();
    }
}
