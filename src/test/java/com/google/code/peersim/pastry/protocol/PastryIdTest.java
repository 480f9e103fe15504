/*
 * Unit tests for PastryId arithmetic: shared prefix length in digits of b bits, the first
 * differing digit, signed distance and unsigned ordering. Ids are built from hex prefixes padded
 * to 128 bits.
 */
package com.google.code.peersim.pastry.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class PastryIdTest {

    /**
     * An id of b bits per digit whose leading hex digits are given, the rest being zeros.
     */
    static PastryId id(int b, String hexPrefix) {
        StringBuilder hex = new StringBuilder(hexPrefix);
        // 32 hex digits make 128 bits, so the prefix gives the leading digits and the rest are
        // zero.
        while (hex.length() < 32) {
            hex.append('0');
        }
        return new PastryId(b, new BigInteger(hex.toString(), 16), null);
    }

    @Test
    public void sharedPrefixCountsLeadingDigitsInBase2PowB() {
        // "ab12" and "ab13" share the digits a, b and 1, so the length is 3.
        assertEquals(3, id(4, "ab12").sharedPrefixLength(id(4, "ab13")));
        assertEquals(0, id(4, "1").sharedPrefixLength(id(4, "2")));
        // Identical 128-bit ids share all 32 hex digits.
        assertEquals(32, id(4, "ab12").sharedPrefixLength(id(4, "ab12")));
        // 0x4 and 0x5 are the base-4 digits "10" and "11": one shared digit with b = 2
        assertEquals(1, id(2, "4").sharedPrefixLength(id(2, "5")));
        assertEquals("11", id(2, "5").toString().substring(0, 2));
    }

    @Test
    public void firstNonMatchingCharIsThisIdsDigit() {
        PastryId owner = id(4, "ab1");
        // Returns the digit of the id it is called on: comparing abf with ab1 gives f, the other
        // way gives 1.
        assertEquals('f', id(4, "abf").firstNonMatchingChar(owner));
        assertEquals('1', owner.firstNonMatchingChar(id(4, "abf")));
        // With b = 2, hex c is binary 1100, whose leading base-4 digit is 3, against 0 for the
        // other id.
        assertEquals('3', id(2, "c").firstNonMatchingChar(id(2, "0")));
        // A node handed its own id as a routing-table entry must not fail.
        assertEquals('0', owner.firstNonMatchingChar(id(4, "ab1")));
    }

    @Test
    public void distanceIsThisMinusOther() {
        // Distance is signed: 0 minus 2 gives -2, not a wrapped positive value.
        assertEquals(BigInteger.valueOf(-2), id(4, "").distance(id(4, "00000000000000000000000000000002")));
        assertEquals(BigInteger.valueOf(2), id(4, "00000000000000000000000000000002").distance(id(4, "")));
        // Hex 8 followed by 31 zeros is 2 to the power 127.
        assertEquals(BigInteger.ONE.shiftLeft(127), id(4, "8").distance(id(4, "")));
    }

    @Test
    public void isLessThanFollowsUnsignedValue() {
        // A 7f prefix is below an 8 prefix on the whole 128-bit value, and an id is never less
        // than itself.
        assertTrue(id(4, "7f").isLessThan(id(4, "8")));
        assertFalse(id(4, "8").isLessThan(id(4, "7f")));
        assertFalse(id(4, "8").isLessThan(id(4, "8")));
    }
}
