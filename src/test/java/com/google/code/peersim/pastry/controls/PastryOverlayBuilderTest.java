/*
 * Builds a 20-node overlay with PastryOverlayBuilder and checks the joins: every node ends joined
 * with neighbours, 19 join events are reported, and the builder's printed maximum hops matches the
 * largest hops seen by the listeners.
 */
package com.google.code.peersim.pastry.controls;

import static com.google.code.peersim.pastry.Simulations.control;
import static com.google.code.peersim.pastry.Simulations.nodes;
import static com.google.code.peersim.pastry.Simulations.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.code.peersim.pastry.Simulations;
import com.google.code.peersim.pastry.protocol.PastryNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PastryOverlayBuilderTest {

  @Test
  public void everyNodeJoinsThroughTheProtocolButTheFirst() throws Exception {
    List<Integer> hops = new ArrayList<Integer>();
    // With "until 0" the script runs once at time 0, which registers the join listeners before any
    // join completes.
    Simulations.script = () -> {
      for (PastryNode node : nodes()) {
        node.addJoinListener(info -> hops.add(info.getHops()));
      }
    };
    String out = Simulations.run("builder", control("script", Simulations.Script.class, "until 0"),
        control("builder", PastryOverlayBuilder.class));

    for (PastryNode node : nodes()) {
      assertTrue(node + " joined", node.isJoined());
      assertFalse(node.getPastryProtocol().getNeighbors(3).isEmpty());
    }
    // 20 nodes, but the first one starts the overlay alone and raises no join event.
    assertEquals(19, hops.size());
    // A join is at least a request and its answer.
    assertTrue(hops.stream().allMatch(h -> h >= 2));
    // A delta of 0 requires the printed maximum to equal exactly the largest recorded hop count.
    assertEquals(hops.stream().mapToInt(Integer::intValue).max().getAsInt(), printed(out, PastryOverlayBuilder.class, "Max-hops:"), 0);
  }
}
