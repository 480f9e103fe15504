/*
 * Dumps every node's state at the end of a run. One step before the end time, it writes each
 * node's protocol state tables and local store to a log file and tallies how many nodes are in
 * each protocol state. It then appends that tally and closes the file. When execute runs at the
 * end time itself, it prints the same tally to standard error.
 */
package com.google.code.peersim.pastry.controls;

import com.google.code.peersim.pastry.protocol.PastryNode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Network;
import peersim.util.FileNameGenerator;

public class PastryStateTablesObserver implements Control {

  /* -------------------------------------------------------------------------------------------- */
  /* PARAMETERS */
  /* -------------------------------------------------------------------------------------------- */

  /* Mandatory */

  public static final String LOG = "log";

  /* Optional */

  /* -------------------------------------------------------------------------------------------- */
  /* -------------------------------------------------------------------------------------------- */

  private PrintStream stream;

  private String fileName;

  /**
   * Unassigned int fields default to 0, so all four counters start at zero even though only joined
   * is set explicitly. They accumulate and are never reset.
   */
  private int uninitialized, initialized, joining, joined = 0;

  public PastryStateTablesObserver(String prefix) throws FileNotFoundException {
    // Unlike the other controls, this one requires the log file, and it opens the file in the
    // constructor before any execution.
    fileName = new FileNameGenerator(Configuration.getString(prefix + "." + LOG), ".log").nextCounterName();
    stream = new PrintStream(new FileOutputStream(fileName));
  }

  @Override
  public boolean execute() {
    boolean stop = false;
    if (CommonState.getTime() == CommonState.getEndTime() - 1) {
      observeStateTables();
    }
    // printFinalStats reads the counters filled at the previous step, so it shows zeros if the
    // dump step never ran.
    if (CommonState.getTime() == CommonState.getEndTime()) {
      printFinalStats();
    }
    return stop;
  }

  private void observeStateTables() {
    System.err.println("Dumping nodes' state down to " + fileName + ", please wait...");
    PastryNode node;
    int n = Network.size();
    stream.println("Network size is: " + n + "\n");
    for (int i = 0; i < n; i++) {
      node = (PastryNode) Network.get(i);
      stream.println("State-tables for node: " + node.toString() + "\n" + node.getPastryProtocol().toString() + "Local-store: "
          + node.localStoreAsString() + "\n\n");
      updateCounts(node);
    }
    String info = "Uninitialized: " + uninitialized + " Initialized: " + initialized + " Joining: " + joining + " Joined: " + joined;
    stream.println("\n" + info);
    // The dump is the stream's only use, so the file is closed once it is written.
    stream.close();
    System.err.println(info + "\n");
  }

  private void printFinalStats() {
    System.err.println(this.getClass().getName() + "\nUninitialized: " + uninitialized + "\nInitialized: " + initialized + "\nJoining: "
        + joining + "\nJoined: " + joined);
  }

  private void updateCounts(PastryNode node) {
    switch (node.getPastryProtocol().getState()) {
      case UNINITIALIZED:
        uninitialized++;
        break;
      case INITIALIZED:
        initialized++;
        break;
      case JOINING:
        joining++;
        break;
      case JOINED:
        joined++;
        break;
      // A state other than the four listed is not counted, so the four totals can add up to less
      // than the network size.
      default:
        break;
    }
  }

}
