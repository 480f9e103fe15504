/*
 * On each run, visits every node currently in the network once and calls its checkTimeouts; every
 * node must be a PastryNode or the cast throws.
 */
package com.google.code.peersim.pastry.controls;

import com.google.code.peersim.pastry.protocol.PastryNode;

import peersim.core.Control;
import peersim.core.Network;

/**
 * Lets every node of the network, at each step, send again its join, send and lookup requests
 * that timed out, and resubmit its delayed lookups.
 */
public class PastryTimeoutChecker implements Control {

  /**
   * The prefix is accepted and ignored because this control reads no configuration.
   */
  public PastryTimeoutChecker(@SuppressWarnings("unused") String prefix) {
  }

  @Override
  public boolean execute() {
    for (int i = 0; i < Network.size(); i++) {
      ((PastryNode) Network.get(i)).checkTimeouts();
    }
    // False keeps the simulation running.
    return false;
  }

}
