/*
 * Grows and shrinks the network through the inherited oscillating-network control, which decides
 * on each execution how many nodes to add or remove and calls the add and remove overrides here.
 * Those overrides act only while a static switch is on and the time lies strictly inside (minTime,
 * maxTime). Two flags let removal spare nodes that are sending or searching. The totals added and
 * actually removed are printed to standard error one step before the end time.
 */
package com.google.code.peersim.pastry.controls;

import com.google.code.peersim.pastry.protocol.PastryNode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Network;
import peersim.dynamics.OscillatingNetwork;
import peersim.util.FileNameGenerator;

public class PastryOverlayResizer extends OscillatingNetwork {

  /* -------------------------------------------------------------------------------------------- */
  /* PARAMETERS */
  /* -------------------------------------------------------------------------------------------- */

  /* Mandatory */

  public static final String MIN_SIMULATION_TIME = "minTime";
  public static final String MAX_SIMULATION_TIME = "maxTime";

  /* Optional */

  public static final String LOG_FILE = "log";
  public static final String DO_LOG = "doLog";
  public static final String SAVE_SENDING_NODES = "saveSendingNodes";
  public static final String SAVE_SEARCHING_NODES = "saveSearchingNodes";

  /* -------------------------------------------------------------------------------------------- */
  /* -------------------------------------------------------------------------------------------- */

  private static boolean enabled = true;

  /**
   * The switch is static and starts on, so every resizer instance is active unless disable is
   * called.
   */
  public static void enable() {
    PastryOverlayResizer.enabled = true;
  }

  public static void disable() {
    PastryOverlayResizer.enabled = false;
  }

  private String fileName;

  private PrintStream stream;
  private int minTime, maxTime;
  private boolean doLog;
  private boolean saveSendingNodes;
  private boolean saveSearchingNodes;

  private long added;
  private long removed;

  public PastryOverlayResizer(String prefix) throws FileNotFoundException {
    super(prefix);
    minTime = Configuration.getInt(prefix + "." + MIN_SIMULATION_TIME);
    maxTime = Configuration.getInt(prefix + "." + MAX_SIMULATION_TIME);
    saveSendingNodes = Configuration.getBoolean(prefix + "." + SAVE_SENDING_NODES);
    saveSearchingNodes = Configuration.getBoolean(prefix + "." + SAVE_SEARCHING_NODES);
    doLog = Configuration.getBoolean(prefix + "." + DO_LOG);
    if (doLog) {
      fileName = new FileNameGenerator(Configuration.getString(prefix + "." + LOG_FILE), ".log").nextCounterName();
      stream = new PrintStream(new FileOutputStream(fileName));
    }
  }

  @Override
  public boolean execute() {
    boolean stop = super.execute();
    if (CommonState.getTime() == CommonState.getEndTime() - 1) {
      printFinalStats();
    }
    return stop;
  }

  @Override
  protected void add(int n) {
    if (enabled && isInTime()) {
      if (doLog) {
        stream.println(CommonState.getTime() + ") adding " + n + " nodes");
      }
      super.add(n);
      // added grows by the requested n, while removed grows only by the number of nodes actually
      // taken out.
      added += n;
    }
  }

  @Override
  protected void remove(int n) {
    if (enabled && isInTime()) {
      if (doLog) {
        stream.println(CommonState.getTime() + ") removing " + n + " nodes");
      }
      removed += _remove(n);
    }
  }

  /**
   * Draws n random indices. A drawn node is removed unless a save flag is on and the node is doing
   * that activity. Each draw uses the current size, which shrinks after every removal.
   *
   * @return the number of nodes actually removed
   */
  protected int _remove(int n) {
    int sz;
    int count = 0;
    for (int i = 0; i < n; i++) {
      // A spared draw is not retried, and a spared node can be drawn again later in the loop. The
      // network must hold at least one node, since nextInt needs a positive bound.
      sz = CommonState.r.nextInt(Network.size());
      // The && operator binds tighter than ||, so a node is spared when saveSendingNodes is on and
      // it is sending, or when saveSearchingNodes is on and it is searching. Example: n = 3, only
      // the sending flag on, and the second draw hits a sending node; two nodes go and 2 is
      // returned.
      if (!(saveSendingNodes && ((PastryNode) Network.get(sz)).isSending()
          || saveSearchingNodes && ((PastryNode) Network.get(sz)).isSearching())) {
        Network.remove(sz);
        count++;
      }
    }
    return count;
  }

  private boolean isInTime() {
    return CommonState.getTime() > minTime && CommonState.getTime() < maxTime;
  }

  private void printFinalStats() {
    System.err.println(this.getClass().getName() + ":\nadded " + added + " nodes\nremoved " + removed + " nodes\n");
  }

}
