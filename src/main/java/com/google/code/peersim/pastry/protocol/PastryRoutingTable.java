/*
 * Stores node descriptors in an array of rows by radix, sized from the owner's id. getSlot and
 * setSlot find every node's slot from its id alone, using the shared-prefix length and the first
 * differing digit. add overwrites a slot, addIfEmpty and merge keep what is there, and remove
 * clears a slot only when it holds the given descriptor. getAllNodes and getRow read the table row
 * by row.
 */
package com.google.code.peersim.pastry.protocol;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Pastry routing-table of a node, the owner: one row per digit of the owner's id and one
 * column per digit value.
 * <br>
 * A node x belongs at row {@code owner.sharedPrefixLength(x)} and column
 * {@code x.firstNonMatchingChar(owner)}, so row n holds nodes that share the owner's first n
 * digits and differ at digit n. Each slot holds at most one node, and the owner is never stored.
 */
class PastryRoutingTable {

    private final PastryId owner;

    /**
     * Indexed by row, then by the numeric value of the column digit; null marks an empty slot.
     */
    private final PastryNodeDescriptor[][] table;


    /**
     * Creates an empty routing-table sized after the owner's id.
     */
    PastryRoutingTable(PastryId owner) {

        this.owner = owner;
        // With b = 4, the table has 32 rows of 16 slots.
        this.table = new PastryNodeDescriptor[owner.getDigitCount()][owner.getRadix()];
    }

    /**
     * Stores the node in its slot, replacing whatever was there. The owner is ignored.
     */
    final void add(PastryNodeDescriptor pnd) {

        // The owner's own id has no slot: its shared prefix is the whole id, one past the last
        // row.
        if (!owner.equals(pnd.getPastryId())) {
            setSlot(pnd.getPastryId(), pnd);
        }
    }

    /**
     * Stores the node only if its slot is empty, so an existing entry is kept. The owner is
     * ignored.
     */
    final void addIfEmpty(PastryNodeDescriptor pnd) {

        if (!owner.equals(pnd.getPastryId()) && getSlot(pnd.getPastryId()) == null) {
            setSlot(pnd.getPastryId(), pnd);
        }
    }

    /**
     * Tells whether the slot where the node belongs holds that very node.
     */
    final boolean contains(PastryNode node) {

        PastryId id = node.getPastryId();

        if (owner.equals(id)) {
            return false;
        }

        PastryNodeDescriptor entry = getSlot(id);

        // Comparing ids checks that the slot holds this node, not another node that shares its
        // prefix and next digit.
        return entry != null && entry.getPastryId().equals(id);
    }

    /**
     * @return the entry at the given row and column, or null for an empty slot
     */
    final PastryNodeDescriptor get(int row, char col) {
        // col is a digit character; Character.digit turns it back into a column index, so 'a'
        // gives 10 in base 16.
        return table[row][Character.digit(col, owner.getRadix())];
    }

    /**
     * Returns the entry for routing towards key: the one at row
     * {@code owner.sharedPrefixLength(key)}, in the column of key's digit at that row.
     *
     * @return that entry, or null when the slot is empty or key is the owner's id
     */
    final PastryNodeDescriptor get(PastryId key) {

        if (owner.equals(key)) {
            return null;
        }

        // With b = 4, owner 3a7... and key 3b2..., the shared prefix is 1 and the key's digit
        // there is 'b', so this returns the entry at row 1, column 11.
        return getSlot(key);
    }

    /**
     * @return the nodes of all non-empty slots, without repeats
     */
    final Set<PastryNode> getAllNodes() {

        // The LinkedHashSet drops repeats and keeps row-major order.
        Set<PastryNode> nodes = new LinkedHashSet<PastryNode>();

        for (PastryNodeDescriptor[] row : table) {
            for (PastryNodeDescriptor entry : row) {
                if (entry != null) {
                    nodes.add(entry.getPastryNode());
                }
            }
        }

        return nodes;
    }

    /**
     * Returns the entries of a row, in column order.
     *
     * @throws IndexOutOfBoundsException if row is past the last row
     */
    final Set<PastryNodeDescriptor> getRow(int row) {

        Set<PastryNodeDescriptor> entries = new LinkedHashSet<PastryNodeDescriptor>();

        for (PastryNodeDescriptor entry : table[row]) {
            if (entry != null) {
                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * Offers every entry of that table through addIfEmpty, so entries already here are kept.
     */
    final void merge(PastryRoutingTable that) {

        for (PastryNodeDescriptor[] row : that.table) {
            for (PastryNodeDescriptor entry : row) {
                if (entry != null) {
                    addIfEmpty(entry);
                }
            }
        }
    }

    /**
     * Empties the slot where the node belongs, if it holds that node.
     */
    final void remove(PastryNodeDescriptor pnd) {

        PastryId id = pnd.getPastryId();

        if (!owner.equals(id)) {

            PastryNodeDescriptor entry = getSlot(id);

            // A slot holding a descriptor not equal to pnd is left alone, so removing an old entry
            // cannot clear a different one that took its slot.
            if (entry != null && entry.equals(pnd)) {
                setSlot(id, null);
            }
        }
    }

    /**
     * One line per non-empty row: the row number followed by its entries.
     */
    @Override
    public final String toString() {

        StringBuilder rt = new StringBuilder();

        for (int row = 0; row < table.length; row++) {

            Set<PastryNodeDescriptor> entries = getRow(row);

            if (!entries.isEmpty()) {
                rt.append(row).append(": ").append(entries).append("\n");
            }
        }

        return rt.toString();
    }

    /**
     * The slot where id belongs; id must differ from the owner's.
     */
    private PastryNodeDescriptor getSlot(PastryId id) {
        return get(owner.sharedPrefixLength(id), id.firstNonMatchingChar(owner));
    }

    private void setSlot(PastryId id, PastryNodeDescriptor pnd) {
        // Uses the same row and column as getSlot, written out here because get can only read.
        table[owner.sharedPrefixLength(id)][Character.digit(id.firstNonMatchingChar(owner), owner.getRadix())] = pnd;
    }
}
