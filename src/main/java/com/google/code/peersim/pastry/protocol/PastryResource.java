/*
 * Wraps an application value together with a PastryId from PastryId.newId, set when the object is
 * built; equals and hashCode compare only that id, never the wrapped value.
 */
package com.google.code.peersim.pastry.protocol;

import peersim.config.Configuration;

public class PastryResource<T> {

    /**
     * Read once when the class loads, so the key must be in the configuration before the first
     * resource is created.
     */
    private static final int bitsPerDigit = Configuration.getInt("protocol.pastry.b");

    private final PastryId resourceId = PastryId.newId(bitsPerDigit, null);

    private final T resource;


    public PastryResource(T resource) {
        this.resource = resource;
    }

    public final PastryId getResourceId() {
        return this.resourceId;
    }

    public final T getResource() {
        return resource;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof PastryResource)) {
            return false;
        }

        return resourceId.equals(((PastryResource)obj).resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return "[" + resourceId + ", " + resource + "]";
    }
}
