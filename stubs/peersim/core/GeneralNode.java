/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers a plain node holding one instance of each configured protocol.
 */
package peersim.core;

import java.util.List;

import peersim.config.Configuration;

/**
 * A node holding one instance of each {@code protocol.<name>} entry, in protocol id order.
 * It never calls {@code hashCode}, {@code equals} or {@code toString} on itself.
 */
public class GeneralNode implements Node {

    private static long nextId = 0;

    private Protocol[] protocols;

    private long id;

    private int failState = Fallible.OK;

    /**
     * Creates a node and one instance of each configured protocol, each built with the prefix
     * {@code protocol.<name>}.
     *
     * @param prefix the configuration prefix of the node (not used here)
     */
    public GeneralNode(String prefix) {
        List<String> names = Configuration.getNames(Configuration.PAR_PROTOCOL);
        protocols = new Protocol[names.size()];
        for (int i = 0; i < protocols.length; i++) {
            protocols[i] = (Protocol) Configuration.getInstance(Configuration.PAR_PROTOCOL + "." + names.get(i));
        }
        id = nextId++;
    }

    /**
     * Returns a copy of this node with a new id and a clone of each protocol.
     *
     * @return the copy
     */
    @Override
    public Object clone() {
        GeneralNode copy;
        try {
            copy = (GeneralNode) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.protocols = new Protocol[protocols.length];
        for (int i = 0; i < protocols.length; i++) {
            copy.protocols[i] = (Protocol) protocols[i].clone();
        }
        copy.id = nextId++;
        return copy;
    }

    /**
     * Returns the protocol with the given id.
     *
     * @param i the protocol id
     * @return the protocol
     */
    @Override
    public Protocol getProtocol(int i) {
        return protocols[i];
    }

    /**
     * Returns the id of this node, unique among all nodes.
     *
     * @return the id
     */
    @Override
    public long getID() {
        return id;
    }

    /**
     * Tells whether this node is working.
     *
     * @return true if the fail state is {@link Fallible#OK}
     */
    @Override
    public boolean isUp() {
        return failState == Fallible.OK;
    }

    /**
     * Sets the fail state.
     *
     * @param failState {@link Fallible#OK}, {@link Fallible#DEAD} or {@link Fallible#DOWN}
     */
    @Override
    public void setFailState(int failState) {
        // Only records the state; PeerSim's GeneralNode, when set to DEAD, also drops its
        // protocols, so later getProtocol calls fail there.
        this.failState = failState;
    }
}
