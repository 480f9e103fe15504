/*
 * Unit tests for PastryNeighborhoodSet of capacity 3, ordered by Euclidean distance between
 * descriptors placed at random points. A full set rejects farther candidates and duplicates, and a
 * closer candidate evicts the farthest. Iteration yields neighbours closest first.
 */
package com.google.code.peersim.pastry.protocol;

import static com.google.code.peersim.pastry.protocol.PastryIdTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.code.peersim.metrics.EuclideanMetric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class PastryNeighborhoodSetTest {

    private final EuclideanMetric metric = new EuclideanMetric();

    /**
     * The fixed seed makes the owner's and candidates' positions the same on every run.
     */
    private final Random r = new Random(7);

    private final PastryNodeDescriptor owner = PastryNodeDescriptor.forTesting(id(4, "8"), r);

    /**
     * Capacity 3, measured from the owner's position with the metric above.
     */
    private final PastryNeighborhoodSet ns = PastryNeighborhoodSet.newInstance(3, owner, metric);

    /**
     * Six descriptors at random points, closest to the owner first.
     */
    private List<PastryNodeDescriptor> byDistance() {
        List<PastryNodeDescriptor> pnds = new ArrayList<PastryNodeDescriptor>();
        for (int i = 1; i <= 6; i++) {
            pnds.add(PastryNodeDescriptor.forTesting(id(4, Integer.toHexString(i)), r));
        }
        // Sorting by the same metric the set uses gives the expected order of its content.
        pnds.sort(Comparator.comparingDouble(pnd -> metric.unsignedDistanceBetween(owner, pnd)));
        return pnds;
    }

    private List<PastryNodeDescriptor> content() {
        List<PastryNodeDescriptor> list = new ArrayList<PastryNodeDescriptor>();
        // Compared against a sorted sub-list, so iteration must yield neighbours closest first.
        ns.forEach(list::add);
        return list;
    }

    @Test
    public void fullSetKeepsTheMClosestAndRejectsFartherOnes() {
        List<PastryNodeDescriptor> sorted = byDistance();
        for (int i = 0; i < 3; i++) {
            assertTrue(ns.addNeighbor(sorted.get(i)));
        }
        for (int i = 3; i < 6; i++) {
            // Once full, each of the three farthest candidates is farther than the current
            // farthest member and is refused.
            assertFalse(ns.addNeighbor(sorted.get(i)));
        }
        // Already in the set, so refused though closer than the farthest: nothing is evicted.
        assertFalse(ns.addNeighbor(sorted.get(1)));
        assertEquals(sorted.subList(0, 3), content());
    }

    @Test
    public void closerCandidateEvictsTheFarthest() {
        List<PastryNodeDescriptor> sorted = byDistance();
        for (int i = 1; i < 4; i++) {
            ns.addNeighbor(sorted.get(i));
        }
        // The closest candidate is accepted and the farthest member, sorted index 3, is dropped,
        // keeping the size at 3.
        assertTrue(ns.addNeighbor(sorted.get(0)));
        assertEquals(sorted.subList(0, 3), content());
    }
}
