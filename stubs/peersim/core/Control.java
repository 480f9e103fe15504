/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the control interface.
 */
package peersim.core;

/**
 * An action run by the simulator at set times, or once at start-up.
 */
public interface Control {

    /**
     * Runs the action.
     *
     * @return true to stop the simulation
     */
    boolean execute();
}
