/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers looking up the transport protocol of a protocol.
 */
package peersim.config;

/**
 * Shortcuts to configuration values about protocols.
 */
public final class FastConfig {

    /** The key under {@code protocol.<name>} that names its transport protocol. */
    public static final String PAR_TRANSPORT = "transport";

    private FastConfig() {
    }

    /**
     * Returns the transport protocol id of a protocol: the protocol named by
     * {@code protocol.<name of pid>.transport}.
     *
     * @param pid the protocol id
     * @return the transport protocol id
     * @throws ConfigurationException if the key is missing or names no protocol
     */
    public static int getTransport(int pid) {
        String name = Configuration.getNames(Configuration.PAR_PROTOCOL).get(pid);
        return Configuration.getPid(Configuration.PAR_PROTOCOL + "." + name + "." + PAR_TRANSPORT);
    }
}
