/*
 * Checks that a config lacking the mandatory key protocol.pastry.L makes the simulator exit with
 * status 1 and name that key on stderr. The test writes a copy of base.cfg without that line and
 * runs it in a child JVM on target/classes.
 */
package com.google.code.peersim.pastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class SimulatorStartTest {

  @Test
  public void aMissingMandatoryKeyStopsTheRunNamingTheKey() throws Exception {
    // The trailing space in the prefix drops only the L line itself, not other keys that begin
    // with "protocol.pastry.L".
    List<String> cfg = Files.readAllLines(Paths.get("src/test/resources/base.cfg")).stream()
        .filter(line -> !line.startsWith("protocol.pastry.L ")).collect(Collectors.toList());
    Files.write(Paths.get("target/missing-key.cfg"), cfg);
    // Run the way users run it.
    Process run = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", "target/classes", "peersim.Simulator", "target/missing-key.cfg").start();
    // Stderr is read to the end before waitFor, so a full pipe cannot block the child while the
    // test waits for it.
    String err = new String(run.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);

    // Runs in a separate process so the exit status itself can be checked.
    assertEquals(1, run.waitFor());
    assertTrue(err, err.contains("protocol.pastry.L"));
  }
}
