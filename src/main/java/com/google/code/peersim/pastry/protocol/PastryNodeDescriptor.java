/*
 * Describes a Pastry node by its PastryId plus an integer (x, y) position for the Euclidean
 * proximity metric. instanceFor copies the position from another measurable entity, while
 * forTesting draws it from a given Random. Equality and hashing use only the id, so two
 * descriptors with the same id but different positions are equal.
 */
package com.google.code.peersim.pastry.protocol;

import com.google.code.peersim.metrics.EuclideanMetric;
import com.google.code.peersim.metrics.ProximityMetricIfc;

import java.util.Random;

final class PastryNodeDescriptor implements EuclideanMetric.EuclideanMetricMeasurableIfc {

    private final PastryId pastryId;

    private final Random r;

    private final int x;

    private final int y;


    static final PastryNodeDescriptor instanceFor(PastryId id, ProximityMetricIfc.MeasurableEntityIfc otherCoordinates) {

        return new PastryNodeDescriptor(id, otherCoordinates, null);
    }

    static final PastryNodeDescriptor forTesting(PastryId id, Random r) {

        return new PastryNodeDescriptor(id, null, r);
    }

    private PastryNodeDescriptor(PastryId id, ProximityMetricIfc.MeasurableEntityIfc otherCoordinates, Random r) {

        this.pastryId = id;

        if (r != null) {
            
            this.r = r;
            // x is drawn before y, so a Random with a fixed seed always gives the same position.
            this.x = r.nextInt();
            this.y = r.nextInt();
        } else {
            
            this.r = null;
            // otherCoordinates must implement EuclideanMetricMeasurableIfc, or this cast throws; a
            // null value fails when getX is called.
            this.x = ((EuclideanMetric.EuclideanMetricMeasurableIfc) otherCoordinates).getX();
            this.y = ((EuclideanMetric.EuclideanMetricMeasurableIfc) otherCoordinates).getY();
        }
    }

    @Override
    public final boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof PastryNodeDescriptor)) {
            return false;
        }

        PastryNodeDescriptor otherPND = (PastryNodeDescriptor) other;
        
        // Coordinates are ignored, so a set of descriptors holds one entry per id.
        return this.pastryId.equals(otherPND.pastryId);
    }

    public final PastryId getPastryId() {
        return pastryId;
    }

    public final PastryNode getPastryNode() {
        // The descriptor does not hold the node; it is reached through the id each time.
        return pastryId.getNode();
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    @Override
    public final int hashCode() {
        return pastryId.hashCode();
    }

    @Override
    public final String toString() {

        return pastryId.toString() + " [" + x + "," + y + "]";
    }
}
