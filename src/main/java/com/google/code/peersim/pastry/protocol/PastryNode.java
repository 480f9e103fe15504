package com.google.code.peersim.pastry.protocol;

import com.google.code.peersim.metrics.ProximityMetricIfc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Fallible;
import peersim.core.GeneralNode;
import peersim.util.FileNameGenerator;

/**
 * A specialized PeerSim {@code Node} implementation representing a peer in a Pastry Overlay.
 * <br>
 * Each instance of the same class has a unique node {@code PastryId}.
 * <br>
 * This class extends PeerSims {@code GeneralNode} class and adds support
 * for Pastry-specific operations such as joining the Overlay, finding and substaining resources.
 *
 */
public class PastryNode extends GeneralNode implements PastryProtocolListenerIfc {

    /**
     * The configuration parameter key naming the {@code PastryProtocol} to be used in the simulation.
     * The fully-qualified key is the node prefix followed by ".pastry".
     */
    public static final String PASTRY = "pastry";

    /**
     * The configuration parameter that specifies the log file.
     * The parameter key is 'log', the fully-qualified name (i.e. with the prefix) should be
     * provided in the implementation-specific section of the configuration.
     */
    public static final String LOG_FILE = "log";

    /**
     * If set to 'true' enables logging to a file.
     * The configuration parameter key is 'doLog', and the associated value
     * should appear in the implementation-specific section of the simulation configuration.
     */
    public static final String DO_LOG = "doLog";

    /**
     * Specifies the max number of allowed resource lookup phases.
     * The configuration parameter key is "maxLookupRetries".
     */
    public static final String MAX_LOOKUP_RETRIES = "maxLookupRetries";


    /**
     * The maximum number of lookup retries to find a resouce.
     */
    private int maxLookupRetries;

    /**
     * Stores the Pastry protocol identifier.
     */
    private final int pastryPID;

    /**
     * Specifies if logging for this instance is enabled.
     */
    private final boolean doLog;

    /**
     * Holds the local store of known resources.
     */
    private Map<PastryId, PastryResource> localStore;

    /**
     * Holds the listeners to Pastry join events.
     */
    private Set<PastryJoinLsnrIfc> joinLsnrs;

    /**
     * Holds the listeners to Pastry resource assign events from the app layer.
     */
    private Set<PastryResourceAssignLsnrIfc> resAssignLsnrs;

    /**
     * Holds the listeners to Pastry resource assign events due to resource receiving.
     */
    private Set<PastryResourceAssignLsnrIfc> resRcvdLsnrs;

    /**
     * Holds the listeners to resource assign events due to resource routing.
     */
    private Set<PastryResourceAssignLsnrIfc> resRoutedLsnrs;

    /**
     * Holds the listeners to Pastry resource lookup events.
     */
    private Set<PastryResourceDiscoveryLsnrIfc> resLookupLsnrs;

    /**
     * Holds the file name to be used as the output log.
     */
    private String fileName;

    /**
     * A log stream to write messages to.
     */
    private PrintStream stream;

    /**
     * A queue holding information about delayed lookup requests.
     */
    private Queue<DelayedLookup> delayedLookups = new LinkedList<DelayedLookup>();

    /**
     * A parameter specifiying the delay of a (retried) lookup request.
     *
     */
    private int delayedLookupTime;

    /**
     * Configuration parameter specifying the delay of a lookup request.
     */
    public static final String DELAYED_LOOKUP_TIME = "delayedLookupTime";

    /**
     * A counter for chunk requests that have not been sent due to timeout.
     */
    private int unsentChunkReqDueToTimeout;

    /**
     * Constructs a new {@code PastryNode} instance with the specified prefix.
     *
     * @param prefix the configuration prefix. Cannot be null.
     *
     * @throws FileNotFoundException if the
     * log file specified in the configuration cannot be opened.
     */
    public PastryNode(String prefix) throws FileNotFoundException {

        // GeneralNode creates the configured protocols here; they must exist before
        // getPastryProtocol() is called below.
        super(prefix);

        // Resolved first because every getPastryProtocol() call looks the protocol up by this id.
        pastryPID = Configuration.getPid(prefix + "." + PASTRY);

        // The node receives join, assign and discovery events from its own protocol; clone()
        // repeats this for each copy.
        getPastryProtocol().registerListener(this);

        doLog = Configuration.getBoolean(prefix + "." + DO_LOG);
        maxLookupRetries = Configuration.getInt(prefix + "." + MAX_LOOKUP_RETRIES);
        delayedLookupTime = Configuration.getInt(prefix + "." + DELAYED_LOOKUP_TIME);

        // The stream is opened only when logging is on; log() checks doLog first, so it never
        // writes to an unopened stream.
        if (doLog) {
            FileNameGenerator fnu = new FileNameGenerator(Configuration.getString(prefix + "." + LOG_FILE), ".log");
            fileName = fnu.nextCounterName();
            stream = new PrintStream(new FileOutputStream(fileName));
        }
    }

    /**
     * Adds a join listener to this {@code PastryNode}.
     * Subsequent calls with the same listener as an argument have no effect.
     *
     * @param lsnr the join listener to register. Cannot be null.
     */
    public void addJoinListener(PastryJoinLsnrIfc lsnr) {

        // Created on first registration; the HashSet keeps each listener once.
        if (joinLsnrs == null) {
            joinLsnrs = new HashSet<PastryJoinLsnrIfc>();
        }

        joinLsnrs.add(lsnr);
    }

    public void addResourceAssignListener(PastryResourceAssignLsnrIfc lsnr) {

        if (resAssignLsnrs == null) {
            resAssignLsnrs = new HashSet<PastryResourceAssignLsnrIfc>();
        }

        resAssignLsnrs.add(lsnr);
    }

    public void addResourceReceivedListener(PastryResourceAssignLsnrIfc lsnr) {

        if (resRcvdLsnrs == null) {
            resRcvdLsnrs = new HashSet<PastryResourceAssignLsnrIfc>();
        }

        resRcvdLsnrs.add(lsnr);
    }

    public void addResourceRoutedListener(PastryResourceAssignLsnrIfc lsnr) {

        if (resRoutedLsnrs == null) {
            resRoutedLsnrs = new HashSet<PastryResourceAssignLsnrIfc>();
        }

        resRoutedLsnrs.add(lsnr);
    }

    public void addResourceDiscoveryListener(PastryResourceDiscoveryLsnrIfc lsnr) {

        if (resLookupLsnrs == null) {
            resLookupLsnrs = new HashSet<PastryResourceDiscoveryLsnrIfc>();
        }

        resLookupLsnrs.add(lsnr);
    }

    public void checkTimeouts() {

        getPastryProtocol().checkTimeouts();

        long currentTime = CommonState.getTime();

        // Iterate over a snapshot: lookupResource() may append the same entry back to
        // delayedLookups while the loop runs.
        DelayedLookup[] pendings = delayedLookups.toArray(new DelayedLookup[delayedLookups.size()]);

        for (DelayedLookup pending : pendings) {

            if (pending.resubmitTime == currentTime) {

                delayedLookups.remove(pending);

                // Pre-increment: with maxLookupRetries = 3 an entry is resubmitted at retries 1
                // and 2 and dropped at 3. The entry is removed first, so a resubmission that fails
                // again queues it once more.
                if (++pending.retries < maxLookupRetries) {
                    //resubmit the search request.
                    lookupResource(pending);
                } else {
                    log("[NOT SENT] request " + pending + " not submitted due to max-retries reached");
                    // Counts lookups given up after their retries ran out; read through
                    // getUnsentChunkReqDueToTimeout().
                    ++unsentChunkReqDueToTimeout;
                }
            }
        }
    }

    /**
     * Clones this node, resetting its listeners, local store and delayed lookups.
     *
     * @return a clone instance of the current node.
     */
    @Override
    public Object clone() {

        PastryNode clone = null;

        // PeerSim builds network nodes by cloning a prototype, and GeneralNode.clone() also clones
        // the protocols; the fields below are reset so copies do not share state.
        clone = (PastryNode) super.clone();

        // Listener sets are not shared with the prototype; null means no listener, which the
        // notify methods check.
        clone.joinLsnrs = null;

        // A fresh store per copy; lookups and received resources read it directly.
        clone.localStore = new HashMap<PastryId, PastryResource>();

        clone.resAssignLsnrs = null;

        clone.resLookupLsnrs = null;

        clone.resRcvdLsnrs = null;

        clone.delayedLookups = new LinkedList<DelayedLookup>();

        // The cloned protocol must report to the clone, not to the node it was copied from.
        clone.getPastryProtocol().registerListener(clone);

        return clone;
    }

    /**
     * Checks for equality.
     *
     * @param obj the object to check for equality. Can be null.
     * @return 'true', if the {@code PastryId}'s of the target object and this node are equals.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PastryNode)) {
            return false;
        }

        PastryNode other  = (PastryNode) obj;

        // Identity is the PastryId held by the protocol, matching hashCode(); two nodes with the
        // same id are equal whatever their other state.
        return getPastryId().equals(other.getPastryId());
    }

    /**
     * Gets the {@code PastryId} assigned to this node.
     * @return this node's {@code PastryId}.
     */
    public PastryId getPastryId() {
        return getPastryProtocol().getPastryId();
    }

    public int getPastryPID() {
        return pastryPID;
    }

    /**
     * Gets the reference to the proximity protocol being used in the simulation.
     *
     * @return the reference to the proximity protocol being used in the simulation.
     */
    public <T extends ProximityMetricIfc.MeasurableEntityIfc> T getProximityProtocol() {
        return this.getPastryProtocol().getProximityProtocol(this);
    }

    /**
     * Gets the actual {@code PastryProtocol} implementation managed by this {@code PastryNode}.
     *
     * @return the actual {@code PastryProtocol} implementation managed by this {@code PastryNode}.
     */
    public PastryProtocol getPastryProtocol() {

        // Throws ClassCastException if the configured pid does not hold a PastryProtocol.
        return (PastryProtocol) getProtocol(pastryPID);
    }

    public PastryResource<?> getResource(PastryId resId) {
        return localStore.get(resId);
    }

    public int getUnsentChunkReqDueToTimeout() {
        return this.unsentChunkReqDueToTimeout;
    }

    @Override
    public int hashCode() {
        return getPastryId().hashCode();
    }

    /**
     * Initializes the Pastry protocol associated with this node.
     */
    public void initPastry() {

        getPastryProtocol().init(this);
    }

    public boolean isJoinable() {
        // A node that is not up is neither joinable nor joined, whatever the protocol state.
        return super.isUp() && getPastryProtocol().isJoinable();
    }

    public boolean isJoined() {
        return super.isUp() && getPastryProtocol().isJoined();
    }

    public boolean isSearching() {
        return getPastryProtocol().isSearching();
    }

    public boolean isSending() {
        return getPastryProtocol().isSending();
    }

    public void lookupResource(PastryId id) {
        // A new request starts with zero retries; each time it is queued it is due
        // delayedLookupTime later: queued at time 100 with delayedLookupTime 5, it is due at 105.
        lookupResource(new DelayedLookup(id));
    }

    private void lookupResource(DelayedLookup search) {

        PastryId id = search.id;

        // A hit in the local store is answered at once with 0 hops, without going through the
        // protocol.
        PastryResource<?> res = localStore.get(id);

        if (res == null) {

            if (!getPastryProtocol().lookupResource(id)) {

                //the lookup could not be started now, so queue it for a later retry
                search.resubmitTime = CommonState.getTime() + delayedLookupTime;
                delayedLookups.add(search);
            }

        } else {

            // Goes through resourceDiscovered, so a local hit is logged, stored again and
            // delivered to lookup listeners like a remote one.
            resourceDiscovered(new PastryResourceDiscoveryLsnrIfc.ResourceDiscoveredInfo(res, id, 0, this));
        }
    }

    public void publishResource(PastryResource res) {

        getPastryProtocol().publishResource(res);
    }

    /**
     * Removes the speficied join listener from this {@code PastryNode}.
     * Subsequent calls with the same listener, or an argument not registered as a listener
     * have no effect.
     *
     * @param lsnr the join listener to remove. Cannot be null.
     */
    public void removeJoinListener(PastryJoinLsnrIfc lsnr) {

        if (joinLsnrs != null) {
            joinLsnrs.remove(lsnr);
        }
    }

    public void removeResourceAssignListener(PastryResourceAssignLsnrIfc lsnr) {

        if (resAssignLsnrs != null) {
            resAssignLsnrs.remove(lsnr);
        }
    }

    public void removeResourceReceivedListener(PastryResourceAssignLsnrIfc lsnr) {

        if (resRcvdLsnrs != null) {
            resRcvdLsnrs.remove(lsnr);
        }
    }

    public void removeResourceRoutedListener(PastryResourceAssignLsnrIfc lsnr) {

        if (resRoutedLsnrs != null) {
            resRoutedLsnrs.remove(lsnr);
        }
    }

    public void removeResourceLookupListener(PastryResourceDiscoveryLsnrIfc lsnr) {

        if (resLookupLsnrs != null) {
            resLookupLsnrs.remove(lsnr);
        }
    }

    /**
     * Changes this node fail state to the specified one, logging the new state
     * ('DEAD', 'DOWN' or 'OK') before delegating to the parent implementation.
     *
     * @param failState the target fail state.
     *
     */
    @Override
    public void setFailState(int failState) {

        // Only the three named states are logged; the parent applies the new state in every case.
        if (failState == Fallible.DEAD) {
            log("node " + getPastryId() + " has been set as DEAD");
        }

        if (failState == Fallible.DOWN) {
            log("node " + getPastryId() + " has been set as DOWN");
        }

        if (failState == Fallible.OK) {
            log("node " + getPastryId() + " has been set as OK");
        }

        super.setFailState(failState);
    }

    public void setJoined() {

        getPastryProtocol().setJoined();
    }

    /**
     * Returns a string representation of this node.
     * @return A string representation of this node.
     */
    @Override
    public String toString() {

        return getPastryProtocol().getState() + " " + getPastryId().toString();
    }

    public String localStoreAsString() {

        // Null until the first resource is stored on a node that was not cloned; printed the same
        // as an empty map.
        if (this.localStore != null) {
            return localStore.toString();
        }

        return "[]";
    }

    /**
     * Appends a new entry to this node's log.
     * @param msg the message to log. Cannot be null.
     */
    protected void log(String msg) {

        if (doLog) {
            // Each line is prefixed with the simulation time, as in "120) node ... has joined".
            this.stream.append(CommonState.getTime() + ") " + msg + "\n");
        }
    }

    private void addResourceToLocalStore(PastryResource resource) {

        // Created on first use; an existing entry with the same resource id is replaced.
        if (localStore == null) {
            localStore = new HashMap<PastryId, PastryResource>();
        }

        localStore.put(resource.getResourceId(), resource);
    }

    private void notifyJoinListeners(PastryJoinLsnrIfc.JoinedInfo info) {

        // A null set means no listener was ever registered.
        if (joinLsnrs != null) {
            for (PastryJoinLsnrIfc lsnr : joinLsnrs) {
                lsnr.joined(info);
            }
        }
    }

    private void notifyResourceAssignListeners(PastryResourceAssignLsnrIfc.ResourceAssignedInfo info) {

        if (resAssignLsnrs != null) {
            for (PastryResourceAssignLsnrIfc lsnr : resAssignLsnrs) {
                lsnr.resourceAssigned(info);
            }
        }
    }

    private void notifyResourceLookupListeners(PastryResourceDiscoveryLsnrIfc.ResourceDiscoveredInfo info) {

        if (resLookupLsnrs != null) {
            for (PastryResourceDiscoveryLsnrIfc lsnr : resLookupLsnrs) {
                lsnr.resourceDiscovered(info);
            }
        }
    }

    private void notifyResourceReceivedListeners(PastryResourceAssignLsnrIfc.ResourceReceivedInfo info) {

        if (resRcvdLsnrs != null) {
            for (PastryResourceAssignLsnrIfc lsnr : resRcvdLsnrs) {
                lsnr.resourceReceived(info);
            }
        }
    }

    private void notifyRoutedResourceListeners(PastryResourceAssignLsnrIfc.ResourceRoutedInfo info) {

        if (resRoutedLsnrs != null) {
            for (PastryResourceAssignLsnrIfc lsnr : resRoutedLsnrs) {
                lsnr.resourceRouted(info);
            }
        }
    }

    public void joined(PastryJoinLsnrIfc.JoinedInfo info) {

        log("node " + getPastryId() + " has joined");

        notifyJoinListeners(info);
    }

    public void resourceAssigned(PastryResourceAssignLsnrIfc.ResourceAssignedInfo info) {

        notifyResourceAssignListeners(info);
    }

    public void resourceDiscovered(PastryResourceDiscoveryLsnrIfc.ResourceDiscoveredInfo info) {

        log("node " + getPastryId() + " has found resource " + info.getResourceId());

        // The discovered resource is kept, so later lookups for the same id are answered locally.
        addResourceToLocalStore(info.getResource());

        notifyResourceLookupListeners(info);
    }

    public void resourceReceived(PastryResourceAssignLsnrIfc.ResourceReceivedInfo info) {

        // Logs only the first time a resource id is stored; the resource is still put again and
        // listeners are notified on every receipt.
        if (!localStore.containsKey(info.getResource().getResourceId())) {
            log("node " + getPastryId() + " has stored resource " + info.getResource());
        }

        addResourceToLocalStore(info.getResource());

        notifyResourceReceivedListeners(info);
    }

    public void resourceRouted(PastryResourceAssignLsnrIfc.ResourceRoutedInfo info) {

        log("node " + getPastryId() + " has routed resource " + info.getResource());

        notifyRoutedResourceListeners(info);
    }

    /**
     * Inner class so the constructor can read the node's delayedLookupTime.
     */
    private class DelayedLookup {

        private PastryId id;
        private int retries;
        private long resubmitTime;

        @Override
        public String toString() {
            return this.id + " " + this.retries;
        }

        private DelayedLookup(PastryId id) {

            this.id = id;
            this.retries = 0;
            this.resubmitTime = CommonState.getTime() + PastryNode.this.delayedLookupTime;
        }
    }
}
