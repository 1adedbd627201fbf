package com.mivolia.base.util.validator;

import java.util.regex.Pattern;

/**
 * Shared validator for free input: one or more letters, digits, Chinese characters or
 * underscores, the character set ValidationUtils uses for names and lengths.
 */
public class InputValidator {
    private static final InputValidator instance = new InputValidator();
    private final Pattern pattern = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5_]+$");

    public static InputValidator getInstance() {
        return instance;
    }

    public boolean isValid(String input) {
        return input != null && pattern.matcher(input).matches();
    }
}
