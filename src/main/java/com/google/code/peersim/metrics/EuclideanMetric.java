/*
 * Computes the straight-line distance between two points with integer x and y coordinates, for
 * entities that expose getX and getY. The unsigned form takes the absolute value of the signed
 * form.
 */
package com.google.code.peersim.metrics;

/**
 * Simple Euclidean metric that can be used to measure distance between two point in a 2D plane.
 * 
 */
public class EuclideanMetric implements ProximityMetricIfc<EuclideanMetric.EuclideanMetricMeasurableIfc> {

  private static final String MNEMONIC_NAME = "Euclidean metric";

  public EuclideanMetric(@SuppressWarnings("unused") String prefix) {
  }

  public EuclideanMetric() {
  }

  @Override
  public double unsignedDistanceBetween(EuclideanMetricMeasurableIfc o1, EuclideanMetricMeasurableIfc o2) {
    return Math.abs(signedDistanceBetween(o1, o2));
  }

  @Override
  public double signedDistanceBetween(EuclideanMetricMeasurableIfc o1, EuclideanMetricMeasurableIfc o2) {
    // Squares the x and y differences, adds them and takes the root, so the result is never
    // negative: (0,0) and (3,4) give sqrt(9 + 16) = 5.
    return Math.sqrt(Math.pow(o1.getX() - o2.getX(), 2) + Math.pow(o1.getY() - o2.getY(), 2));
  }

  @Override
  public String toString() {
    return MNEMONIC_NAME;
  }

  public interface EuclideanMetricMeasurableIfc extends ProximityMetricIfc.MeasurableEntityIfc {

    public int getX();

    public int getY();

  }

}
