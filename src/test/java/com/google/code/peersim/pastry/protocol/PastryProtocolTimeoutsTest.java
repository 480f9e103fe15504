/*
 * Runs one Pastry simulation in which the transport delay can exceed the request time-out, so that
 * a round trip of two hops, up to 16, can outlast the time-out of 10. It then checks three things:
 * the protocol log shows that joining, a resource send and a resource lookup were each restarted;
 * every node still ends up joined; and the assigner and finder each print a count of 10.
 */
package com.google.code.peersim.pastry.protocol;

import static com.google.code.peersim.pastry.Simulations.control;
import static com.google.code.peersim.pastry.Simulations.nodes;
import static com.google.code.peersim.pastry.Simulations.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.code.peersim.pastry.Simulations;
import com.google.code.peersim.pastry.controls.PastryOverlayBuilder;
import com.google.code.peersim.pastry.controls.PastryResourceAssigner;
import com.google.code.peersim.pastry.controls.PastryResourceFinder;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PastryProtocolTimeoutsTest {

  @Test
  public void requestsNotAnsweredInTimeAreSentAgain() throws Exception {
    // Delays up to 8 against a time-out of 10: some round trips take too long.
    String out = Simulations.run("timeouts", "protocol.transport.maxdelay 8", "protocol.pastry.timeOut 10",
        "protocol.pastry.doLog true", "protocol.pastry.log target/timeouts",
        control("builder", PastryOverlayBuilder.class),
        control("assigner", PastryResourceAssigner.class, "resources 10", "startTime 100"),
        control("finder", PastryResourceFinder.class));

    // The log exists only because doLog is true, and the test expects it at the configured prefix
    // target/timeouts with 0 and .log appended.
    String log = new String(Files.readAllBytes(Paths.get("target/timeouts0.log")), "UTF-8");
    for (String restart : new String[] {"restart joining", "restart send res", "restart res-lookup"}) {
      assertTrue(restart, log.contains(restart));
    }
    for (PastryNode node : nodes()) {
      assertTrue(node.isJoined());
    }
    // Both counts must equal the 10 resources configured for the assigner, so every retried send
    // and lookup still reached its end; the delta 0 makes the comparison exact.
    assertEquals(10, printed(out, PastryResourceAssigner.class, "Assigned resources:"), 0);
    assertEquals(10, printed(out, PastryResourceFinder.class, "Discovered resources:"), 0);
  }
}
