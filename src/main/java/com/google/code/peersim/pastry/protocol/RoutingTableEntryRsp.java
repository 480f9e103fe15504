/*
 * Carries a node's answer to a RoutingTableEntryReq. It holds the descriptor from the asked slot,
 * which may be null, and exposes the message key as the dead node's id so the asker can tell which
 * entry to replace.
 */
package com.google.code.peersim.pastry.protocol;

/**
 * Answers a {@link RoutingTableEntryReq} with the entry asked for. The key is the dead node's id.
 */
class RoutingTableEntryRsp extends PastryMessage {

    private final PastryNodeDescriptor entry;


    /**
     * @param deadNodeId the id of the dead entry to replace
     * @param src the answering node
     * @param dst the asking node
     * @param entry the entry found, or null for an empty slot
     */
    RoutingTableEntryRsp(PastryId deadNodeId, PastryNode src, PastryNode dst, PastryNodeDescriptor entry) {

        super(MessageType.ROUTING_TABLE_ENTRY_RSP, deadNodeId, src, dst);
        this.entry = entry;
    }

    /**
     * @return the id of the dead entry to replace
     */
    PastryId getDeadNodeId() {
        // The dead node's id is stored as the message key, so it is not kept in a separate field.
        return getKey();
    }

    /**
     * @return the entry found, or null for an empty slot
     */
    PastryNodeDescriptor getEntry() {
        return entry;
    }
}
