/*
 * Joins the join, assign and discovery callbacks into one listener type.
 */
package com.google.code.peersim.pastry.protocol;

public interface PastryProtocolListenerIfc
    extends PastryJoinLsnrIfc, PastryResourceAssignLsnrIfc, PastryResourceDiscoveryLsnrIfc {
}
