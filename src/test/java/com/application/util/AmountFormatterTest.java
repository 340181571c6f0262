/*
 * Checks that formatAmount turns an amount in cents into yuan text with exactly two decimals,
 * keeping the leading 0 and trailing zeros.
 */
package com.application.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AmountFormatterTest {

    @Test
    public void centsAreShownAsYuanWithTwoDecimals() {
        assertEquals("12.34", AmountFormatter.formatAmount(1234));
        assertEquals("0.05", AmountFormatter.formatAmount(5));
        assertEquals("1000.00", AmountFormatter.formatAmount(100000));
    }
}
