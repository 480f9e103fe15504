package com.google.code.peersim.pastry.protocol;

/**
 * Specifies the protocol state.
 * <br>
 * States have the following meaning:
 * <br><ul>
 * <li>Uninitialized: the node has not been initialized yet</li>
 * <li>Initialized: the node has been initialized, but it is not joined</li>
 * <li>Joining: the node is joining the Overlay</li>
 * <li>Joined: the node is already joined and serving as a Pastry node</li>
 * </ul>
 */
public enum PastryProtocolState {

    /**
     * Declared in lifecycle order, which ordinal() and compareTo() follow.
     */
    UNINITIALIZED,
    INITIALIZED,
    JOINING,
    JOINED
}
