package com.google.code.peersim.pastry.protocol;

import com.google.code.peersim.metrics.ProximityMetricIfc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * A data structure to store the set of nodes in the proximity neighborhood of the Pastry node.
 * Neighbors are sorted by their proximity metric distance from the owner.
 *
 * The neighborhood set is empty by default.
 * A new entry is added using the "addNeighbor(PastryNodeDescriptor)" method.
 *
 * An entry is added only if the candidate is not the owner, "m" (the neighborhood size
 * parameter) is not zero, and one of the following conditions holds:
 *
 * <ol>
 * <li>the number of neighbors is less than "m";</li>
 * <li>the distance from the new neighbor is less than the distance of the farthest in
 * the neighborhood set.</li>
 * </ol>
 *
 * In the latter case, the farthest entry in the neighbor set is evicted.
 *
 */

class PastryNeighborhoodSet implements Iterable<PastryNodeDescriptor> {

    private final PastryNodeDescriptor owner;

    private final ProximityMetricIfc metric;

    private final int m;

    /**
     * Ordered by Entry.compareTo, that is by distance only, so first() is the closest and last()
     * the farthest neighbor. Two entries at the same distance count as one element, and adding the
     * second returns false.
     */
    private final NavigableSet<Entry> neighborhood;


    static PastryNeighborhoodSet newInstance(int m, PastryNodeDescriptor owner, ProximityMetricIfc metric) {
        return new PastryNeighborhoodSet(m, owner, metric);
    }

    private PastryNeighborhoodSet(int m, PastryNodeDescriptor owner, ProximityMetricIfc metric) {
        this.m = m;
        this.owner = owner;
        this.metric = metric;
        this.neighborhood = new TreeSet<Entry>();
    }

    final boolean addNeighbor(PastryNodeDescriptor candidate) {

        boolean added = false;

        // The owner is never its own neighbor, and with m equal to zero nothing is ever stored.
        if (!owner.equals(candidate) && m != 0) {

            double d = metric.unsignedDistanceBetween(owner, candidate);

            // Full set: the candidate gets in only by displacing the current farthest entry.
            if (neighborhood.size() == m) {

                Entry farthest = neighborhood.last();

                // Strictly closer only; a candidate at the same distance as the farthest is
                // rejected and the set is left unchanged.
                if (d < farthest.distance) {

                    // The farthest is evicted only after a successful add, which brings the set
                    // back to m entries; a refused candidate leaves the set unchanged.
                    added = _addNeighbor(candidate, d);
                    if (added) {
                        neighborhood.remove(farthest);
                    }
                }
            } else {

                added = _addNeighbor(candidate, d);
            }
        }


        return added;
    }

    final boolean contains(PastryNode node) {

        boolean found = false;

        // The tree is ordered by distance, not identity, so finding a node needs a linear scan
        // comparing PastryIds.
        for (Entry entry : neighborhood) {

            if (entry.getNode().getPastryId().equals(node.getPastryId())) {
                found = true;
                break;
            }
        }

        return found;
    }

    final void empty() {
        neighborhood.clear();
    }

    /**
     * @return An unmodifiable list of Pastry nodes stored in this neighborhood set. The resulting
     * list is created as a copy of the neighborhood set, so that its elements won't change
     * as they did in the neighbhood set.
     */
    final List<PastryNode> getAllNeighbors() {

        // Copied in distance order, closest first.
        List<PastryNode> list = new ArrayList<PastryNode>();

        for (PastryNodeDescriptor pnd : this) {
            list.add(pnd.getPastryNode());
        }

        return Collections.unmodifiableList(list);
    }

    final PastryNodeDescriptor getClosest() {

        // Stays null when the set is empty.
        PastryNodeDescriptor closest = null;

        if (!neighborhood.isEmpty()) {
            closest = neighborhood.first().getNode();
        }

        return closest;
    }

    final PastryNodeDescriptor getFarthest() {

        // Stays null when the set is empty.
        PastryNodeDescriptor farthest = null;

        if (!neighborhood.isEmpty()) {
            farthest = neighborhood.last().getNode();
        }

        return farthest;
    }

    final int getM() {
        return m;
    }

    final boolean isEmpty() {
        return neighborhood.isEmpty();
    }

    /**
     * Each node of that set is offered through addNeighbor, so the owner, size and distance rules
     * still apply. A null or empty argument leaves this set unchanged. Returns this for chaining.
     */
    final PastryNeighborhoodSet merge(PastryNeighborhoodSet that) {

        if (that != null && !that.isEmpty()) {
            for (PastryNodeDescriptor node : that) {
                addNeighbor(node);
            }
        }
        
        return this;
    }

    final void remove(PastryNode node) {

        // Linear scan by PastryId; only the first match is removed, through the iterator so the
        // tree is not changed behind it.
        Iterator<Entry> iter = neighborhood.iterator();

        while (iter.hasNext()) {

            Entry entry = iter.next();

            if (entry.getNode().getPastryId().equals(node.getPastryId())) {
               iter.remove();
               break;
            }
        }

    }

    final int size() {
        return neighborhood.size();
    }

    @Override
    public final String toString() {

        StringBuilder ns = new StringBuilder();

        for (Entry entry : neighborhood) {
            ns.append(entry).append("\n");
        }

        return "PROPERTIES [M: " + m + ", owner: " + owner + ", metric: " + metric + "]\n" + ns.toString();
    }

    public final Iterator<PastryNodeDescriptor> iterator() {

        return new Iterator<PastryNodeDescriptor>() {

            private Iterator<Entry> iter = neighborhood.iterator();

            public boolean hasNext() { return iter.hasNext(); }

            public PastryNodeDescriptor next() { return iter.next().getNode(); }

            // Removal through this view is refused, so entries leave only via remove(PastryNode),
            // empty() or eviction in addNeighbor.
            public void remove() { throw new IllegalStateException("Opertaion not permitted."); }
        };
    }

    private boolean _addNeighbor(PastryNodeDescriptor candidate, double d) {

        Entry newNeighbor = new Entry(candidate, d);
        return neighborhood.add(newNeighbor);
    }

    private static class Entry implements Comparable<Entry> {

        private PastryNodeDescriptor node;

        private double distance;

        private Entry(PastryNodeDescriptor n, double d) {

            this.node = n;
            this.distance = d;
        }

        private Entry() { }

        public int compareTo(Entry e) {

            // Orders by distance alone; Double.compareTo also gives NaN and -0.0 a fixed place.
            return Double.valueOf(this.distance).compareTo(Double.valueOf(e.distance));
        }

        @Override
        public boolean equals(Object other) {

            if (!(other instanceof Entry)) {
                return false;
            }

            // Equality also requires the same node, unlike compareTo; the TreeSet itself relies on
            // compareTo.
            return this.node.equals(((Entry)other).node) && this.distance == ((Entry)other).distance;
        }

        @Override
        public int hashCode() {

            int hash = 7;

            hash = 53 * hash + (this.node != null ? this.node.hashCode() : 0);
            // Folds the 64-bit distance into 32 bits the way Double.hashCode does, so equal
            // entries hash alike.
            hash = 53 * hash + (int) (Double.doubleToLongBits(this.distance) ^ (Double.doubleToLongBits(this.distance) >>> 32));

            return hash;
        }

        double getDistance() {
            return distance;
        }

        PastryNodeDescriptor getNode() {
            return node;
        }

        Entry setNode(PastryNodeDescriptor n) {
            this.node = n;
            return this;
        }

        @Override
        public String toString() {
            return "node: " + node + ", distance from owner: " + distance;
        }
    }
}
