package com.google.code.peersim.pastry.protocol;

import java.util.UUID;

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
        return ack(res, null);
    }

    /**
     * @return the ack of a node on the route, naming the next hop
     */
    LookupResourceAck ackNonFinalNode(PastryId nextHop) {
        return ack(null, nextHop);
    }

    /**
     * @return a new message with the same src, key and hops, sent to next
     */
    LookupResource forward(PastryNode next) {

        LookupResource frw = new LookupResource(getKey(), getSrc(), next);
        frw.setHops(getHops());

        return frw;
    }

    private LookupResourceAck ack(PastryResource<?> res, PastryId nextHop) {

        LookupResourceAck ack = new LookupResourceAck(getKey(), getDst(), getSrc(), res, nextHop, getId());
        ack.setHops(getHops());

        return ack;
    }

    /**
     * Acknowledges a {@link LookupResource}, either naming the next hop or carrying the resource
     * found.
     */
    public static class LookupResourceAck extends PastryMessage {

        private final PastryResource<?> resource;

        private final PastryId nextHop;

        private final UUID correlationId;


        private LookupResourceAck(PastryId key, PastryNode src, PastryNode dst, PastryResource<?> res,
                PastryId nextHop, UUID correlationId) {

            super(MessageType.LOOKUP_RESOURCE_ACK, key, src, dst);
            this.resource = res;
            this.nextHop = nextHop;
            this.correlationId = correlationId;
        }

        /**
         * @return the id of the message this ack answers
         */
        public UUID getCorrelationId() {
            return correlationId;
        }

        /**
         * @return the node the lookup must be sent to next, or null on the final node
         */
        public PastryId getNextHop() {
            return nextHop;
        }

        /**
         * @return the resource found, or null on a node that is not the final one
         */
        public PastryResource<?> getResource() {
            return resource;
        }
    }
}
