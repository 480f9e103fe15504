/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the error raised for a missing or unusable configuration key.
 */
package peersim.config;

/**
 * Thrown when a configuration key is missing or its value cannot be used. The message names the
 * key.
 */
public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message, which names the key
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
