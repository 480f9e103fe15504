/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the protocol interface.
 */
package peersim.core;

/**
 * A protocol run by a node. Each node holds its own copy, made with {@link #clone()}.
 */
public interface Protocol extends Cloneable {

    /**
     * Returns a copy of this protocol for another node.
     *
     * @return the copy
     */
    Object clone();
}
