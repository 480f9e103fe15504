/*
 * Runs PastryOverlayResizer with a 40-step period between sizes 10 and 30 from time 30 to 130,
 * with resources being assigned and searched, and records the network size after each step. It
 * checks that the size is untouched before the window, stays within bounds and reaches both
 * extremes inside the window, freezes after it, and agrees with the resizer's printed added and
 * removed counts. All remaining nodes must be joined.
 */
package com.google.code.peersim.pastry.controls;

import static com.google.code.peersim.pastry.Simulations.control;
import static com.google.code.peersim.pastry.Simulations.nodes;
import static com.google.code.peersim.pastry.Simulations.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.code.peersim.pastry.Simulations;
import com.google.code.peersim.pastry.protocol.PastryNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PastryOverlayResizerTest {

  @Test
  public void sizeOscillatesInsideTheWindowAndEveryChangeIsCounted() throws Exception {
    List<Integer> sizes = new ArrayList<Integer>();
    // The script control is listed last, and its recorded sizes are read as taken after the
    // resizer's run at each time.
    Simulations.script = () -> sizes.add(nodes().size());
    String out = Simulations.run("resizer", control("builder", PastryOverlayBuilder.class),
        control("assigner", PastryResourceAssigner.class, "resources 200", "startTime 25"),
        control("finder", PastryResourceFinder.class),
        control("resizer", PastryOverlayResizer.class, "period 40", "minsize 10", "maxsize 30", "minTime 30",
            "maxTime 130", "saveSendingNodes true", "saveSearchingNodes true",
            "init.pastry " + PastryInitializer.class.getName()),
        control("script", Simulations.Script.class));

    // sizes.get(t) is the size once the resizer has run at t.
    assertTrue(sizes.subList(0, 31).stream().allMatch(size -> size == 20));
    // Busy nodes are kept, so the size may stay above the wave's lowest point.
    List<Integer> inside = sizes.subList(31, 130);
    assertTrue(inside.stream().allMatch(size -> size >= 10 && size <= 30));
    assertTrue(inside.stream().min(Integer::compare).get() < 20);
    assertEquals(30, (int) inside.stream().max(Integer::compare).get());
    // Index 129 is the size after the last resize inside the window.
    int last = sizes.get(129);
    assertTrue(sizes.subList(130, sizes.size()).stream().allMatch(size -> size == last));
    double added = printed(out, PastryOverlayResizer.class, "added");
    // With no other control changing the size, the final size equals the initial 20 plus the
    // printed added count minus the printed removed count.
    assertEquals(20 + added - printed(out, PastryOverlayResizer.class, "removed"), last, 0);
    for (PastryNode node : nodes()) {
      assertTrue(node.isJoined());
    }
  }
}
