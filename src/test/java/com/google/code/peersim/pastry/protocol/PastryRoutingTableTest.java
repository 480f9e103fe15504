/*
 * Checks where the routing table of the owner with id prefix a0 places node descriptors. The row
 * is the number of leading hex digits a node shares with the owner, and the column is the node's
 * next digit. It also covers lookup by key, addIfEmpty against add, and the last valid row.
 */
package com.google.code.peersim.pastry.protocol;

import static com.google.code.peersim.pastry.protocol.PastryIdTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Random;

import org.junit.Test;

public class PastryRoutingTableTest {

    /**
     * Seeded with 1, so the random input handed to forTesting repeats on every run.
     */
    private final Random r = new Random(1);

    private final PastryId owner = id(4, "a0");

    private final PastryRoutingTable rt = new PastryRoutingTable(owner);

    private PastryNodeDescriptor pnd(String hexPrefix) {
        return PastryNodeDescriptor.forTesting(id(4, hexPrefix), r);
    }

    @Test
    public void nodeGoesToRowOfSharedPrefixAndColumnOfItsDigit() {
        PastryNodeDescriptor x = pnd("a3f");
        PastryNodeDescriptor y = pnd("5");
        PastryNodeDescriptor z = pnd("ab");
        rt.add(x);
        rt.add(y);
        rt.add(z);
        // A node with the owner's own prefix a0 must take no slot, as the row checks below show.
        rt.add(pnd("a0"));
        // a3f shares only the digit a with a0, so it sits in row 1 under '3', and ab sits in row 1
        // under 'b'; 5 shares no digit and fills row 0.
        assertSame(x, rt.get(1, '3'));
        assertSame(z, rt.get(1, 'b'));
        assertEquals(Collections.singleton(y), rt.getRow(0));
        assertEquals(2, rt.getRow(1).size());
        for (int row = 2; row < 32; row++) {
            assertTrue(rt.getRow(row).isEmpty());
        }
    }

    @Test
    public void getByKeyReadsTheKeysSlot() {
        PastryNodeDescriptor x = pnd("a3f");
        rt.add(x);
        // a3c falls in the same slot as a3f (row 1, column '3'), so it reads x; slot (1,'7') is
        // empty, and the owner's own id gives null.
        assertSame(x, rt.get(id(4, "a3c")));
        assertNull(rt.get(id(4, "a7")));
        assertNull(rt.get(owner));
    }

    @Test
    public void addIfEmptyKeepsTheEntryWhileAddReplacesIt() {
        PastryNodeDescriptor first = pnd("a31");
        PastryNodeDescriptor second = pnd("a32");
        rt.addIfEmpty(first);
        rt.addIfEmpty(second);
        assertSame(first, rt.get(1, '3'));
        rt.add(second);
        assertSame(second, rt.get(1, '3'));
    }

    @Test
    public void getRowPastTheLastRowThrows() {
        assertTrue(rt.getRow(31).isEmpty());
        assertThrows(IndexOutOfBoundsException.class, () -> rt.getRow(32));
    }
}
