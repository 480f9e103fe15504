/*
 * Builds the lookup message, its copies for later hops and the acks a node sends back. Each ack is
 * built from the lookup it answers, so it goes back to the lookup's src, keeps its key and hops,
 * and names it by correlation id. A null next hop marks the final node's ack, which carries the
 * resource instead.
 */
package com.google.code.peersim.pastry.protocol;

/**
 * Looks for the resource whose id is the key. Routing is iterative: each node the message
 * reaches acks the sender, either with the next hop or, on the final node, with the resource.
 */
class LookupResource extends PastryMessage {

    /**
     * @param key the id of the resource looked for
     * @param src the searching node
     * @param dst the node asked
     */
    LookupResource(PastryId key, PastryNode src, PastryNode dst) {
        super(MessageType.LOOKUP_RESOURCE, key, src, dst);
    }

    /**
     * @return the ack of the node that holds the resource, with no next hop
     */
    LookupResourceAck ackFinalNode(PastryResource<?> res) {
        return new LookupResourceAck(this, res, null);
    }

    /**
     * @return the ack of a node on the route, naming the next hop
     */
    LookupResourceAck ackNonFinalNode(PastryId nextHop) {
        return new LookupResourceAck(this, null, nextHop);
    }

    /**
     * @return a new message with the same src, key and hops, sent to next
     */
    LookupResource forward(PastryNode next) {

        // src stays the searching node, so later hops ack it directly; the copy has a new id, so
        // its acks correlate with the copy.
        LookupResource frw = new LookupResource(getKey(), getSrc(), next);
        frw.setHops(getHops());

        return frw;
    }

    /**
     * Acknowledges a {@link LookupResource}, either naming the next hop or carrying the resource
     * found.
     */
    public static class LookupResourceAck extends ResourceAck {

        private LookupResourceAck(LookupResource answered, PastryResource<?> res, PastryId nextHop) {
            super(MessageType.LOOKUP_RESOURCE_ACK, answered, res, nextHop);
        }
    }
}
