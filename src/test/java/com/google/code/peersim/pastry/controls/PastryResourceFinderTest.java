/*
 * Runs the builder, the assigner and the finder with b 2 and L 8, and records for each discovered
 * resource the node whose listener fired and the hops reported. It then checks that all 10
 * resources were found. Each discovering node must now hold its resource, and a repeated lookup
 * from that node must report 0 hops.
 */
package com.google.code.peersim.pastry.controls;

import static com.google.code.peersim.pastry.Simulations.control;
import static com.google.code.peersim.pastry.Simulations.nodes;
import static com.google.code.peersim.pastry.Simulations.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.code.peersim.pastry.Simulations;
import com.google.code.peersim.pastry.protocol.PastryId;
import com.google.code.peersim.pastry.protocol.PastryNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PastryResourceFinderTest {

  @Test
  public void everyAssignedResourceIsFoundAndThenAnsweredLocally() throws Exception {
    Map<PastryId, PastryNode> askers = new HashMap<PastryId, PastryNode>();
    List<Integer> hops = new ArrayList<Integer>();
    Simulations.script = () -> {
      for (PastryNode node : nodes()) {
        node.addResourceDiscoveryListener(info -> {
          // Each listener closes over its own node, so the map records which node discovered the
          // resource.
          askers.put(info.getResourceId(), node);
          hops.add(info.getHops());
        });
      }
    };
    // b 2 gives base-4 digits and L 8 a smaller leaf set, for this run only.
    String out = Simulations.run("finder", "protocol.pastry.b 2", "protocol.pastry.L 8",
        control("script", Simulations.Script.class, "until 0"),
        control("builder", PastryOverlayBuilder.class),
        control("assigner", PastryResourceAssigner.class, "resources 10", "startTime 40"),
        control("finder", PastryResourceFinder.class));

    assertEquals(10, printed(out, PastryResourceFinder.class, "Discovered resources:"), 0);
    assertEquals(10, askers.size());
    for (Map.Entry<PastryId, PastryNode> found : askers.entrySet()) {
      assertNotNull(found.getValue().getResource(found.getKey()));
      // Cleared so the list holds only the hops of the repeated lookup below.
      hops.clear();
      found.getValue().lookupResource(found.getKey());
      // A single discovery event with 0 hops shows the second lookup is answered by the asking
      // node itself.
      assertEquals(List.of(0), hops);
    }
  }
}
