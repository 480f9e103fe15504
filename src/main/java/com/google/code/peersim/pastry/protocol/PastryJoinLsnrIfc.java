/*
 * Lets code be told when a node has joined. joined receives a JoinedInfo, an immutable pair of the
 * joined node's id and the number of hops its join took, which toString prints on one line.
 */
package com.google.code.peersim.pastry.protocol;

/**
 * A listener telling when a node has joined the Overlay.
 */
public interface PastryJoinLsnrIfc {

    /**
     * Tells which node has joined and how many hops its join took.
     */
    public static class JoinedInfo {

        private final int hops;

        private final PastryId nodeId;


        /**
         * @param hops the number of hops of the operation
         * @param nodeId the id of the node concerned
         */
        public JoinedInfo(int hops, PastryId nodeId) {

            this.hops = hops;
            this.nodeId = nodeId;
        }

        /**
         * @return the number of hops of the operation
         */
        public int getHops() {
            return hops;
        }

        /**
         * @return the id of the node concerned
         */
        public PastryId getNodeId() {
            return nodeId;
        }

        @Override
        public String toString() {
            // nodeId prints as its digit string, through PastryId.toString.
            return "JOINED node: " + nodeId + " hops: " + hops;
        }
    }

    /**
     * To be invoked when a node has joined.
     */
    public void joined(JoinedInfo info);
}
