/*
 * Publishes test resources into the overlay, one per execution from startTime on, until the
 * configured count has been published. Each resource goes to a randomly drawn joined node, with
 * this control registered to hear when the resource is assigned. An assigned resource leaves the
 * pending set, and its id goes into the shared AssignedResources queue for the resource finder.
 * Its hop count feeds running statistics, which are logged and printed to standard error one step
 * before the end, along with the resources still pending.
 */
package com.google.code.peersim.pastry.controls;

import com.google.code.peersim.pastry.protocol.PastryNode;
import com.google.code.peersim.pastry.protocol.PastryResource;
import com.google.code.peersim.pastry.protocol.PastryResourceAssignLsnrIfc;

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

public class PastryResourceAssigner implements Control, PastryResourceAssignLsnrIfc {

  /* -------------------------------------------------------------------------------------------- */
  /* PARAMETERS */
  /* -------------------------------------------------------------------------------------------- */

  /* Mandatory */

  public static final String RESOURCES = "resources";
  public static final String START_TIME = "startTime";

  /* Optional */

  public static final String LOG_FILE = "log";
  public static final String DO_LOG = "doLog";

  /* -------------------------------------------------------------------------------------------- */
  /* -------------------------------------------------------------------------------------------- */

  private static boolean enabled = true;

  /**
   * A static switch, on by default and shared by all instances. While it is off, execute publishes
   * nothing but still prints the final statistics.
   */
  public static void enable() {
    PastryResourceAssigner.enabled = true;
  }

  public static void disable() {
    PastryResourceAssigner.enabled = false;
  }

  private long startTime;

  private final int resources;

  /**
   * Counts resources handed to nodes, not confirmed ones, and stops publication once it reaches
   * the configured resources value.
   */
  private int publishedResources = 0;

  private int assignedResources = 0;

  private PrintStream stream;

  private String fileName;

  private IncrementalStats stats;

  private boolean doLog;

  private Set<PastryResource<?>> resourcesWaitingToBePublished = new HashSet<PastryResource<?>>();

  public PastryResourceAssigner(String prefix) throws FileNotFoundException {
    resources = Configuration.getInt(prefix + "." + RESOURCES);
    startTime = Configuration.getInt(prefix + "." + START_TIME);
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
    if (enabled && CommonState.getTime() >= startTime && publishedResources < resources) {
      publishResource();
    }
    if (CommonState.getTime() == CommonState.getEndTime() - 1) {
      printFinalStats();
    }
    return stop;
  }

  @Override
  public void resourceAssigned(ResourceAssignedInfo info) {
    if (doLog) {
      // The log number is assignedResources + 1 because the counter is bumped only afterwards, so
      // the first assignment is logged as 1).
      stream.println((assignedResources + 1) + ") " + info.getResource().getResourceId() + " " + info.getHops());
    }
    assignedResources++;
    stats.add(info.getHops());
    // Queuing the id here means the finder sees a resource only after its assignment has been
    // reported.
    AssignedResources.addAssignedResource(info.getResource());
    resourcesWaitingToBePublished.remove(info.getResource());
    printStats();
  }

  @Override
  public void resourceReceived(ResourceReceivedInfo info) {
    // do nothing
  }

  @Override
  public void resourceRouted(ResourceRoutedInfo info) {
    // do nothing
  }

  private void printFinalStats() {
    System.err.println(this.getClass().getName() + "\nAvg-hops: " + stats.getAverage() + "\nMax-hops: " + stats.getMax() + "\nMin-hops: "
        + stats.getMin() + "\nStddev-hops: " + stats.getStD() + "\nVar-hops: " + stats.getVar() + "\nAssigned resources: " + stats.getN()
        + "\nPublished resources: " + publishedResources + "\nPending resources: (" + resourcesWaitingToBePublished.size() + ") "
        + resourcesWaitingToBePublished + "\n");
  }

  private void printStats() {
    if (doLog) {
      stream.println("Avg-hops: " + stats.getAverage() + " Max-hops: " + stats.getMax() + " Min-hops: " + stats.getMin() + " Stddev-hops: "
          + stats.getStD() + " Var-hops: " + stats.getVar());
    }
  }

  private void publishResource() {
    PastryNode node = null;
    int sz;
    int dim = Network.size();
    int i = 0;
    // Draws up to dim random indices looking for a joined node. The same index can come up more
    // than once, so a joined node may be missed. The network must be non-empty for nextInt.
    do {
      sz = CommonState.r.nextInt(Network.size());
      node = (PastryNode) Network.get(sz);
      i++;
    } while (!node.isJoined() && i < dim);
    // If no joined node was found, nothing is published and publishedResources is unchanged, so
    // the attempt repeats on the next execution.
    if (node.isJoined()) {
      node.addResourceAssignListener(this);
      // The post-increment names the first resource Res. 0, the second Res. 1, and so on.
      PastryResource<String> res = AssignedResources.createResource("Res. " + publishedResources++);
      resourcesWaitingToBePublished.add(res);
      node.publishResource(res);
    }
  }

}
