/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers a control that adds or removes a fixed number of nodes on each run, within size limits.
 */
package peersim.dynamics;

import java.util.List;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Network;
import peersim.core.Node;

/**
 * Adds {@code add} nodes on each run (removes {@code -add} if negative), never going above
 * {@code maxsize} nor below {@code minsize}. New nodes are clones of {@link Network#prototype},
 * passed to each {@code init.<name>} initializer under the prefix.
 */
public class DynamicNetwork implements Control {

    /** Nodes to add per run (mandatory); negative to remove. */
    public static final String PAR_ADD = "add";

    /** The size below which no node is removed (optional, default 0). */
    public static final String PAR_MINSIZE = "minsize";

    /** The size above which no node is added (optional, default {@link Integer#MAX_VALUE}). */
    public static final String PAR_MAXSIZE = "maxsize";

    /** The prefix of the node initializers, {@code init.<name>}. */
    public static final String PAR_INIT = "init";

    private final int delta;

    private final int minSize;

    private final int maxSize;

    private final NodeInitializer[] inits;

    /**
     * Reads the configuration under the prefix.
     *
     * @param prefix the configuration prefix
     */
    public DynamicNetwork(String prefix) {
        // Read as an int; PeerSim's DynamicNetwork reads add as a number and treats a value
        // between -1 and 1 as a fraction of the current size.
        delta = Configuration.getInt(prefix + "." + PAR_ADD);
        String minKey = prefix + "." + PAR_MINSIZE;
        String maxKey = prefix + "." + PAR_MAXSIZE;
        minSize = Configuration.contains(minKey) ? Configuration.getInt(minKey) : 0;
        maxSize = Configuration.contains(maxKey) ? Configuration.getInt(maxKey) : Integer.MAX_VALUE;
        inits = readInitializers(prefix);
    }

    /**
     * Adds or removes nodes, clipped to the size limits.
     *
     * @return false
     */
    @Override
    public boolean execute() {
        int size = Network.size();
        if (delta > 0) {
            int n = Math.min(delta, maxSize - size);
            if (n > 0) {
                add(n);
            }
        } else if (delta < 0) {
            int n = Math.min(-delta, size - minSize);
            if (n > 0) {
                remove(n);
            }
        }
        return false;
    }

    /**
     * Adds n clones of the prototype, each passed to the initializers before joining the network.
     *
     * @param n the number of nodes to add
     */
    protected void add(int n) {
        addNodes(n, inits);
    }

    /**
     * Removes n nodes drawn at random.
     *
     * @param n the number of nodes to remove
     */
    protected void remove(int n) {
        removeNodes(n);
    }

    /** Builds the {@code prefix.init.<name>} initializers, in file order. */
    static NodeInitializer[] readInitializers(String prefix) {
        String initPrefix = prefix + "." + PAR_INIT;
        List<String> names = Configuration.getNames(initPrefix);
        NodeInitializer[] result = new NodeInitializer[names.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (NodeInitializer) Configuration.getInstance(initPrefix + "." + names.get(i));
        }
        return result;
    }

    /** Clones the prototype n times, runs the initializers on each clone and adds it. */
    static void addNodes(int n, NodeInitializer[] inits) {
        for (int i = 0; i < n; i++) {
            Node node = (Node) Network.prototype.clone();
            for (NodeInitializer init : inits) {
                init.initialize(node);
            }
            Network.add(node);
        }
    }

    /** Removes up to n nodes at indices drawn from CommonState.r. */
    static void removeNodes(int n) {
        for (int i = 0; i < n && Network.size() > 0; i++) {
            Network.remove(CommonState.r.nextInt(Network.size()));
        }
    }
}
