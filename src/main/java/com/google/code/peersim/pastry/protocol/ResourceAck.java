/*
 * Builds an ack from the message it answers. The ack runs from that message's dst back to its src,
 * keeps its key and hops, and records its id as correlation id. A null next hop marks the final
 * node, and only then does the ack carry a resource.
 */
package com.google.code.peersim.pastry.protocol;

import java.util.UUID;

/**
 * Acknowledges a message routed towards a resource id, either naming the next hop or, with no
 * next hop, telling that the sending node is the final one.
 */
abstract class ResourceAck extends PastryMessage {

    private final PastryResource<?> resource;

    private final PastryId nextHop;

    private final UUID correlationId;


    ResourceAck(MessageType type, PastryMessage answered, PastryResource<?> res, PastryId nextHop) {

        super(type, answered.getKey(), answered.getDst(), answered.getSrc());
        this.resource = res;
        this.nextHop = nextHop;
        this.correlationId = answered.getId();
        // Copying the hops lets the count survive the round trip back to the sender.
        setHops(answered.getHops());
    }

    /**
     * @return the id of the message this ack answers
     */
    public UUID getCorrelationId() {
        return correlationId;
    }

    /**
     * @return the node the message must be sent to next, or null on the final node
     */
    public PastryId getNextHop() {
        return nextHop;
    }

    /**
     * @return the resource shipped or found, or null
     */
    public PastryResource<?> getResource() {
        return resource;
    }
}
