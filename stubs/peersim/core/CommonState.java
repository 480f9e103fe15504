/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the simulation clock, the end time and the shared random generator.
 */
package peersim.core;

import java.util.Random;

/**
 * State shared by the whole simulation.
 */
public final class CommonState {

    /** The random generator every component draws from; the simulator reseeds it. */
    public static Random r = new Random();

    private static long time;

    private static long endTime;

    private CommonState() {
    }

    /**
     * Returns the current simulation time.
     *
     * @return the time
     */
    public static long getTime() {
        return time;
    }

    /**
     * Sets the current simulation time.
     *
     * @param t the time
     */
    public static void setTime(long t) {
        time = t;
    }

    /**
     * Returns the end time of the simulation (the {@code simulation.endtime} key).
     *
     * @return the end time
     */
    public static long getEndTime() {
        return endTime;
    }

    /**
     * Sets the end time of the simulation.
     *
     * @param t the end time
     */
    public static void setEndTime(long t) {
        endTime = t;
    }
}
