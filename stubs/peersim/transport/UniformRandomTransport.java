/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers a transport with a uniformly random delay.
 */
package peersim.transport;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Node;
import peersim.edsim.EDSimulator;

/**
 * Delivers each message after a delay drawn uniformly from {@code [mindelay, maxdelay]} with
 * {@link CommonState#r}. It holds no per-node state, so all nodes share one instance.
 */
public class UniformRandomTransport implements Transport {

    /** The smallest delay (mandatory). */
    public static final String PAR_MINDELAY = "mindelay";

    /** The largest delay (mandatory). */
    public static final String PAR_MAXDELAY = "maxdelay";

    private final int minDelay;

    private final int maxDelay;

    /**
     * Reads the delays under the prefix.
     *
     * @param prefix the configuration prefix
     */
    public UniformRandomTransport(String prefix) {
        minDelay = Configuration.getInt(prefix + "." + PAR_MINDELAY);
        // Here maxdelay is required and a max below min is not checked; PeerSim defaults maxdelay
        // to mindelay and rejects max below min.
        maxDelay = Configuration.getInt(prefix + "." + PAR_MAXDELAY);
    }

    /**
     * Queues the message for {@code dest} after a random delay.
     *
     * @param src the sending node
     * @param dest the receiving node
     * @param msg the message
     * @param pid the receiving protocol id
     */
    @Override
    public void send(Node src, Node dest, Object msg, int pid) {
        long delay = minDelay + CommonState.r.nextInt(maxDelay - minDelay + 1);
        EDSimulator.add(delay, msg, dest, pid);
    }

    /**
     * Returns this instance, which holds no per-node state.
     *
     * @return this
     */
    @Override
    public Object clone() {
        return this;
    }
}
