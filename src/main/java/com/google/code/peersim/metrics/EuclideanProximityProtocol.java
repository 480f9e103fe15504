/*
 * Gives each simulated node a fixed random point on a square grid of integer coordinates, read
 * through getX and getY. The constructor reads the side from the configuration and places the
 * prototype. PeerSim clones the prototype once per node, and clone draws a new point for each
 * copy. All draws use CommonState.r, so the layout repeats for the same seed.
 */
package com.google.code.peersim.metrics;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Protocol;

/**
 * PeerSim protocol that places its node at a random point of a square plane, so that the
 * {@link EuclideanMetric} can measure the proximity between nodes. Pastry names this protocol
 * with its {@code proximity} key.
 *
 */
public class EuclideanProximityProtocol implements Protocol, EuclideanMetric.EuclideanMetricMeasurableIfc {

  /* -------------------------------------------------------------------------------------------- */
  /* PARAMETERS */
  /* -------------------------------------------------------------------------------------------- */

  /* Mandatory */

  /**
   * The side of the square plane; coordinates are drawn from 0 (included) to side (excluded).
   */
  public static final String SIDE = "side";

  /* -------------------------------------------------------------------------------------------- */
  /* -------------------------------------------------------------------------------------------- */

  private final int side;

  /**
   * Horizontal coordinate, in [0, side); only place sets it.
   */
  private int x;

  private int y;

  /**
   * Reads the side of the plane and draws the coordinates of this instance.
   */
  public EuclideanProximityProtocol(String prefix) {
    side = Configuration.getInt(prefix + "." + SIDE);
    place();
  }

  /**
   * Each copy, that is each node, gets new random coordinates.
   */
  @Override
  public Object clone() {
    EuclideanProximityProtocol clone;
    try {
      clone = (EuclideanProximityProtocol) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException("Cloning failed.", e);
    }
    // Without this call, super.clone copies the prototype's x and y, and every node would sit on
    // the same point.
    clone.place();
    return clone;
  }

  @Override
  public int getX() {
    return x;
  }

  @Override
  public int getY() {
    return y;
  }

  @Override
  public String toString() {
    return "[" + x + "," + y + "]";
  }

  private void place() {
    // side must be positive, because nextInt throws IllegalArgumentException for a bound of zero
    // or less.
    x = CommonState.r.nextInt(side);
    y = CommonState.r.nextInt(side);
  }
}
