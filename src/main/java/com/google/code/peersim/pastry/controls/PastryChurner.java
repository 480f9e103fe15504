/*
 * Drives node churn in the simulated network. The inherited dynamic-network control decides how
 * many nodes to add or remove, and the overrides here let a change through only while a static
 * switch is on and the time lies strictly inside the configured window. The constructor registers
 * the instance with the overlay builder, and the builder's overlayBuilt callback turns the switch
 * on. Each accepted change can be written to a per-instance log file.
 */
package com.google.code.peersim.pastry.controls;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.dynamics.DynamicNetwork;
import peersim.util.FileNameGenerator;

/**
 * Adds and removes nodes inside its (minTime, maxTime) window, once the overlay is built.
 */
public class PastryChurner extends DynamicNetwork implements PastryOverlayBuilder.OverlayBuilderListenerIfc {

  /* -------------------------------------------------------------------------------------------- */
  /* PARAMETERS */
  /* -------------------------------------------------------------------------------------------- */

  /* Mandatory */

  public static final String MIN_SIMULATION_TIME = "minTime";
  public static final String MAX_SIMULATION_TIME = "maxTime";

  /* Optional */

  public static final String LOG_FILE = "log";
  public static final String DO_LOG = "doLog";

  /* -------------------------------------------------------------------------------------------- */
  /* -------------------------------------------------------------------------------------------- */

  private static boolean enabled = false;
  
  /**
   * The switch is static, so enabling or disabling it affects every churner instance. It starts
   * off and stays on until disable is called.
   */
  public static void enable(){
    PastryChurner.enabled = true;
  }

  public static void disable(){
    PastryChurner.enabled = false;
  }
  
  private String fileName;

  private PrintStream stream;
  private int minTime, maxTime;
  private boolean doLog;

  public PastryChurner(String prefix) throws FileNotFoundException {
    super(prefix);
    minTime = Configuration.getInt(prefix + "." + MIN_SIMULATION_TIME);
    maxTime = Configuration.getInt(prefix + "." + MAX_SIMULATION_TIME);
    // The log stream is opened only when doLog is set. It stays null otherwise and is written only
    // under that same flag.
    doLog = Configuration.getBoolean(prefix + "." + DO_LOG);
    if (doLog) {
      fileName = new FileNameGenerator(Configuration.getString(prefix + "." + LOG_FILE), ".log").nextCounterName();
      stream = new PrintStream(new FileOutputStream(fileName));
    }
    PastryOverlayBuilder.addOverlayBuilderListener(this);
  }

  /**
   * Churn starts once the overlay is built.
   */
  @Override
  public void overlayBuilt() {
    enable();
  }

  @Override
  protected void add(int n) {
    if (enabled && isInTime()) {
      if (doLog) {
        stream.println(CommonState.getTime() + ") adding " + n + " nodes");
      }
      super.add(n);
    }
  }

  @Override
  protected void remove(int n) {
    if (enabled && isInTime()) {
      if (doLog) {
        stream.println(CommonState.getTime() + ") removing " + n + " nodes");
      }
      super.remove(n);
    }
  }

  private boolean isInTime() {
    // Both bounds are exclusive: with minTime 10 and maxTime 20, only times 11 through 19 let
    // changes through.
    return CommonState.getTime() > minTime && CommonState.getTime() < maxTime;
  }
}
