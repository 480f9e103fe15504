package com.google.code.peersim.pastry.protocol;

import java.util.UUID;

/**
 * Ships a resource towards the node whose id is closest to the resource id. Routing is
 * iterative: each node the message reaches acks the sender, with the next hop unless it keeps
 * the resource itself.
 *
 * @param <T> the type of the resource's payload
 */
class SendResource<T> extends PastryMessage {

    private final PastryResource<T> resource;


    /**
     * The key is the resource id.
     *
     * @param src the publishing node
     * @param dst the node asked
     * @param res the resource shipped
     */
    SendResource(PastryNode src, PastryNode dst, PastryResource<T> res) {

        super(MessageType.SEND_RESOURCE, res.getResourceId(), src, dst);
        this.resource = res;
    }

    /**
     * @return the ack of the node that keeps the resource, with no next hop
     */
    SendResourceAck ackFinalNode() {
        return ack(null);
    }

    /**
     * @return the ack of a node on the route, naming the next hop
     */
    SendResourceAck ackNonFinalNode(PastryId nextHop) {
        return ack(nextHop);
    }

    /**
     * @return a new message with the same src, resource and hops, sent to next
     */
    SendResource<T> forward(PastryNode next) {

        SendResource<T> frw = new SendResource<T>(getSrc(), next, resource);
        frw.setHops(getHops());

        return frw;
    }

    /**
     * @return the resource shipped
     */
    PastryResource<T> getResource() {
        return resource;
    }

    private SendResourceAck ack(PastryId nextHop) {

        SendResourceAck ack = new SendResourceAck(getKey(), getDst(), getSrc(), resource, nextHop, getId());
        ack.setHops(getHops());

        return ack;
    }

    /**
     * Acknowledges a {@link SendResource}, either naming the next hop or, with no next hop,
     * telling that the sending node keeps the resource.
     */
    public static class SendResourceAck extends PastryMessage {

        private final PastryResource<?> resource;

        private final PastryId nextHop;

        private final UUID correlationId;


        private SendResourceAck(PastryId key, PastryNode src, PastryNode dst, PastryResource<?> res,
                PastryId nextHop, UUID correlationId) {

            super(MessageType.SEND_RESOURCE_ACK, key, src, dst);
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
         * @return the node the resource must be sent to next, or null on the final node
         */
        public PastryId getNextHop() {
            return nextHop;
        }

        /**
         * @return the resource shipped
         */
        public PastryResource<?> getResource() {
            return resource;
        }
    }
}
