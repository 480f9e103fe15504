/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers a control that moves the network size along a sine wave.
 */
package peersim.dynamics;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Network;

/**
 * Moves the network size on each run to
 * {@code round(minsize + (maxsize - minsize) * (1 + sin(2 * pi * time / period)) / 2)},
 * adding clones of {@link Network#prototype} (passed to each {@code init.<name>} initializer
 * under the prefix) or removing random nodes.
 */
public class OscillatingNetwork implements Control {

    /** The period of the wave, in time units (mandatory). */
    public static final String PAR_PERIOD = "period";

    /** The lowest size (mandatory). */
    public static final String PAR_MINSIZE = "minsize";

    /** The highest size (mandatory). */
    public static final String PAR_MAXSIZE = "maxsize";

    /** The prefix of the node initializers, {@code init.<name>}. */
    public static final String PAR_INIT = "init";

    private final int period;

    private final int minSize;

    private final int maxSize;

    private final NodeInitializer[] inits;

    /**
     * Reads the configuration under the prefix.
     *
     * @param prefix the configuration prefix
     */
    public OscillatingNetwork(String prefix) {
        period = Configuration.getInt(prefix + "." + PAR_PERIOD);
        minSize = Configuration.getInt(prefix + "." + PAR_MINSIZE);
        maxSize = Configuration.getInt(prefix + "." + PAR_MAXSIZE);
        inits = DynamicNetwork.readInitializers(prefix);
    }

    /**
     * Adds or removes nodes to reach the size of the wave at the current time.
     *
     * @return false
     */
    @Override
    public boolean execute() {
        double phase = 2 * Math.PI * CommonState.getTime() / period;
        long target = Math.round(minSize + (maxSize - minSize) * (1 + Math.sin(phase)) / 2);
        long diff = target - Network.size();
        if (diff > 0) {
            add((int) diff);
        } else if (diff < 0) {
            remove((int) -diff);
        }
        return false;
    }

    /**
     * Adds n clones of the prototype, each passed to the initializers before joining the network.
     *
     * @param n the number of nodes to add
     */
    protected void add(int n) {
        DynamicNetwork.addNodes(n, inits);
    }

    /**
     * Removes n nodes drawn at random.
     *
     * @param n the number of nodes to remove
     */
    protected void remove(int n) {
        DynamicNetwork.removeNodes(n);
    }
}
