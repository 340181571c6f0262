/*
 * Formats an integer count of hundredths as a two-decimal string in the default locale, e.g. 1234
 * gives "12.34".
 */
package com.application.util;

public class AmountFormatter {
	
	public static String formatAmount(int amount) {
        return String.format("%.2f", (float) amount / 100);
    }
}
