/*
 * Calls initPastry on nodes, casting each one to PastryNode. Run as a control, it covers every
 * node in the network; used as a node initializer, it covers only the node handed in. Both paths
 * go through initialize.
 */
package com.google.code.peersim.pastry.controls;

import com.google.code.peersim.pastry.protocol.PastryNode;

import peersim.core.Control;
import peersim.core.Network;
import peersim.core.Node;
import peersim.dynamics.NodeInitializer;

/**
 * Initializes the Pastry protocol of nodes, so that PastryOverlayBuilder can join them. Run as an
 * {@code init} control it initializes every node of the network; named as an {@code init} of
 * PastryChurner or PastryOverlayResizer it initializes each node they add.
 */
public class PastryInitializer implements Control, NodeInitializer {

  /**
   * The prefix is accepted and ignored because this initializer reads no configuration.
   */
  public PastryInitializer(@SuppressWarnings("unused") String prefix) {
  }

  @Override
  public boolean execute() {
    for (int i = 0; i < Network.size(); i++) {
      initialize(Network.get(i));
    }
    // Returning false tells PeerSim not to stop the simulation.
    return false;
  }

  @Override
  public void initialize(Node node) {
    ((PastryNode) node).initPastry();
  }

}
