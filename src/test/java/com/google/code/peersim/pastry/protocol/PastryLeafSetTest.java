/*
 * Unit tests for PastryLeafSet built around an owner id in the middle of the id space. They cover
 * which leaves each half keeps, the covered range, the closest id, the farthest leaf on a side,
 * and refilling from another node's leaf set while skipping a dead id and nodes that are down.
 */
package com.google.code.peersim.pastry.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Fallible;

public class PastryLeafSetTest {

    /**
     * Starting from 2^127, small negative offsets give valid ids below the owner without wrapping.
     */
    private static final BigInteger MIDDLE = BigInteger.ONE.shiftLeft(127);

    /**
     * The owner sits at offset 0, so negative offsets fall in the lower half and positive ones in
     * the upper half.
     */
    private final PastryId owner = id(0, null);

    /**
     * The id at the given offset from the owner's, naming node.
     */
    private static PastryId id(long offset, PastryNode node) {
        return new PastryId(4, MIDDLE.add(BigInteger.valueOf(offset)), node);
    }

    private PastryLeafSet leafSet(int l, long... offsets) {
        PastryLeafSet ls = new PastryLeafSet(l, owner);
        for (long offset : offsets) {
            ls.addLeaf(id(offset, null));
        }
        return ls;
    }

    private static void assertHolds(PastryLeafSet ls, long[] in, long[] out) {
        for (long offset : in) {
            assertTrue("holds " + offset, ls.contains(id(offset, null)));
        }
        for (long offset : out) {
            assertFalse("lacks " + offset, ls.contains(id(offset, null)));
        }
    }

    @Test
    public void eachHalfKeepsTheHalfLClosestWithoutRepeatsNorOwner() {
        // With l = 4 each half keeps 2: below, -1 and -3 (the repeated -1 counts once, -5 is
        // farther); above, 2 and 4 (9 is farther); 0 is the owner and is not added.
        PastryLeafSet ls = leafSet(4, -1, -1, -5, -3, 2, 9, 4, 0);
        assertHolds(ls, new long[] {-1, -3, 2, 4}, new long[] {-5, 9, 0});
    }

    @Test
    public void rangeSpansSmallestToLargestOwnerIncluded() {
        // The range runs from -3 to 4, and the owner at 0 is inside it.
        PastryLeafSet ls = leafSet(4, -3, 4);
        for (long in : new long[] {-3, 0, 4}) {
            assertTrue(ls.isWithinRange(id(in, null)));
        }
        assertFalse(ls.isWithinRange(id(-4, null)));
        assertFalse(ls.isWithinRange(id(5, null)));
        // With only a lower leaf the range ends at the owner, so 1 is outside.
        assertFalse(leafSet(4, -3).isWithinRange(id(1, null)));
    }

    @Test
    public void closestComparesLeavesAndCentre() {
        // 3 is 3 from the owner and 7 from 10; 7 is 3 from 10; -6 is 4 from -10 and 6 from the
        // owner.
        PastryLeafSet ls = leafSet(4, -10, 10);
        assertEquals(owner, ls.getClosestIdCenterIncluded(id(3, null)));
        assertEquals(id(10, null), ls.getClosestIdCenterIncluded(id(7, null)));
        assertEquals(id(-10, null), ls.getClosestIdCenterIncluded(id(-6, null)));
    }

    @Test
    public void largestIndexIsTheFarthestLeafOnTheIdsSide() {
        // For -2, below the owner, the answer is the farthest lower leaf, -3; for 1 it is the
        // farthest upper leaf, 4.
        PastryLeafSet ls = leafSet(4, -1, -3, 2, 4);
        assertEquals(id(-3, null), ls.getLargestIndexFor(id(-2, null)));
        assertEquals(id(4, null), ls.getLargestIndexFor(id(1, null)));
        // With no upper leaf there is nothing to return for 1, so the result is null.
        assertNull(leafSet(4, -1).getLargestIndexFor(id(1, null)));
    }

    @Test
    public void replacementSkipsTheDeadIdAndNodesNotUp() throws Exception {
        // PastryNode construction reads the config and draws from CommonState.r, so both are set
        // first; the seed fixes the result.
        Configuration.load("src/test/resources/base.cfg");
        CommonState.r = new Random(3);
        PastryNode up = new PastryNode("network.node");
        PastryNode down = new PastryNode("network.node");
        // The down node is initialized before being failed.
        down.initPastry();
        down.setFailState(Fallible.DOWN);

        // The other leaf set's owner, at offset 2, is itself a candidate for the replacement.
        PastryLeafSet other = new PastryLeafSet(8, id(2, up));
        for (PastryId leaf : new PastryId[] {id(1, up), id(3, down), id(4, up), id(-1, up)}) {
            other.addLeaf(leaf);
        }
        PastryLeafSet ls = new PastryLeafSet(8, owner);
        // Replacing dead 4 keeps -1, 1 and the other owner 2; 3 is skipped because its node is
        // down, and 4 because it is the dead id.
        ls.findReplacementFor(id(4, up), other);
        assertHolds(ls, new long[] {-1, 1, 2}, new long[] {3, 4});
    }
}
