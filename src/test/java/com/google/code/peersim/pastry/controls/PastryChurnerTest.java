/*
 * Runs a full simulation in which two PastryChurner controls add and remove one node every third
 * step between times 5 and 70, while resources are assigned and looked up. At each step the script
 * registers listeners on every node not yet seen, so resources assigned to or discovered by nodes
 * added later are recorded too. It also records when each node first appeared and the network
 * size. The asserts then check when churn starts, that the size stays constant, that node states
 * match network membership, and that lookups succeed during churn.
 */
package com.google.code.peersim.pastry.controls;

import static com.google.code.peersim.pastry.Simulations.control;
import static com.google.code.peersim.pastry.Simulations.nodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.code.peersim.pastry.Simulations;
import com.google.code.peersim.pastry.protocol.PastryId;
import com.google.code.peersim.pastry.protocol.PastryNode;
import com.google.code.peersim.pastry.protocol.PastryResourceAssignLsnrIfc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import peersim.core.CommonState;

public class PastryChurnerTest {

  @Test
  public void churnReplacesNodesOnceTheOverlayIsBuiltWhileLookupsGoOn() throws Exception {
    // A list, not a set, so additions.get(i) is the time the i-th node in seen first appeared.
    List<PastryNode> seen = new ArrayList<PastryNode>();
    List<Long> additions = new ArrayList<Long>();
    List<Integer> sizes = new ArrayList<Integer>();
    Set<PastryId> assigned = new HashSet<PastryId>();
    Map<PastryId, Long> found = new HashMap<PastryId, Long>();
    PastryResourceAssignLsnrIfc assignments = new PastryResourceAssignLsnrIfc() {
      public void resourceAssigned(ResourceAssignedInfo info) {
        assigned.add(info.getResource().getResourceId());
      }
      public void resourceReceived(ResourceReceivedInfo info) { }
      public void resourceRouted(ResourceRoutedInfo info) { }
    };
    Simulations.script = () -> {
      for (PastryNode node : nodes()) {
        if (!seen.contains(node)) {
          seen.add(node);
          additions.add(CommonState.getTime());
          node.addResourceAssignListener(assignments);
          // putIfAbsent keeps the first time each resource was discovered, even if later lookups
          // find it again.
          node.addResourceDiscoveryListener(info -> found.putIfAbsent(info.getResourceId(), CommonState.getTime()));
        }
      }
      // Recorded after every step, including the steps where churn both adds and removes a node.
      sizes.add(nodes().size());
    };
    // The adding churner needs an initializer so each new node is set up before it joins.
    String init = "init.pastry " + PastryInitializer.class.getName();
    Simulations.run("churn", control("script", Simulations.Script.class),
        control("builder", PastryOverlayBuilder.class),
        control("assigner", PastryResourceAssigner.class, "resources 10", "startTime 25"),
        control("finder", PastryResourceFinder.class),
        control("add", PastryChurner.class, "step 3", "add 1", "minTime 5", "maxTime 70", init),
        control("remove", PastryChurner.class, "step 3", "add -1", "minTime 5", "maxTime 70"));

    // The builder starts the last of the 20 joins at 19, so churn starts with the churners' run at
    // 21; then every third step adds a node and removes one, sometimes the one just added.
    assertEquals(21, (long) additions.get(20));
    // 20 initial nodes plus more than 10 added over the churn window.
    assertTrue(seen.size() > 30);
    // The add and the remove happen in the same step, so the size seen by the script never moves
    // away from 20.
    assertTrue(sizes.stream().allMatch(size -> size == 20));
    List<PastryNode> now = nodes();
    for (PastryNode node : seen) {
      // A node still in the network must be joined and up, and one that churn removed must be
      // neither.
      assertEquals(now.contains(node), node.isJoined());
      assertEquals(now.contains(node), node.isUp());
    }
    // Lookups find assigned resources while nodes come and go.
    assertTrue(assigned.size() > 5);
    // Only resources that were assigned somewhere can be discovered.
    assertTrue(assigned.containsAll(found.keySet()));
    // At least one discovery falls strictly inside the churn window, after 21 and before 70.
    assertTrue(found.values().stream().anyMatch(time -> time > 21 && time < 70));
  }
}
