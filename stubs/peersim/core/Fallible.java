/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the fail states of a node.
 */
package peersim.core;

/**
 * Something that can fail.
 */
public interface Fallible {

    /** Working. */
    int OK = 0;

    /** Failed for good. */
    int DEAD = 1;

    /** Failed for now. */
    int DOWN = 2;

    /**
     * Tells whether this is working.
     *
     * @return true if the fail state is {@link #OK}
     */
    boolean isUp();

    /**
     * Sets the fail state.
     *
     * @param failState {@link #OK}, {@link #DEAD} or {@link #DOWN}
     */
    void setFailState(int failState);
}
