/*
 * Builds the Pastry overlay one node per execution. While some node is still joinable, it takes
 * the joinable node with the lowest index. The very first such node is marked joined directly, and
 * each later one starts the protocol join with this control as its join listener. Whenever no node
 * is joinable, it notifies the registered overlay listeners, such as the churner. Join callbacks
 * feed hop counts into running statistics, which are logged per join and printed to standard error
 * one step before the end time.
 */
package com.google.code.peersim.pastry.controls;

import com.google.code.peersim.pastry.protocol.PastryJoinLsnrIfc;
import com.google.code.peersim.pastry.protocol.PastryNode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Network;
import peersim.util.FileNameGenerator;
import peersim.util.IncrementalStats;

public class PastryOverlayBuilder implements Control, PastryJoinLsnrIfc {

  /* -------------------------------------------------------------------------------------------- */
  /* PARAMETERS */
  /* -------------------------------------------------------------------------------------------- */

  /* Mandatory */

  /* Optional */

  public static final String LOG_FILE = "log";
  public static final String DO_LOG = "doLog";

  /* -------------------------------------------------------------------------------------------- */
  /* -------------------------------------------------------------------------------------------- */

  public interface OverlayBuilderListenerIfc {

    public void overlayBuilt();

  }

  /**
   * Static, so only the first node handled by any builder instance in the process is forced into
   * the joined state. Every later node joins through the protocol.
   */
  private static boolean isFirstNodeEver = true;

  /**
   * A static hash set: registering the same listener twice has no effect, and the order of
   * notification is unspecified.
   */
  private static Set<OverlayBuilderListenerIfc> overlayConstructionListeners = new HashSet<OverlayBuilderListenerIfc>();

  private PrintStream stream;

  private String fileName;

  private IncrementalStats stats;

  private boolean doLog;

  private static boolean isBuilt() {
    // Scans every node, so an empty network counts as built and listeners are notified at once.
    int n = Network.size();
    for (int i = 0; i < n; i++) {
      PastryNode node = (PastryNode) Network.get(i);
      if (node.isJoinable()) {
        return false;
      }
    }
    return true;
  }

  public static void addOverlayBuilderListener(OverlayBuilderListenerIfc lsnr) {
    overlayConstructionListeners.add(lsnr);
  }

  public static boolean removeOverlayBuilderListener(OverlayBuilderListenerIfc lsnr) {
    return overlayConstructionListeners.remove(lsnr);
  }

  public PastryOverlayBuilder(String prefix) throws FileNotFoundException {
    doLog = Configuration.getBoolean(prefix + "." + DO_LOG);
    if (doLog) {
      fileName = new FileNameGenerator(Configuration.getString(prefix + "." + LOG_FILE), ".log").nextCounterName();
      stream = new PrintStream(new FileOutputStream(fileName));
    }
    stats = new IncrementalStats();
  }

  @Override
  public boolean execute() {
    boolean stop = false;
    if (!isBuilt()) {
      // At most one node starts joining per call, so n joinable nodes need at least n executions
      // before the overlay counts as built.
      joinFirstJoinableNode();
    } else {
      // Listeners are called again on each execution in which the overlay counts as built, not
      // only the first time.
      notifyOverlayConstructionListeners();
    }
    if (CommonState.getTime() == CommonState.getEndTime() - 1) {
      printFinalStats();
    }
    return stop;

  }

  @Override
  public void joined(JoinedInfo info) {
    if (doLog) {
      stream.println(info.getNodeId() + " " + info.getHops());
    }
    stats.add(info.getHops());
    printStats();
  }

  private void forceJoinStateFor(PastryNode node) {
    if (!node.isJoined()) {
      node.setJoined();
    }
  }

  private void joinFirstJoinableNode() {
    PastryNode joinableNode = peekJoinableNode();
    if (joinableNode != null) {
      if (isFirstNodeEver) {
        // The first node is set joined without running the protocol join or adding a listener, so
        // it adds nothing to the hop statistics.
        forceJoinStateFor(joinableNode);
        isFirstNodeEver = false;
      } else {
        startJoining(joinableNode);
      }
    }
  }

  private void notifyOverlayConstructionListeners() {
    for (OverlayBuilderListenerIfc lsnr : overlayConstructionListeners) {
      lsnr.overlayBuilt();
    }
  }

  private PastryNode peekJoinableNode() {
    PastryNode joinable = null;
    int n = Network.size();
    PastryNode node;
    for (int i = 0; i < n; i++) {
      node = (PastryNode) Network.get(i);
      if (node.isJoinable()) {
        joinable = node;
        break;
      }
    }
    return joinable;
  }

  private void printFinalStats() {
    System.err.println(this.getClass().getName() + ":\nAvg-hops: " + stats.getAverage() + "\nMax-hops: " + stats.getMax() + "\nMin-hops: "
        + stats.getMin() + "\nStddev-hops: " + stats.getStD() + "\nVar-hops: " + stats.getVar() + "\n");
  }

  private void printStats() {
    if (doLog) {
      stream.println("Avg-hops: " + stats.getAverage() + " Max-hops: " + stats.getMax() + " Min-hops: " + stats.getMin() + " Stddev-hops: "
          + stats.getStD() + " Var-hops: " + stats.getVar());
    }
  }

  private void startJoining(PastryNode node) {
    node.addJoinListener(this);
    node.getPastryProtocol().startJoining(node, 0);
  }

}
