/*
 * Delays the builder to time 290 so that at the observer's dump at 299 some nodes are still
 * joining. It then checks the log file written by PastryStateTablesObserver and the counts printed
 * on stderr. Every node must appear with its properties line, and the per-state counts must add up
 * to 20 in both places.
 */
package com.google.code.peersim.pastry.controls;

import static com.google.code.peersim.pastry.Simulations.control;
import static com.google.code.peersim.pastry.Simulations.nodes;
import static com.google.code.peersim.pastry.Simulations.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.code.peersim.pastry.Simulations;
import com.google.code.peersim.pastry.protocol.PastryNode;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PastryStateTablesObserverTest {

  @Test
  public void dumpListsEveryNodeAndCountsTheStates() throws Exception {
    // The builder starts late: at the dump, at 299, it has started 10 joins and the last is pending.
    String out = Simulations.run("observer", control("builder", PastryOverlayBuilder.class, "from 290"),
        control("observer", PastryStateTablesObserver.class, "log target/observer"));

    // The observer writes to the configured log prefix with 0 appended.
    String dump = new String(Files.readAllBytes(Paths.get("target/observer0.log")), "UTF-8");
    assertTrue(dump.contains("Network size is: 20"));
    for (PastryNode node : nodes()) {
      // Each node's id is followed on the next line by its properties, here the base config's b, L
      // and M.
      assertTrue(dump.contains(" " + node.getPastryId() + "\nPROPERTIES [b: 4, L: 16, M: 8]\nRouting-table: "));
    }
    double joined = printed(out, PastryStateTablesObserver.class, "Joined:");
    double joining = printed(out, PastryStateTablesObserver.class, "Joining:");
    // Ten nodes have not been asked to join yet, so they are only initialized.
    assertEquals(10, printed(out, PastryStateTablesObserver.class, "Initialized:"), 0);
    assertEquals(10, joined + joining, 0);
    // At least one join has completed and at least one is still pending.
    assertTrue(joined >= 1 && joining >= 1);
    assertTrue(dump.contains("Uninitialized: 0 Initialized: 10 Joining: " + (int) joining + " Joined: " + (int) joined));
  }
}
