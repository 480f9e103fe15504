/*
 * Sets up a routing-table repair scenario by hand and checks its outcome. pickNodes chooses four
 * nodes by first digit, and at fixed times the script makes d and h send their tables to a, then e
 * send its table to h. It then removes d and has a look up a key in d's slot. Afterwards a's
 * routing table must name e, which it can only have learnt from h, and must no longer name d.
 */
package com.google.code.peersim.pastry.protocol;

import static com.google.code.peersim.pastry.Simulations.control;
import static com.google.code.peersim.pastry.Simulations.nodes;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.code.peersim.pastry.Simulations;

import java.math.BigInteger;
import java.util.List;

import org.junit.Test;

import peersim.core.CommonState;
import peersim.core.Network;

public class PastryProtocolRoutingTableRepairTest {

  /**
   * Set by pickNodes at time 1 and read again after the run, so they stay as fields.
   */
  private PastryNode a, d, e, h;

  /**
   * Picks a, h and two nodes d, e whose first digits are a's < h's < d's = e's: for a, d and e sit
   * in one routing-table slot, and h in the same row.
   */
  private void pickNodes() {
    List<PastryNode> nodes = nodes();
    for (PastryNode x : nodes) {
      for (PastryNode y : nodes) {
        for (PastryNode z : nodes) {
          for (PastryNode w : nodes) {
            // The a == null check keeps only the first match; distinct digits make a, h and d
            // distinct, and y != z makes e differ from d.
            if (a == null && digit(x) < digit(w) && digit(w) < digit(y) && digit(y) == digit(z) && y != z) {
              a = x;
              h = w;
              d = y;
              e = z;
            }
          }
        }
      }
    }
  }

  private static char digit(PastryNode node) {
    // Compares characters, and the order of '0'-'9' before 'a'-'f' makes that the same as
    // comparing digit values.
    return node.getPastryId().toString().charAt(0);
  }

  /**
   * Makes from send its state tables to to.
   */
  private static void introduce(PastryNode from, PastryNode to) {
    // Delivers the refresh event directly to from's protocol instead of sending it through the
    // network.
    from.getPastryProtocol().processEvent(from, from.getPastryPID(), new RefreshStateTables(to, from));
  }

  @Test
  public void aDeadEntryIsReplacedByTheEntryALiveNodeOfTheSameRowHasForThatSlot() throws Exception {
    Simulations.script = () -> {
      long time = CommonState.getTime();
      // The nodes are marked joined by hand, so no builder runs and the tables hold only what is
      // introduced below.
      if (time == 1) {
        pickNodes();
        for (PastryNode node : new PastryNode[] {a, d, e, h}) {
          node.setJoined();
        }
        introduce(d, a);
        introduce(h, a);
      } else if (time == 10) {
        // After this h's row 0 holds e in the slot whose column is d's digit, and a never hears of
        // e directly.
        introduce(e, h);
      } else if (time == 20) {
        Network.remove(nodes().indexOf(d));
      } else if (time == 21) {
        // A key in the dead node's slot, beyond a's leaf set: it is routed by the routing table.
        a.lookupResource(new PastryId(4, new BigInteger(digit(d) + "f".repeat(31), 16), null));
      }
    };
    // Running until 21 gives the lookup issued at 21 time to finish the repair before the asserts.
    Simulations.run("repair", control("script", Simulations.Script.class, "until 21"));

    assertNotNull(a);
    String tables = a.getPastryProtocol().toString();
    // Only the text before "Leaf-set: " is checked, so ids that appear in other tables do not
    // count.
    String routingTable = tables.substring(0, tables.indexOf("Leaf-set: "));
    assertTrue(routingTable.contains(e.getPastryId().toString()));
    assertFalse(routingTable.contains(d.getPastryId().toString()));
  }
}
