/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the list of nodes and the prototype node they are cloned from.
 */
package peersim.core;

import java.util.ArrayList;
import java.util.List;

import peersim.config.Configuration;

/**
 * The nodes of the simulation, indexed from 0 to {@link #size()} - 1.
 */
public final class Network {

    /** The key naming the node class; it is also the prefix given to its constructor. */
    public static final String PAR_NODE = "network.node";

    /** The key giving the initial number of nodes. */
    public static final String PAR_SIZE = "network.size";

    /** The node new nodes are cloned from. */
    public static Node prototype;

    private static final List<Node> nodes = new ArrayList<>();

    private Network() {
    }

    /**
     * Empties the network, builds the prototype from {@code network.node} and adds
     * {@code network.size} clones of it.
     */
    public static void reset() {
        nodes.clear();
        prototype = null;
        int size = Configuration.getInt(PAR_SIZE);
        prototype = (Node) Configuration.getInstance(PAR_NODE);
        for (int i = 0; i < size; i++) {
            nodes.add((Node) prototype.clone());
        }
    }

    /**
     * Returns the number of nodes.
     *
     * @return the size
     */
    public static int size() {
        return nodes.size();
    }

    /**
     * Returns a node.
     *
     * @param i the index, from 0 to {@link #size()} - 1
     * @return the node
     */
    public static Node get(int i) {
        return nodes.get(i);
    }

    /**
     * Adds a node at the end.
     *
     * @param node the node
     */
    public static void add(Node node) {
        nodes.add(node);
    }

    /**
     * Takes a node out of the network and marks it {@link Fallible#DEAD}. The nodes after it move
     * down one index.
     *
     * @param i the index, from 0 to {@link #size()} - 1
     * @return the removed node
     */
    public static Node remove(int i) {
        // Shifts every later node down one index; PeerSim's Network.remove(i) instead moves the
        // last node into slot i.
        Node node = nodes.remove(i);
        node.setFailState(Fallible.DEAD);
        return node;
    }
}
