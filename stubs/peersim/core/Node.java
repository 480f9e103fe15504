/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the node interface.
 */
package peersim.core;

/**
 * A node of the network, holding one protocol per protocol id.
 */
public interface Node extends Fallible, Cloneable {

    /**
     * Returns the protocol with the given id.
     *
     * @param i the protocol id
     * @return the protocol
     */
    Protocol getProtocol(int i);

    /**
     * Returns the id of this node, unique among all nodes.
     *
     * @return the id
     */
    long getID();

    /**
     * Returns a copy of this node with a new id and copies of its protocols.
     *
     * @return the copy
     */
    Object clone();
}
