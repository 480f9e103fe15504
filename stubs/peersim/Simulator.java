/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the command-line entry point: load the configuration, seed, build the network, run the
 * init controls, then run the event engine.
 */
package peersim;

import java.io.IOException;
import java.util.Random;

import peersim.config.Configuration;
import peersim.config.ConfigurationException;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Network;
import peersim.edsim.EDSimulator;

/**
 * Runs one simulation from a configuration file.
 */
public final class Simulator {

    /** The seed of {@link CommonState#r} (optional; without it the generator is unseeded). */
    public static final String PAR_SEED = "random.seed";

    /** The last time at which events run (mandatory). */
    public static final String PAR_ENDTIME = "simulation.endtime";

    /** The prefix of the controls run once before the engine, {@code init.<name>}. */
    public static final String PAR_INIT = "init";

    private Simulator() {
    }

    /**
     * Runs the simulation described by the configuration file {@code args[0]}. Returns normally
     * when the run ends. On a configuration error, prints {@code Error: <message naming the key>}
     * on stderr and exits with status 1.
     *
     * @param args the configuration file name
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java peersim.Simulator <configuration file>");
            System.exit(1);
        }
        try {
            Configuration.load(args[0]);
        } catch (IOException e) {
            System.err.println("Error: cannot read configuration file " + args[0] + ": " + e);
            System.exit(1);
        }
        try {
            run();
        } catch (RuntimeException | Error e) {
            ConfigurationException ce = findConfigurationError(e);
            if (ce == null) {
                throw e;
            }
            System.err.println("Error: " + ce.getMessage());
            System.exit(1);
        }
    }

    private static void run() {
        CommonState.r = Configuration.contains(PAR_SEED)
                ? new Random(Long.parseLong(Configuration.getString(PAR_SEED))) : new Random();
        CommonState.setEndTime(Configuration.getInt(PAR_ENDTIME));
        CommonState.setTime(0);
        EDSimulator.reset();
        Network.reset();
        for (String name : Configuration.getNames(PAR_INIT)) {
            ((Control) Configuration.getInstance(PAR_INIT + "." + name)).execute();
        }
        // Always runs the event engine, and only once; PeerSim's Simulator also runs cycle-driven
        // simulations when simulation.cycles is set, and repeats the run simulation.experiments
        // times.
        EDSimulator.run();
    }

    /** Finds a configuration error in a cause chain (it may be wrapped, e.g. by a class init). */
    private static ConfigurationException findConfigurationError(Throwable t) {
        while (t != null && !(t instanceof ConfigurationException)) {
            t = t.getCause();
        }
        return (ConfigurationException) t;
    }
}
