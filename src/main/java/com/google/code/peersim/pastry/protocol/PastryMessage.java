/*
 * Holds the fields every Pastry message shares: kind, unique id, key, sender, receiver, creation
 * time and a hop counter. Everything except the hop count is final and fixed at construction. The
 * hop count is the only mutable state: subclasses copy it into replies and forwarded copies
 * through setHops, and increaseHops adds to it.
 */
package com.google.code.peersim.pastry.protocol;

import java.util.UUID;

import peersim.core.CommonState;

/**
 * Base of every message the Pastry protocol exchanges. Each message gets a new id drawn from
 * {@code CommonState.r}, so the same seed gives the same ids, and remembers the simulation time
 * it was made at.
 * <br>
 * Replies and acks go from the dst of the message they answer back to its src and carry its
 * hops; forwarded copies keep src, key and hops but get a new id and a new timestamp.
 */
abstract class PastryMessage {

    /**
     * The kinds of Pastry messages.
     */
    public enum MessageType {
        JOIN_REQ,
        JOIN_OK,
        STATE_TABLES,
        REFRESH_STATE_TABLES,
        SEND_RESOURCE,
        SEND_RESOURCE_ACK,
        LOOKUP_RESOURCE,
        LOOKUP_RESOURCE_ACK,
        ROUTING_TABLE_ENTRY_REQ,
        ROUTING_TABLE_ENTRY_RSP,
        LEAF_SET_ENTRY_REQ,
        LEAF_SET_ENTRY_RSP
    }

    private final MessageType type;

    private final UUID id;

    /**
     * The id the message is about, null for the kinds that have none.
     */
    private final PastryId key;

    private final PastryNode src;

    private final PastryNode dst;

    private final long timestamp;

    private int hops;


    PastryMessage(MessageType type, PastryId key, PastryNode src, PastryNode dst) {

        this.type = type;
        // Each message takes two longs from the shared generator, so creating a message changes
        // every later draw, such as new ids or coordinates.
        this.id = new UUID(CommonState.r.nextLong(), CommonState.r.nextLong());
        this.key = key;
        this.src = src;
        this.dst = dst;
        // Simulation time at construction; a forwarded copy takes the time it is made, not the
        // time of the message it copies.
        this.timestamp = CommonState.getTime();
        // Starts at zero; only increaseHops and setHops change it.
        this.hops = 0;
    }

    /**
     * @return the receiving node
     */
    public final PastryNode getDst() {
        return dst;
    }

    /**
     * @return the number of hops counted so far
     */
    public final int getHops() {
        return hops;
    }

    /**
     * @return this message's unique id
     */
    public final UUID getId() {
        return id;
    }

    /**
     * @return the id this message is about, or null
     */
    public final PastryId getKey() {
        return key;
    }

    /**
     * @return the sending node
     */
    public final PastryNode getSrc() {
        return src;
    }

    /**
     * @return the simulation time this message was made at
     */
    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * @return this message's kind
     */
    public final MessageType getType() {
        return type;
    }

    /**
     * Adds one hop.
     */
    public final void increaseHops() {
        hops++;
    }

    /**
     * @param hops the new number of hops
     */
    public final void setHops(int hops) {
        this.hops = hops;
    }

    /**
     * Nodes are printed by their PastryId only.
     */
    @Override
    public String toString() {

        // src and dst must be non-null, since their PastryId is read; a null key prints as null.
        return type + " [id: " + id
                + ", src: " + src.getPastryId()
                + ", dst: " + dst.getPastryId()
                + ", key: " + key
                + ", hops: " + hops + "]";
    }
}
