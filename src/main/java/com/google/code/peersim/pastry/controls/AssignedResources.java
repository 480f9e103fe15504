/*
 * Keeps one static FIFO queue of resource ids that every caller shares. The resource assigner
 * appends the id of each resource once its assignment is reported. The resource finder reads the
 * head of the queue and removes it once it starts a lookup.
 */
package com.google.code.peersim.pastry.controls;

import com.google.code.peersim.pastry.protocol.PastryId;
import com.google.code.peersim.pastry.protocol.PastryResource;

import java.util.LinkedList;
import java.util.Queue;

public class AssignedResources {

  private static final Queue<PastryId> assignedIds = new LinkedList<PastryId>();

  public static void addAssignedResource(PastryResource<?> res) {
    assignedIds.add(res.getResourceId());
  }

  @SuppressWarnings("unchecked")
  public static <T> PastryResource<T> createResource(T payload) {
    PastryResource<T> res = new PastryResource<T>(payload);
    return res;
  }

  /**
   * Returns null rather than throwing when the queue is empty, and remove behaves the same way.
   */
  public static PastryId peekAssignedId() {
    if (!assignedIds.isEmpty()) {
      return assignedIds.peek();
    } else {
      return null;
    }
  }

  public static PastryId remove() {
    if (!assignedIds.isEmpty()) {
      return assignedIds.remove();
    } else {
      return null;
    }
  }

  public static int size() {
    return assignedIds.size();
  }

  @Override
  public String toString() {
    return assignedIds.toString();
  }
}
