/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the interface of protocols that receive events.
 */
package peersim.edsim;

import peersim.core.Node;
import peersim.core.Protocol;

/**
 * A protocol that receives the events queued for it with {@link EDSimulator#add}.
 */
public interface EDProtocol extends Protocol {

    /**
     * Handles an event.
     *
     * @param node the node holding this protocol
     * @param pid the protocol id of this protocol
     * @param event the event
     */
    void processEvent(Node node, int pid, Object event);
}
