/*
 * Moves a resource hop by hop towards the node that should keep it. A node that receives the
 * message either keeps the resource and sends ackFinalNode, or sends ackNonFinalNode naming the
 * next hop. forward builds the copy for that next hop, keeping the original source and hop count.
 * SendResourceAck carries the resource back with the answer.
 */
package com.google.code.peersim.pastry.protocol;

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

        // Using the resource id as the message key makes routing aim at the node numerically
        // closest to that id.
        super(MessageType.SEND_RESOURCE, res.getResourceId(), src, dst);
        this.resource = res;
    }

    /**
     * @return the ack of the node that keeps the resource, with no next hop
     */
    SendResourceAck ackFinalNode() {
        // A null next hop is what marks the ack as coming from the final node.
        return new SendResourceAck(this, null);
    }

    /**
     * @return the ack of a node on the route, naming the next hop
     */
    SendResourceAck ackNonFinalNode(PastryId nextHop) {
        return new SendResourceAck(this, nextHop);
    }

    /**
     * @return a new message with the same src, resource and hops, sent to next
     */
    SendResource<T> forward(PastryNode next) {

        // The original publisher stays the source, so every hop acks the publishing node and not
        // the previous hop.
        SendResource<T> frw = new SendResource<T>(getSrc(), next, resource);
        // Hops are copied rather than reset, so the total route length accumulates along the chain
        // of forwards.
        frw.setHops(getHops());

        return frw;
    }

    /**
     * @return the resource shipped
     */
    PastryResource<T> getResource() {
        return resource;
    }

    /**
     * Acknowledges a {@link SendResource}, either naming the next hop or, with no next hop,
     * telling that the sending node keeps the resource.
     */
    public static class SendResourceAck extends ResourceAck {

        private SendResourceAck(SendResource<?> answered, PastryId nextHop) {
            // The ack repeats the answered message and its resource, so the publisher can match
            // the ack to what it sent.
            super(MessageType.SEND_RESOURCE_ACK, answered, answered.getResource(), nextHop);
        }
    }
}
