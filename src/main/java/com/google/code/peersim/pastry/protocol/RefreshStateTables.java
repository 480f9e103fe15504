/*
 * Asks another node for its state-tables; the message carries no key, so the base class stores
 * null.
 */
package com.google.code.peersim.pastry.protocol;

/**
 * Asks the receiving node to send back its state-tables.
 */
class RefreshStateTables extends PastryMessage {

    /**
     * @param src the asking node
     * @param dst the node asked
     */
    RefreshStateTables(PastryNode src, PastryNode dst) {
        super(MessageType.REFRESH_STATE_TABLES, null, src, dst);
    }
}
