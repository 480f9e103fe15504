/*
 * Looks up resources whose assignment has been reported. Each execution takes the id at the head
 * of the shared AssignedResources queue and picks a random joined node. It asks that node to look
 * the id up, with this control registered for the discovery callback. Hop counts from discoveries
 * feed running statistics, which are logged per discovery and printed to standard error one step
 * before the end time. When the queue is empty, no lookup happens that step.
 */
package com.google.code.peersim.pastry.controls;

import com.google.code.peersim.pastry.protocol.PastryId;
import com.google.code.peersim.pastry.protocol.PastryNode;
import com.google.code.peersim.pastry.protocol.PastryResourceDiscoveryLsnrIfc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Network;
import peersim.util.FileNameGenerator;
import peersim.util.IncrementalStats;

public class PastryResourceFinder implements Control, PastryResourceDiscoveryLsnrIfc {

  /* -------------------------------------------------------------------------------------------- */
  /* PARAMETERS */
  /* -------------------------------------------------------------------------------------------- */

  /* Mandatory */

  /* Optional */

  public static final String LOG_FILE = "log";

  public static final String DO_LOG = "doLog";

  /* -------------------------------------------------------------------------------------------- */
  /* -------------------------------------------------------------------------------------------- */

  private PrintStream stream;

  private String fileName;

  /**
   * Numbers the logged discoveries, and advances only when logging is on.
   */
  private int counter = 0;

  private IncrementalStats stats;

  private boolean doLog;

  public PastryResourceFinder(String prefix) throws FileNotFoundException {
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
    // The id is only peeked here, and it leaves the queue only once a joined node has been found
    // to search for it.
    PastryId id = peekResourceId();
    if (id != null) {
      triggerResourceLookup(id);
    }
    if (CommonState.getTime() == CommonState.getEndTime() - 1) {
      printFinalStats();
    }
    return stop;
  }

  @Override
  public void resourceDiscovered(ResourceDiscoveredInfo info) {
    if (doLog) {
      stream.println(++counter + ") " + info.getResourceId() + " " + info.getHops());
    }
    stats.add(info.getHops());
    printStats();
  }

  private PastryId peekResourceId() {
    return AssignedResources.peekAssignedId();
  }

  private void printFinalStats() {
    System.err.println(this.getClass().getName() + "\nAvg-hops: " + stats.getAverage() + "\nMax-hops: " + stats.getMax() + "\nMin-hops: "
        + stats.getMin() + "\nStddev-hops: " + stats.getStD() + "\nVar-hops: " + stats.getVar() + "\nDiscovered resources: " + stats.getN()
        + "\n");
  }

  private void printStats() {
    if (doLog) {
      stream.println("Avg-hops: " + stats.getAverage() + " Max-hops: " + stats.getMax() + " Min-hops: " + stats.getMin() + " Stddev-hops: "
          + stats.getStD() + " Var-hops: " + stats.getVar());
    }
  }

  private void removeResourceId() {
    AssignedResources.remove();
  }

  private void triggerResourceLookup(PastryId id) {
    if (id != null) {
      PastryNode node = null;
      int sz;
      int dim = Network.size();
      int i = 0;
      // Uses the same bounded random search as the resource assigner: up to Network.size() draws,
      // with repeats possible, and a non-empty network is needed.
      do {
        sz = CommonState.r.nextInt(Network.size());
        node = (PastryNode) Network.get(sz);
        i++;
      } while (!node.isJoined() && i < dim);
      // If the draws found no joined node, the id stays at the head of the queue and is retried on
      // the next execution.
      if (node.isJoined()) {
        // Removing the id before lookupResource is called takes it off the queue before the lookup
        // starts. The entry removed is the one peeked in execute.
        removeResourceId();
        node.addResourceDiscoveryListener(this);
        node.lookupResource(id);
      }
    }
  }
}
