/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers numbered file names.
 */
package peersim.util;

/**
 * Makes the names prefix + 0 + ext, prefix + 1 + ext, and so on; each instance counts from 0.
 */
public class FileNameGenerator {

    private final String prefix;

    private final String ext;

    private long counter = 0;

    /**
     * Creates a generator.
     *
     * @param prefix the start of each name
     * @param ext the end of each name, e.g. {@code ".log"}
     */
    public FileNameGenerator(String prefix, String ext) {
        this.prefix = prefix;
        this.ext = ext;
    }

    /**
     * Returns the next name and advances the counter.
     *
     * @return prefix + counter + ext
     */
    public String nextCounterName() {
        // The counter is not zero-padded here, unlike PeerSim, which pads it to eight digits.
        return prefix + (counter++) + ext;
    }
}
