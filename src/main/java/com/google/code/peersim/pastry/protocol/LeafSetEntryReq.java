/*
 * Builds the request for another node's leaf-set and its response, used when a leaf of the asking
 * node has died. The dead id travels as the key in both directions. The response carries the asked
 * node's leaf-set, and getDeadNode tells the asker which leaf to replace.
 */
package com.google.code.peersim.pastry.protocol;

/**
 * Asks a node for its leaf-set, to replace a dead leaf of the sender's leaf-set. The key is the
 * dead node's id.
 */
class LeafSetEntryReq extends PastryMessage {

    /**
     * @param deadNode the id of the dead leaf to replace
     * @param src the asking node
     * @param dst the node asked
     */
    LeafSetEntryReq(PastryId deadNode, PastryNode src, PastryNode dst) {
        super(MessageType.LEAF_SET_ENTRY_REQ, deadNode, src, dst);
    }

    /**
     * @return the response carrying leafSet, back to the asking node
     */
    LeafSetEntryRsp reply(PastryLeafSet leafSet) {

        // Sender and receiver swap so the response returns to the asker; the key stays the dead
        // id.
        LeafSetEntryRsp rsp = new LeafSetEntryRsp(getKey(), getDst(), getSrc(), leafSet);
        rsp.setHops(getHops());

        return rsp;
    }

    /**
     * Answers a {@link LeafSetEntryReq} with the leaf-set of the node asked.
     */
    public static class LeafSetEntryRsp extends PastryMessage {

        private final PastryLeafSet leafSet;


        private LeafSetEntryRsp(PastryId deadNode, PastryNode src, PastryNode dst, PastryLeafSet leafSet) {

            super(MessageType.LEAF_SET_ENTRY_RSP, deadNode, src, dst);
            this.leafSet = leafSet;
        }

        /**
         * @return the id of the dead leaf to replace
         */
        public PastryId getDeadNode() {
            return getKey();
        }

        /**
         * @return the leaf-set of the node asked
         */
        public PastryLeafSet getLeafSet() {
            return leafSet;
        }
    }
}
