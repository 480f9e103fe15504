package com.google.code.peersim.pastry.protocol;

/**
 * A listener telling when a resource has been found in the Overlay.
 */
public interface PastryResourceDiscoveryLsnrIfc {

    /**
     * Carries the searched id next to the resource; PastryNode reports a local store hit with 0
     * hops.
     */
    public static class ResourceDiscoveredInfo extends PastryResourceAssignLsnrIfc.ResourceAssignedInfo {

        private final PastryId resourceId;


        public ResourceDiscoveredInfo(PastryResource<?> res, PastryId resId, int hops, PastryNode node) {

            super(res, hops, node);
            resourceId = resId;
        }

        public PastryId getResourceId() {
            return resourceId;
        }

        @Override
        public String toString() {
            // Prints only the resource id, not the node or the resource.
            return "RES_DISCOVERED resourceId: " + resourceId;
        }
    }

    /**
     * To be invoked when a resource has been found.
     */
    public void resourceDiscovered(ResourceDiscoveredInfo info);
}
