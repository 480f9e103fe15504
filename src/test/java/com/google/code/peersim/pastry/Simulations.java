/*
 * Helpers for integration tests that drive the PeerSim simulator end to end. run concatenates the
 * base config with extra lines, writes the result to target, runs Simulator.main in this JVM and
 * captures stderr for assertions. control builds config lines for a control, Script lets a test
 * inject code through the shared static script field, nodes reads the live network, and printed
 * pulls numbers out of the captured output.
 */
package com.google.code.peersim.pastry;

import com.google.code.peersim.pastry.protocol.PastryNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import peersim.Simulator;
import peersim.core.Control;
import peersim.core.Network;

/**
 * Runs the simulator on src/test/resources/base.cfg plus a test's own lines, the way users run a
 * config. The code keeps static state, so a test class runs one simulation.
 */
public final class Simulations {

  /**
   * What the control named "script" does each time it runs.
   */
  public static Runnable script = () -> { };

  /**
   * A control that runs {@link #script}, so a test can act inside the simulation.
   */
  public static class Script implements Control {

    @Override
    public boolean execute() {
      // Runs in the simulator's own thread and step, so the script sees network state exactly as
      // the other controls leave it.
      script.run();
      // In PeerSim a control returning true stops the simulation, so false always lets the run go
      // on.
      return false;
    }
  }

  private Simulations() {
  }

  /**
   * Writes target/name.cfg from the base config and the given lines, runs it and returns what it
   * printed on stderr.
   */
  public static String run(String name, String... lines) throws IOException {
    // The base config comes first and the test's lines are appended after it, one per line, with a
    // trailing newline.
    String cfg = new String(Files.readAllBytes(Paths.get("src/test/resources/base.cfg")), StandardCharsets.UTF_8);
    Path file = Files.write(Paths.get("target", name + ".cfg"),
        (cfg + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush is on, so everything printed reaches the buffer before it is read below.
    System.setErr(new PrintStream(out, true, "UTF-8"));
    try {
      Simulator.main(new String[] {file.toString()});
    } finally {
      // Restored in finally so a failing run does not leave later tests writing into this buffer.
      System.setErr(err);
    }
    String printed = out.toString("UTF-8");
    // Echoing the captured text keeps the simulator output visible in the test log.
    err.print(printed);
    return printed;
  }

  /**
   * The lines that add the control {@code name} of the given class, run at every step, with the
   * given "key value" settings.
   */
  public static String control(String name, Class<?> type, String... settings) {
    // A step of 1 makes the control run at every cycle unless settings add their own keys, as
    // "step 3" does for the churners.
    StringBuilder lines = new StringBuilder("control." + name + " " + type.getName() + "\ncontrol." + name + ".step 1");
    for (String setting : settings) {
      lines.append("\ncontrol.").append(name).append('.').append(setting);
    }
    return lines.toString();
  }

  /**
   * The nodes of the network now.
   */
  public static List<PastryNode> nodes() {
    List<PastryNode> nodes = new ArrayList<PastryNode>();
    // Reads Network as it is at the call, so the result changes as controls add or remove nodes.
    for (int i = 0; i < Network.size(); i++) {
      nodes.add((PastryNode) Network.get(i));
    }
    return nodes;
  }

  /**
   * The number that the control of the given class printed after the label, as in
   * "Discovered resources: 10" or "added 3 nodes".
   */
  public static double printed(String output, Class<?> control, String label) {
    // The search starts at the first mention of the control's class name, so the same label
    // printed earlier by another control is skipped.
    int start = output.indexOf(label, output.indexOf(control.getName())) + label.length();
    // Takes the first space-separated token up to the end of the line: for "Max-hops: 4 (avg 2.5)"
    // after the label it yields 4.0.
    return Double.parseDouble(output.substring(start, output.indexOf('\n', start)).trim().split(" ")[0]);
  }
}
