package com.se.cpodmini.utils;

import android.util.Patterns;

/**
 * Utility class to validate the email
 */

public class EmailValidator {

    public static final boolean isValidEmail(CharSequence target) {
        // A null target throws from the matcher.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }



}
