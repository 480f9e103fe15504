/*
 * Builds the messages of a join: the request, its copies for later hops and the two kinds of
 * answer. A node that receives a JoinRequest answers the joining node (src). At an intermediate
 * hop it calls replyWithStateTables, naming the next hop; at the last hop it calls
 * replyWithJoinOk. forward makes the copy for that next hop. Both answers carry the request's id
 * as reconciliation id and keep its hop count.
 */
package com.google.code.peersim.pastry.protocol;

import java.util.UUID;

/**
 * Asks to join the Overlay on behalf of the node whose id is the key. Routing is iterative: each
 * node the request reaches answers the joining node with its state-tables, and with the next hop
 * unless it is the last one, in which case it answers {@link JoinOk}.
 */
class JoinRequest extends PastryMessage {

    /**
     * @param key the id of the joining node
     * @param src the joining node
     * @param dst the node asked
     */
    JoinRequest(PastryId key, PastryNode src, PastryNode dst) {
        super(MessageType.JOIN_REQ, key, src, dst);
    }

    /**
     * @return a new request with the same src, key and hops, sent to next
     */
    JoinRequest forward(PastryNode next) {

        // src stays the joining node, so every hop answers the joiner directly rather than the
        // previous hop; the copy gets a new message id.
        JoinRequest frw = new JoinRequest(getKey(), getSrc(), next);
        // Hops are copied, not increased, here.
        frw.setHops(getHops());

        return frw;
    }

    /**
     * @return the final answer, carrying the state-tables of the last node of the route
     */
    JoinOk replyWithJoinOk(PastryRoutingTable rt, PastryLeafSet ls, PastryNeighborhoodSet ns) {

        // getDst and getSrc swap, so the answering node becomes the sender and the joiner the
        // receiver; getId ties this answer to the request.
        JoinOk rsp = new JoinOk(getKey(), getDst(), getSrc(), rt, ls, ns, getId());
        rsp.setHops(getHops());

        return rsp;
    }

    /**
     * @return an intermediate answer, carrying the state-tables of this hop and the next hop
     */
    StateTables replyWithStateTables(PastryRoutingTable rt, PastryLeafSet ls,
            PastryNeighborhoodSet ns, PastryId nextHop) {

        StateTables rsp = new StateTables(MessageType.STATE_TABLES, getKey(), getDst(), getSrc(),
                rt, ls, ns, nextHop, getId());
        rsp.setHops(getHops());

        return rsp;
    }

    /**
     * Carries a node's state-tables: as an answer to a join request, as an answer to a refresh
     * request, or as the final state a joined node sends to every node it knows.
     */
    public static class StateTables extends PastryMessage {

        private final PastryRoutingTable routingTable;

        private final PastryLeafSet leafSet;

        private final PastryNeighborhoodSet neighborhoodSet;

        /**
         * Set only on answers made by replyWithStateTables; null on JoinOk and on messages made
         * through the public constructor.
         */
        private final PastryId nextHop;

        /**
         * The id of the JoinRequest answered, which lets the receiver match an answer to its
         * request; null when the message answers no join.
         */
        private final UUID reconciliationId;


        /**
         * Makes a message that answers no join request, so it has neither next hop nor
         * reconciliation id.
         *
         * @param key the id of the joining node, or null
         * @param src the sending node
         * @param dst the receiving node
         */
        public StateTables(PastryId key, PastryNode src, PastryNode dst, PastryRoutingTable rt,
                PastryLeafSet ls, PastryNeighborhoodSet ns) {
            this(MessageType.STATE_TABLES, key, src, dst, rt, ls, ns, null, null);
        }

        private StateTables(MessageType type, PastryId key, PastryNode src, PastryNode dst,
                PastryRoutingTable rt, PastryLeafSet ls, PastryNeighborhoodSet ns,
                PastryId nextHop, UUID reconciliationId) {

            super(type, key, src, dst);
            this.routingTable = rt;
            this.leafSet = ls;
            this.neighborhoodSet = ns;
            this.nextHop = nextHop;
            this.reconciliationId = reconciliationId;
        }

        /**
         * @return the sender's leaf-set
         */
        public PastryLeafSet getLeafSet() {
            return leafSet;
        }

        /**
         * @return the sender's neighborhood-set
         */
        public PastryNeighborhoodSet getNeighborhoodSet() {
            return neighborhoodSet;
        }

        /**
         * @return the node the joining node must send its request to next, or null
         */
        public PastryId getNextHop() {
            return nextHop;
        }

        /**
         * @return the id of the join request this message answers, or null
         */
        public UUID getReconciliationId() {
            return reconciliationId;
        }

        /**
         * @return the sender's routing-table
         */
        public PastryRoutingTable getRoutingTable() {
            return routingTable;
        }
    }

    /**
     * The final answer to a join request, from the node whose id is closest to the key.
     */
    public static class JoinOk extends StateTables {

        private JoinOk(PastryId key, PastryNode src, PastryNode dst, PastryRoutingTable rt,
                PastryLeafSet ls, PastryNeighborhoodSet ns, UUID reconciliationId) {
            // The JOIN_OK type tells the final answer apart from an intermediate STATE_TABLES
            // answer with the same fields; nextHop is always null here because the route ends.
            super(MessageType.JOIN_OK, key, src, dst, rt, ls, ns, null, reconciliationId);
        }
    }
}
