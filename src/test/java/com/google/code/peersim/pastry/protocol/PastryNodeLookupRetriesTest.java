/*
 * Checks that a lookup from a one-node network, which has no route for any key, is retried and
 * then counted as unsent after maxLookupRetries.
 */
package com.google.code.peersim.pastry.protocol;

import static com.google.code.peersim.pastry.Simulations.control;
import static org.junit.Assert.assertEquals;

import com.google.code.peersim.pastry.Simulations;
import com.google.code.peersim.pastry.controls.PastryOverlayBuilder;

import org.junit.Test;

import peersim.core.Network;

public class PastryNodeLookupRetriesTest {

  @Test
  public void aLookupThatCannotStartIsRetriedThenCountedUnsent() throws Exception {
    // A lone node has no route for any key: its lookup is queued at 10, retried at 15 and 20, and
    // given up at 25 with maxLookupRetries 3.
    Simulations.script = () -> ((PastryNode) Network.get(0)).lookupResource(PastryId.newId(4, null));
    // "from 10" and "until 10" make the script run only at time 10, issuing exactly one lookup.
    Simulations.run("retries", "network.size 1", control("builder", PastryOverlayBuilder.class),
        control("script", Simulations.Script.class, "from 10", "until 10"));

    assertEquals(1, ((PastryNode) Network.get(0)).getUnsentChunkReqDueToTimeout());
  }
}
