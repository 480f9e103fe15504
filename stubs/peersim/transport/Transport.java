/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the transport interface.
 */
package peersim.transport;

import peersim.core.Node;
import peersim.core.Protocol;

/**
 * A protocol that carries messages between nodes.
 */
public interface Transport extends Protocol {

    /**
     * Sends a message to protocol {@code pid} of {@code dest}.
     *
     * @param src the sending node
     * @param dest the receiving node
     * @param msg the message
     * @param pid the receiving protocol id
     */
    void send(Node src, Node dest, Object msg, int pid);
}
