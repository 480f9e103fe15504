/*
 * Carries a routing-table repair request: the key is the dead entry's id, and the row and column
 * say which slot the asked node should report. The asked node answers through reply, which builds
 * a RoutingTableEntryRsp addressed back to the asker.
 */
package com.google.code.peersim.pastry.protocol;

/**
 * Asks a node for its routing-table entry at a given row and column, to replace a dead entry of
 * the sender's routing-table. The key is the dead node's id.
 */
class RoutingTableEntryReq extends PastryMessage {

    /**
     * Row index into the routing table; getL returns it.
     */
    private final int row;

    /**
     * Digit of the slot's column, as the char that getD returns.
     */
    private final char d;


    /**
     * @param deadNodeId the id of the dead entry to replace
     * @param src the asking node
     * @param dst the node asked
     * @param row the row of the entry asked for
     * @param d the column of the entry asked for
     */
    RoutingTableEntryReq(PastryId deadNodeId, PastryNode src, PastryNode dst, int row, char d) {

        super(MessageType.ROUTING_TABLE_ENTRY_REQ, deadNodeId, src, dst);
        this.row = row;
        this.d = d;
    }

    /**
     * @return the column of the entry asked for
     */
    char getD() {
        return d;
    }

    /**
     * @return the row of the entry asked for
     */
    int getL() {
        return row;
    }

    /**
     * @param entry the entry found, or null for an empty slot
     * @return the response, back to the asking node
     */
    RoutingTableEntryRsp reply(PastryNodeDescriptor entry) {

        // Swapping getDst and getSrc sends the answer back to the asker, and reusing getKey lets
        // it match the answer to the dead entry.
        RoutingTableEntryRsp rsp = new RoutingTableEntryRsp(getKey(), getDst(), getSrc(), entry);
        // Copying the hop count makes the response continue the request's count rather than
        // restart from zero.
        rsp.setHops(getHops());

        return rsp;
    }
}
