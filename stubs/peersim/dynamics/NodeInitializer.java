/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the initializer run on each node added to the network.
 */
package peersim.dynamics;

import peersim.core.Node;

/**
 * Prepares a node that is about to join the network.
 */
public interface NodeInitializer {

    /**
     * Prepares the node.
     *
     * @param n the node
     */
    void initialize(Node n);
}
