/*
 * Pins down two validators: isValidCode for card numbers, by length and leading digits, and
 * isValidCodeSafely for ID numbers, by birth date and check character. Both reject a wrong length,
 * and isValidCode also rejects letters and null.
 */
package com.syrifen.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeValidatorTest {

    @Test
    public void cardNumberIsCheckedByLengthAndPrefix() {
        // Ten-digit numbers pass up to the largest unsigned 32-bit value; one more fails.
        assertTrue(CodeValidator.isValidCode("4294967295"));
        assertFalse(CodeValidator.isValidCode("4294967296"));
        assertFalse(CodeValidator.isValidCode("12345abcde"));
        // At nineteen digits the leading digits decide: one prefix passes and a close neighbour
        // fails.
        assertTrue(CodeValidator.isValidCode("3104890000000000001"));
        assertFalse(CodeValidator.isValidCode("3104800000000000001"));
        assertTrue(CodeValidator.isValidCode("13200000000000000001"));
        assertFalse(CodeValidator.isValidCode("123456789"));
        assertFalse(CodeValidator.isValidCode(null));
    }

    @Test
    public void idNumberNeedsBirthDateAndCheckDigit() {
        // The check character X passes in either case, while a final 1 in the same place fails.
        assertTrue(CodeValidator.isValidCodeSafely("11010519491231002X"));
        assertTrue(CodeValidator.isValidCodeSafely("11010519491231002x"));
        assertFalse(CodeValidator.isValidCodeSafely("110105194912310021"));
        // The fifteen-digit form has no check character and is accepted on its date alone.
        assertTrue(CodeValidator.isValidCodeSafely("110105491231002"));
        // 31 February: the date does not parse
        assertFalse(CodeValidator.isValidCodeSafely("110105194902310026"));
        assertFalse(CodeValidator.isValidCodeSafely("1101051949"));
        assertFalse(CodeValidator.isValidCodeSafely(""));
    }
}
