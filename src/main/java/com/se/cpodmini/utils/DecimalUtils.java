/*
 * Rounds a double to a given number of decimal places, half up, via BigDecimal.
 */
package com.se.cpodmini.utils;

import java.math.BigDecimal;

public class DecimalUtils {
    public static double round(double value, int places) {
        // The double's exact binary value is used, so 2.675 (stored just below) rounds to 2.67 at
        // two places.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
}
