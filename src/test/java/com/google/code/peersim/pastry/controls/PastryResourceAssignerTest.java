/*
 * Builds the overlay, assigns 10 resources from time 40, and checks the outcome. Each resource
 * must be held by the node whose listener reported the assignment and by no other node. The
 * assigner's printed totals, with no resource still pending, and the static AssignedResources
 * store must also agree.
 */
package com.google.code.peersim.pastry.controls;

import static com.google.code.peersim.pastry.Simulations.control;
import static com.google.code.peersim.pastry.Simulations.nodes;
import static com.google.code.peersim.pastry.Simulations.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.code.peersim.pastry.Simulations;
import com.google.code.peersim.pastry.protocol.PastryId;
import com.google.code.peersim.pastry.protocol.PastryNode;
import com.google.code.peersim.pastry.protocol.PastryResourceAssignLsnrIfc;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PastryResourceAssignerTest {

  @Test
  public void eachResourceIsKeptWhereItsRouteEnded() throws Exception {
    // The last node reported for each resource id, which is where its route ended.
    Map<PastryId, PastryNode> finalNodes = new HashMap<PastryId, PastryNode>();
    Simulations.script = () -> {
      for (PastryNode node : nodes()) {
        node.addResourceAssignListener(new PastryResourceAssignLsnrIfc() {
          public void resourceAssigned(ResourceAssignedInfo info) {
            finalNodes.put(info.getResource().getResourceId(), info.getNode());
          }
          public void resourceReceived(ResourceReceivedInfo info) { }
          public void resourceRouted(ResourceRoutedInfo info) { }
        });
      }
    };
    // "until 0" registers the assign listeners once, before any resource is shipped.
    String out = Simulations.run("assigner", control("script", Simulations.Script.class, "until 0"),
        control("builder", PastryOverlayBuilder.class),
        control("assigner", PastryResourceAssigner.class, "resources 10", "startTime 40"));

    assertEquals(10, printed(out, PastryResourceAssigner.class, "Assigned resources:"), 0);
    assertTrue(out.contains("Pending resources: (0) []"));
    assertTrue(printed(out, PastryResourceAssigner.class, "Max-hops:") >= 1);
    // AssignedResources is static, so it holds exactly the ids assigned in this run.
    assertEquals(10, AssignedResources.size());
    // remove returns null once the store is empty, so the loop drains it and checks every assigned
    // id.
    for (PastryId id = AssignedResources.remove(); id != null; id = AssignedResources.remove()) {
      PastryNode holder = finalNodes.get(id);
      assertNotNull(holder.getResource(id));
      for (PastryNode node : nodes()) {
        if (node != holder) {
          // A node the route only passed through must not keep a copy.
          assertNull(node.getResource(id));
        }
      }
    }
  }
}
