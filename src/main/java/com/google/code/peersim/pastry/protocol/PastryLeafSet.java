/*
 * Keeps two sorted sets of ids, one below and one above the owner's value, each capped at l/2 by
 * evicting its farthest member. Every insertion goes through addLeaf, whether it comes alone or
 * from merge or findReplacementFor, so the cap, the order and the owner's exclusion hold on all
 * paths. The ends of the sets give the range covered and the farthest leaf on a side.
 * getClosestIdCenterIncluded scans all leaves for the one nearest a key.
 */
package com.google.code.peersim.pastry.protocol;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * The Pastry leaf-set of a node, the owner: the ids numerically closest to the owner's, at most
 * l/2 smaller and at most l/2 larger than it.
 * <br>
 * When a half is full, a new id gets in only if it is closer to the owner than the farthest id
 * of that half, which it then evicts. The owner is never a leaf, and an id is held at most once.
 */
class PastryLeafSet {

    /**
     * Orders ids by value.
     */
    private static final Comparator<PastryId> BY_VALUE = new Comparator<PastryId>() {

        public int compare(PastryId id1, PastryId id2) {
            // Gives the sign of the difference of values. Equal values compare as 0, so each
            // TreeSet holds at most one id per value, whatever node that id carries.
            return id1.distance(id2).signum();
        }
    };

    private final int l;

    private final PastryId owner;

    /**
     * Leaves smaller than the owner; first() is the farthest from it.
     */
    private final NavigableSet<PastryId> smaller;

    /**
     * Leaves larger than the owner; last() is the farthest from it.
     */
    private final NavigableSet<PastryId> larger;


    /**
     * Creates an empty leaf-set of size l around the owner.
     */
    PastryLeafSet(int l, PastryId owner) {

        this.l = l;
        this.owner = owner;
        this.smaller = new TreeSet<PastryId>(BY_VALUE);
        this.larger = new TreeSet<PastryId>(BY_VALUE);
    }

    /**
     * Offers an id to the half on its side of the owner. If the half grows past l/2, its
     * farthest id, possibly the new one, is dropped. The owner and ids already held are ignored.
     */
    final void addLeaf(PastryId id) {

        // An id with the owner's value passes neither test and is dropped.
        if (id.isLessThan(owner)) {

            // add returns false for an id already held, so nothing is evicted then; l/2 rounds
            // down, so l = 5 keeps 2 per side. With l = 4, owner 30 and smaller holding 10 and 20,
            // adding 15 makes three ids, and pollFirst drops 10. Adding 5 instead would drop 5
            // itself.
            if (smaller.add(id) && smaller.size() > l / 2) {
                smaller.pollFirst();
            }
        } else if (owner.isLessThan(id)) {

            if (larger.add(id) && larger.size() > l / 2) {
                larger.pollLast();
            }
        }
    }

    final boolean contains(PastryId id) {
        return smaller.contains(id) || larger.contains(id);
    }

    /**
     * Offers the leaves of that set, less the dead id and ids whose node is not up, and that
     * set's owner under the same conditions, through addLeaf.
     */
    final void findReplacementFor(PastryId dead, PastryLeafSet that) {

        for (PastryId id : that.leavesAndOwner()) {

            // Skipping the dead id keeps it from coming back through the other node's view; every
            // id here must name a node, since getNode is called on it.
            if (!id.equals(dead) && id.getNode().isUp()) {
                addLeaf(id);
            }
        }
    }

    /**
     * @return the nodes of all leaves, smaller ones first, in increasing id order
     */
    final List<PastryNode> getAllLeaves() {

        List<PastryNode> nodes = new ArrayList<PastryNode>();

        for (PastryId id : smaller) {
            nodes.add(id.getNode());
        }

        for (PastryId id : larger) {
            nodes.add(id.getNode());
        }

        return nodes;
    }

    /**
     * Returns, among the owner and the leaves, the id at the smallest absolute distance from
     * key. On a tie the owner wins, then the smaller id.
     */
    final PastryId getClosestIdCenterIncluded(PastryId key) {

        PastryId closest = owner;
        BigInteger min = owner.distance(key).abs();

        for (PastryId id : leaves()) {

            BigInteger d = id.distance(key).abs();

            // The test is strictly less, so ties go to the owner, which is checked first, and then
            // to the first leaf met, the smaller one. With owner 30, leaf 20 and key 25, both
            // distances are 5, so the owner is returned.
            if (d.compareTo(min) < 0) {
                min = d;
                closest = id;
            }
        }

        return closest;
    }

    /**
     * Returns the leaf farthest from the owner on id's side of it: the smallest leaf when id is
     * smaller than the owner, the largest one otherwise.
     *
     * @return that leaf, or null when that half is empty
     */
    final PastryId getLargestIndexFor(PastryId id) {

        PastryId largest = null;

        if (id.isLessThan(owner)) {

            if (!smaller.isEmpty()) {
                largest = smaller.first();
            }
        } else if (!larger.isEmpty()) {
            largest = larger.last();
        }

        return largest;
    }

    /**
     * Tells whether key lies between the smallest and the largest id held, owner included, both
     * ends included.
     */
    final boolean isWithinRange(PastryId key) {

        PastryId min = smaller.isEmpty() ? owner : smaller.first();
        PastryId max = larger.isEmpty() ? owner : larger.last();

        // With no leaf on a side, the owner is that bound; an empty leaf-set covers only the
        // owner's own value.
        return !key.isLessThan(min) && !max.isLessThan(key);
    }

    /**
     * Offers the leaves of that set and that set's owner through addLeaf.
     */
    final void merge(PastryLeafSet that) {

        for (PastryId id : that.leavesAndOwner()) {
            addLeaf(id);
        }
    }

    final void remove(PastryId id) {

        // An id lives in only one half, so the larger half is tried only when the smaller half
        // held nothing.
        if (!smaller.remove(id)) {
            larger.remove(id);
        }
    }

    @Override
    public final String toString() {

        return "PROPERTIES [L: " + l + ", owner: " + owner + "]\n"
                + "smaller: " + smaller + "\n"
                + "larger: " + larger + "\n";
    }

    /**
     * The leaves in increasing id order.
     */
    private List<PastryId> leaves() {

        // Each call returns a new list, so leavesAndOwner can add the owner without touching the
        // sets.
        List<PastryId> ids = new ArrayList<PastryId>(smaller);
        ids.addAll(larger);

        return ids;
    }

    private List<PastryId> leavesAndOwner() {

        List<PastryId> ids = leaves();
        ids.add(owner);

        return ids;
    }
}
