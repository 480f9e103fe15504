package com.google.code.peersim.metrics;

/**
 * Generic metric that is used to measure the distance between two entities that share the same "proximity" space.
 * 
 */
public interface ProximityMetricIfc<T extends ProximityMetricIfc.MeasurableEntityIfc> {

  /**
   * Marker interface with no methods; it only bounds which types a metric may measure.
   */
  public interface MeasurableEntityIfc {
  }

  public double signedDistanceBetween(T o1, T o2);

  public double unsignedDistanceBetween(T o1, T o2);

}
