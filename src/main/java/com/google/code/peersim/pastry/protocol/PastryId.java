/*
 * Holds a 128-bit value, the node it names if any, and its digit string in base 2^b, computed once
 * in the constructor. Routing tables and leaf-sets compare ids in two ways. They compare by value
 * through distance and isLessThan, and by digits through sharedPrefixLength and
 * firstNonMatchingChar, which give a node's row and column. Equality and hashing use only the
 * value, so a resource id and a node id with the same value are equal.
 */
package com.google.code.peersim.pastry.protocol;

import java.math.BigInteger;

import peersim.core.CommonState;

/**
 * A 128-bit Pastry identifier, read as a string of digits in base 2^b. The same type names both
 * nodes and resources: a node id knows the node it names, a resource id has no node.
 * <br>
 * Two ids are equal when their values are equal, whatever node they carry.
 */
public final class PastryId {

    /**
     * The number of bits of every identifier.
     */
    private static final int BITS = 128;

    /**
     * Bits per digit.
     */
    private final int b;

    private final BigInteger value;

    /**
     * The node this id names, null for a resource id.
     */
    private final PastryNode node;

    /**
     * The BITS / b digits of value, most significant first, as '0'...'9', 'a'...
     */
    private final String digits;

    /**
     * Creates a new random identifier. The bits are drawn from {@code CommonState.r}, so the same
     * seed gives the same ids.
     *
     * @param b the number of bits per digit
     * @param node the node the new id names, or null for a resource id
     * @return a new random identifier
     */
    public static PastryId newId(int b, PastryNode node) {
        // BigInteger(128, random) yields a value from 0 to 2^128 - 1 and is never negative, so
        // every id fits the 128 bits its digits are read from.
        return new PastryId(b, new BigInteger(BITS, CommonState.r), node);
    }

    /**
     * Digits are read from the most significant bit down, b bits each; when b does not divide
     * BITS, the last BITS % b bits belong to no digit.
     */
    PastryId(int b, BigInteger value, PastryNode node) {

        this.b = b;
        this.value = value;
        this.node = node;

        // b must be at most 5: for a radix above 36, Character.forDigit returns the null character
        // instead of a digit.
        int radix = 1 << b;
        int count = BITS / b;
        StringBuilder sb = new StringBuilder(count);

        for (int i = 1; i <= count; i++) {
            // Shifting right by 128 - i*b brings digit i to the low bits, and the mask keeps b of
            // them. With b = 4, count is 32; for i = 1 the shift is 124, leaving the top 4 bits,
            // so 1010 gives digit 10, written 'a'.
            int digit = value.shiftRight(BITS - i * b).intValue() & (radix - 1);
            sb.append(Character.forDigit(digit, radix));
        }

        this.digits = sb.toString();
    }

    /**
     * Returns the signed difference between this id and the other one; callers take its absolute
     * value for a distance.
     *
     * @param other the id to subtract. Cannot be null.
     * @return this id's value minus the other's
     */
    public BigInteger distance(PastryId other) {
        // Plain subtraction of values: with values 5 and 9 the result is -4.
        return value.subtract(other.value);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PastryId)) {
            return false;
        }

        return value.equals(((PastryId) obj).value);
    }

    /**
     * Returns this id's digit at the first position where it differs from the other id. Called on
     * a node's id with the routing-table owner as argument, it gives the node's column.
     * <br>
     * Equal ids have no such position: a node can be handed its own id as a routing-table entry,
     * and then gets '0', with the shared prefix as long as the whole id.
     *
     * @param other the id to compare with. Cannot be null.
     * @return this id's digit at index {@code sharedPrefixLength(other)}, '0' past the last digit
     */
    public char firstNonMatchingChar(PastryId other) {
        int index = sharedPrefixLength(other);
        return index < digits.length() ? digits.charAt(index) : '0';
    }

    /**
     * Gets the node this id names.
     *
     * @return the node, or null for a resource id
     */
    public PastryNode getNode() {
        return node;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Tells whether this id's value is smaller than the other's.
     *
     * @param other the id to compare with. Cannot be null.
     * @return true if this id comes before the other one
     */
    public boolean isLessThan(PastryId other) {
        return value.compareTo(other.value) < 0;
    }

    /**
     * Counts the leading digits this id has in common with the other one.
     *
     * @param other the id to compare with. Cannot be null.
     * @return the length of the common prefix, from 0 up to the number of digits
     */
    public int sharedPrefixLength(PastryId other) {

        int i = 0;

        // The loop stops at this id's length; the other id must have at least as many digits, that
        // is, the same b.
        while (i < digits.length() && digits.charAt(i) == other.digits.charAt(i)) {
            i++;
        }

        return i;
    }

    /**
     * Returns the digit string of this id.
     *
     * @return the digits, most significant first
     */
    @Override
    public String toString() {
        return digits;
    }

    /**
     * The number of digits, that is the number of rows of a routing table built on this id.
     */
    int getDigitCount() {
        return digits.length();
    }

    /**
     * The base 2^b of the digits, that is the number of columns of a routing table.
     */
    int getRadix() {
        return 1 << b;
    }
}
