/*
 * Callbacks for resources assigned by the app layer, received for storage, or routed through a
 * node. Each event carries the resource, a hop count and the node.
 */
package com.google.code.peersim.pastry.protocol;

public interface PastryResourceAssignLsnrIfc {

    public static class ResourceAssignedInfo extends PastryJoinLsnrIfc.JoinedInfo {

        private final PastryNode node;

        private final PastryResource<?> resource;


        public ResourceAssignedInfo(PastryResource<?> res, int hops, PastryNode node) {

            // node must be non-null, since its id is read here for the join event before any field
            // is set.
            super(hops, node.getPastryId());
            this.resource = res;
            this.node = node;
        }

        public PastryResource getResource() {
            return resource;
        }

        public PastryNode getNode() {
            return node;
        }

        @Override
        public String toString() {
            return "RES_ASSIGNED node: " + node + " resource: " + resource;
        }
    }

    /**
     * Adds no state; received and routed events differ from an assigned one only in class and
     * toString text.
     */
    public static class ResourceReceivedInfo extends ResourceAssignedInfo {

        public ResourceReceivedInfo(PastryResource<?> res, int hops, PastryNode node) {

            super(res, hops, node);
        }

        @Override
        public String toString() {

            return "RES_RECEIVED node: " + super.getNode() + " resource: " + super.getResource();
        }
    }
    
    public static class ResourceRoutedInfo extends ResourceAssignedInfo {

        public ResourceRoutedInfo(PastryResource<?> res, int hops, PastryNode node) {

            super(res, hops, node);
        }

        @Override
        public String toString() {

            return "RES_ROUTED node: " + super.getNode() + " resource: " + super.getResource();
        }
    }

    /**
     * PastryNode implements all three methods and passes each event on to its own listener set for
     * that kind.
     */
    public void resourceAssigned(PastryResourceAssignLsnrIfc.ResourceAssignedInfo info);

    public void resourceReceived(PastryResourceAssignLsnrIfc.ResourceReceivedInfo info);

    public void resourceRouted(PastryResourceAssignLsnrIfc.ResourceRoutedInfo info);

}
