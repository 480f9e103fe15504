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

    private final String key;

    /**
     * Creates the exception.
     *
     * @param key the configuration key at fault
     * @param message the message, which names the key
     */
    public ConfigurationException(String key, String message) {
        super(message);
        this.key = key;
    }

    /**
     * Creates the exception with a cause.
     *
     * @param key the configuration key at fault
     * @param message the message, which names the key
     * @param cause the underlying error
     */
    public ConfigurationException(String key, String message, Throwable cause) {
        super(message, cause);
        this.key = key;
    }

    /**
     * Returns the configuration key at fault.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
