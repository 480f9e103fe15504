package com.google.code.peersim.pastry.protocol;

import com.google.code.peersim.metrics.ProximityMetricIfc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import peersim.config.Configuration;
import peersim.config.FastConfig;
import peersim.core.CommonState;
import peersim.core.Network;
import peersim.core.Node;
import peersim.core.Protocol;
import peersim.edsim.EDProtocol;
import peersim.transport.Transport;
import peersim.util.FileNameGenerator;

/**
 * PeerSim implementation of the Pastry protocol. Its communication delay
 * pertains to the {@link peersim.transport.Transport} layer, thus this can be
 * varied through the configuration files.
 */
public final class PastryProtocol implements EDProtocol {

	/**
	 * Prefix assigned by the simulator to this protocol's config file
	 */
	private String prefix;

	/**
	 * Used as separator within the configuration files
	 */
	private static final String SEPARATOR = ".";

	private int b;

	/**
	 * Configuration key for <code>b</code>: identifiers are represented in
	 * base 2^b
	 */
	public static final String CONF_B = "b";

	private int l;

	/**
	 * The leaf-set relationship size, in Pastry literature usually referred
	 * to as <code>L</code>
	 */
	public static final String CONF_L = "L";

	private int m;

	/**
	 * The neighborhood-set sizes, in Pastry literature usually referred to as
	 * <code>M</code>
	 */
	public static final String CONF_M = "M";

	private int timeOut;

	/**
	 * Time out, in simulation time, for the reconciliation of asynchronous
	 * Pastry-messages:
	 * <ul>
	 * 		<li><code>JoinRequest</code></li>
	 * 		<li><code>LookupResource</code></li>
	 * 		<li><code>SendResource</code></li>
	 * </ul>
	 */
	public static final String CONF_TIME_OUT = "timeOut";

	private int proximityID;

	/**
	 * The protocol used to derive distances between nodes.
	 * <p>
	 * <em>NB:</em> the associated protocol MUST implement the
	 * {@link ProximityMetricIfc.MeasurableEntityIfc}
	 */
	public static final String CONF_PROXIMITY = "proximity";

	/**
	 * Static, so shared by all instances; set by the first init.
	 */
	private static ProximityMetricIfc metric;

	/**
	 * Metric that defines the base proximity distance between Pastry-nodes
	 */
	public static final String CONF_METRIC = "metric";

	private boolean doLog;

	/**
	 * Whether this protocol instance logs its activity to file
	 */
	public static final String CONF_DO_LOG = "doLog";

	/**
	 * The node identifier associated with this Pastry protocol.
	 */
	private PastryId nodeId;

	/**
	 * The routing-table, which contains the most efficient shortcut known for
	 * each possible combination of prefixes
	 */
	private PastryRoutingTable routingTable;

	/**
	 * The leaf-set, which contains the closest nodes to this node in the
	 * identifier space
	 */
	private PastryLeafSet leafSet;

	/**
	 * The neighborhood-set, which defines the set of the closest nodes to this
	 * node from a <em>proximity</em> perspective
	 */
	private PastryNeighborhoodSet neighborhoodSet;

	/**
	 * Descriptor of this node: its Pastry identifier and proximity protocol
	 */
	private PastryNodeDescriptor owner;

	/**
	 * This defines the state of the Pastry <b>protocol</b>
	 */
	private PastryProtocolState state = PastryProtocolState.UNINITIALIZED;

	/**
	 * List of observers of this process
	 */
	private List<PastryProtocolListenerIfc> listeners = new LinkedList<PastryProtocolListenerIfc>();

	/**
	 * Not reset by clone, so the prototype and all clones write through this one stream.
	 */
	private PrintStream stream;

	/**
	 * Elaboration activities that relate to pending replacements to dead-nodes
	 * within the routing table
	 */
	private HashMap<PastryId, RoutingTableDeadNodeReplacementActivity> pendingRoutingTableDeadNodesElaborations;

	/**
	 * Leaf-set replacements in progress, keyed by the dead node's id.
	 */
	private HashMap<PastryId, LeafSetDeadNodeReplacementActivity> pendingLeafSetDeadNodesElaborations;

	/**
	 * Sent <code>JoinRequest</code>s, by message id, waiting to be reconciled
	 * with asynchronous replies
	 */
	private HashMap<UUID, JoinRequest> joinReqsWaitingForAcks;

	/**
	 * Sent <code>SendResource</code>s, by message id, waiting to be reconciled
	 * with asynchronous acks
	 */
	private HashMap<UUID, SendResource<?>> sendResWaitingForAcks;

	/**
	 * Sent <code>LookupResource</code>s, by message id, waiting to be reconciled
	 * with asynchronous acks
	 */
	private HashMap<UUID, LookupResource> lookupResWaitingForAcks;

	/**
	 * Number of pending publish operations
	 */
	private int sending;

	/**
	 * Number of pending lookup operations
	 */
	private int searching;

	/**
	 * The maximum number of {@link LookupResource} hops allowed for restarting
	 * a timed-out lookup; beyond this limit the lookup is aborted.
	 */
	public static final String MAX_HOPS_FOR_LOOKUPS = "maxHopsForLookups";

	private int maxHopsForLookups;

	public PastryProtocol(String prefix) throws FileNotFoundException {
		this.prefix = prefix;
		// These keys are read without defaults, so a missing one makes PeerSim's Configuration
		// throw. The log-name key is read only when doLog is true.
		this.b = Configuration.getInt(prefix + SEPARATOR + CONF_B);
		this.l = Configuration.getInt(prefix + SEPARATOR + CONF_L);
		this.m = Configuration.getInt(prefix + SEPARATOR + CONF_M);
		this.maxHopsForLookups = Configuration.getInt(prefix + SEPARATOR
				+ MAX_HOPS_FOR_LOOKUPS);
		this.timeOut = Configuration.getInt(prefix + SEPARATOR + CONF_TIME_OUT);
		this.proximityID = Configuration.getPid(prefix + SEPARATOR
				+ CONF_PROXIMITY);
		this.doLog = Configuration.getBoolean(prefix + SEPARATOR + CONF_DO_LOG);
		if (doLog) {
			// FileNameGenerator yields a new counter-suffixed name on each call.
			stream = new PrintStream(new FileOutputStream(new FileNameGenerator(
					Configuration.getString(prefix + ".log"), ".log").nextCounterName()));
		}
	}

	@Override
	public final Object clone() {
		PastryProtocol clone;
		try {
			// PeerSim builds each node's protocol by cloning a prototype. Per-node state is
			// cleared here and rebuilt in init(). Configuration values and stream are shared with
			// the prototype, so every clone logs to the same file.
			clone = (PastryProtocol) super.clone();
			// fields that have to be reset
			clone.joinReqsWaitingForAcks = null;
			// Each clone starts with an empty listener list of its own.
			clone.listeners = new LinkedList<PastryProtocolListenerIfc>();
			clone.leafSet = null;
			clone.lookupResWaitingForAcks = null;
			clone.neighborhoodSet = null;
			clone.pendingLeafSetDeadNodesElaborations = null;
			clone.pendingRoutingTableDeadNodesElaborations = null;
			clone.routingTable = null;
			clone.searching = 0;
			clone.owner = null;
			clone.nodeId = null;
			clone.sendResWaitingForAcks = null;
			clone.sending = 0;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(
					"Cloning failed. " + "See nested exceptions, please.", e);
		}
		return clone;
	}

	/**
	 * @return the b
	 */
	public final int getB() {
		return b;
	}

	/**
	 * @return the l
	 */
	public final int getL() {
		return l;
	}

	/**
	 * @return the m
	 */
	public final int getM() {
		return m;
	}

	public <T extends PastryNode> Set<T> getNeighbors(int outDeg) {
		Set<T> res = new HashSet<T>();
		List<PastryNode> neighborhood = neighborhoodSet.getAllNeighbors();
		int size = neighborhood.size();
		// outDeg is capped at the neighbourhood size, so an empty neighbourhood yields an empty
		// result.
		if (size < outDeg) {
			outDeg = size;
		}
		// Draws from the whole neighbourhood until outDeg distinct nodes are picked. For example,
		// 5 neighbours with outDeg 3 give 3 of the 5, each equally likely.
		while (res.size() < outDeg) {
			int pos = CommonState.r.nextInt(size);
			@SuppressWarnings("unchecked")
			T node = (T) neighborhood.get(pos);
			res.add(node);
		}
		return res;
	}

	public PastryProtocolState getState() {
		return state;
	}

	/**
	 * @return the timeOut
	 */
	public int getTimeOut() {
		return timeOut;
	}

	public final void init(Node node) {
		nodeId = PastryId.newId(b, (PastryNode) node);
		// owner must exist before the neighbourhood set, which is built around it.
		owner = PastryNodeDescriptor
				.instanceFor(nodeId, getProximityProtocol(node));
		// metric is static: the first init creates it from the configuration, and every later
		// instance reuses it.
		if (metric == null) {
			metric = (ProximityMetricIfc) Configuration.getInstance(prefix + SEPARATOR
					+ CONF_METRIC);
		}
		routingTable = new PastryRoutingTable(nodeId);
		leafSet = new PastryLeafSet(l, nodeId);
		neighborhoodSet = PastryNeighborhoodSet.newInstance(m, owner, metric);
		this.pendingRoutingTableDeadNodesElaborations = new HashMap<PastryId, RoutingTableDeadNodeReplacementActivity>();
		this.pendingLeafSetDeadNodesElaborations = new HashMap<PastryId, LeafSetDeadNodeReplacementActivity>();
		this.joinReqsWaitingForAcks = new HashMap<UUID, JoinRequest>();
		this.sendResWaitingForAcks = new HashMap<UUID, SendResource<?>>();
		this.lookupResWaitingForAcks = new HashMap<UUID, LookupResource>();

		sending = 0;
		searching = 0;
		state = PastryProtocolState.INITIALIZED;
	}

	public boolean lookupResource(PastryId id) {
		if (!isJoined()) {
			throw new IllegalStateException("Node "
					+ owner.getPastryId()
					+ " is in state "
					+ getState()
					+ ", thus cannot issue Pastry lookups");
		}
		return lookupResource(id, 0);
	}

	public final void processEvent(Node thisNode, int pid, Object event) {
		if (!(event instanceof PastryMessage)) {
			throw new RuntimeException(
					"The Pastry-protocol is only capable of handling events of type "
							+ PastryMessage.class.toString()
							+ ", while an event of type "
							+ event.getClass().getName()
							+ " has been received. Aborting simulation.");
		}

		PastryMessage msg = (PastryMessage) event;

		switch (msg.getType()) {
		case JOIN_REQ:
			handleJoinRequest((JoinRequest) msg);
			break;
		case REFRESH_STATE_TABLES :
			handleRefreshStateTables((RefreshStateTables) msg);
			break;
		case STATE_TABLES:
			handleStateTables((JoinRequest.StateTables) msg);
			break;
		case JOIN_OK:
			handleJoinOk((JoinRequest.JoinOk) msg);
			break;
		case SEND_RESOURCE:
			handleSendResource((SendResource<?>) msg);
			break;
		case SEND_RESOURCE_ACK:
			handleSendResourceAck((SendResource.SendResourceAck) msg);
			break;
		case LOOKUP_RESOURCE:
			handleLookupResource((LookupResource) msg);
			break;
		case LOOKUP_RESOURCE_ACK:
			handleLookupResourceAck((LookupResource.LookupResourceAck) msg);
			break;
		case ROUTING_TABLE_ENTRY_REQ:
			handleRoutingTableEntryRequest((RoutingTableEntryReq) msg);
			break;
		case ROUTING_TABLE_ENTRY_RSP:
			handleRoutingTableEntryResponse((RoutingTableEntryRsp) msg);
			break;
		case LEAF_SET_ENTRY_REQ:
			handleLeafSetEntryRequest((LeafSetEntryReq) msg);
			break;
		case LEAF_SET_ENTRY_RSP:
			handleLeafSetEntryResponse((LeafSetEntryReq.LeafSetEntryRsp) msg);
			break;
		// Message types not listed here are ignored.
		default:
			break;
		}
	}

	public void registerListener(PastryProtocolListenerIfc lsnr) {
		if (listeners == null) {
			listeners = new LinkedList<PastryProtocolListenerIfc>();
		}
		listeners.add(lsnr);
	}

	/**
	 * Asynchronously join to the Pastry overlay by starting a new Join operation
	 *
	 * @param thisNode
	 *            The node that joins
	 * @param hopsToAdd
	 *            The number of hops to add to the join operation as initial
	 *            value
	 */
	public void startJoining(PastryNode thisNode, int hopsToAdd) {
		// JOINING is admitted so that timed-out joins can be restarted.
		if (!PastryProtocolState.INITIALIZED.equals(state)
				&& !PastryProtocolState.JOINING.equals(state)) {
			throw new IllegalStateException(
					"A node in state "
							+ state
							+ " cannot issue a Pastry join-request. Admitted"
							+ " states are either " + PastryProtocolState.INITIALIZED
							+ " or " + PastryProtocolState.JOINING);
		}
	
		PastryNode neighbor = searchForClosestTo(thisNode);
		// With no other joined node, nothing is sent and the state stays as it was.
		if (neighbor != null) {
			JoinRequest joinReq = new JoinRequest(nodeId, thisNode, neighbor);
			// sendOverTransport adds one more hop, so hopsToAdd 0 goes out as 1.
			joinReq.setHops(hopsToAdd);
			logToFile("[SND] " + joinReq);
			sendOverTransport(joinReq);
			joinReqsWaitingForAcks.put(joinReq.getId(), joinReq);
			state = PastryProtocolState.JOINING;
		}
	}

	@Override
	public final String toString() {
		return "PROPERTIES [b: "
				+ b
				+ ", L: "
				+ l
				+ ", M: "
				+ m
				+ "]\n"
				+ "Routing-table: "
				+ routingTable
				+ "Leaf-set: "
				+ leafSet
				+ "Neighborhood-set: "
				+ neighborhoodSet;
	}

	public void unregisterListener(PastryProtocolListenerIfc lsnr) {
		listeners.remove(lsnr);
	}

	/**
	 * Detects any time-out occurred on pending join, send and lookup
	 * operations. Expired operations are re-tried, or aborted when a lookup
	 * has exceeded the allowed number of hops.
	 */
	void checkTimeouts() {
		long currentTime = CommonState.getTime();
		checkJoinsTimeouts(currentTime);
		checkSendResourcesTimeouts(currentTime);
		checkLookupResourcesTimeouts(currentTime);
	}

	int getPID(PastryNode pnode) {
		return pnode.getPastryPID();
	}

	/**
	 * Get the node identifier associated with this Pastry protocol.
	 *
	 * @return the node identifier
	 * @throws IllegalStateException if the protocol has not been initialized yet
	 */
	public PastryId getPastryId() {
		if (nodeId == null) {
			throw new IllegalStateException(
					"Pastry protocol " + this + " not initialized yet.");
		}
		return nodeId;
	}

	/**
	 * Return the proximity protocol associated with this node. The returned
	 * protocol is used by this node to estimate its distance from other nodes
	 *
	 * @param node
	 *            The host that owns this PASTRY protocol
	 *
	 * @return
	 */
	@SuppressWarnings("unchecked")
	<T extends ProximityMetricIfc.MeasurableEntityIfc> T getProximityProtocol(
			Node node) {
		Protocol p = node.getProtocol(proximityID);
		// Fails fast when the proximity pid points to a protocol that does not implement
		// MeasurableEntityIfc.
		if (!ProximityMetricIfc.MeasurableEntityIfc.class.isAssignableFrom(p.getClass())) {
			throw new RuntimeException("Expecting a protocol of type "
					+ ProximityMetricIfc.MeasurableEntityIfc.class
					+ "while one of type " + p.getClass()
					+ " has been found. " + "Aborting simulation.");
		}
		return (T) p;
	}

	/**
	 * Return whether this node is able to join (or re-join) to a Pastry
	 * overlay.
	 *
	 * @return
	 */
	boolean isJoinable() {
		// JOINING does not count as joinable, although startJoining accepts it.
		return (PastryProtocolState.INITIALIZED.equals(getState()));
	}

	boolean isJoined() {
		return PastryProtocolState.JOINED.equals(getState());
	}

	/**
	 * Return whether the Pastry node has at least one pending lookup request
	 *
	 * @return
	 */
	boolean isSearching() {
		return searching > 0;
	}

	/**
	 *
	 * Return whether the Pastry node is in the process of assigning or
	 * publishing a new resources to the PASTRY overlay. As a Pastry node might
	 * issue several concurrent publishing operations the method return a
	 * boolean only meaning whether <b>at least</b> one publishing operation is
	 * pending.
	 *
	 * @return
	 */
	boolean isSending() {
		return sending > 0;
	}

	/**
	 * Publishes a new resource within the Pastry overlay. The resource is
	 * routed towards the Pastry node that is closest to its identifier.
	 *
	 * @param res
	 */
	void publishResource(PastryResource<?> res) {
		publishResource(res, 0);
	}

	void setJoined() {
		// Allowed from any other state, UNINITIALIZED included.
		if (state.equals(PastryProtocolState.JOINED)) {
			throw new IllegalStateException("State is already "
					+ PastryProtocolState.JOINED);
		}
		state = PastryProtocolState.JOINED;
	}

	/**
	 * Entry-point for starting a new lookup operation
	 *
	 * @param id
	 * @param hopsToAdd
	 * @return whether the lookup could be routed
	 */
	private boolean lookupResource(PastryId id, int hopsToAdd) {
		// Unlike the public overload, this does not check the joined state, so timed-out lookups
		// restart in any state.
		boolean started = false;
		setSearching();
		PastryNode dst = routeTo(id);
		if (dst != null) {
			LookupResource lookup = new LookupResource(id, owner.getPastryNode(), dst);
			lookup.setHops(hopsToAdd);
			logToFile("[SND] " + lookup);
			sendOverTransport(lookup);
			lookupResWaitingForAcks.put(lookup.getId(), lookup);
			started = true;
		} else {
			setNotSearching();
			logToFile("[*** WARN ***] node " + owner.getPastryId()
					+ " cannot route lookup request for key " + id
					+ "... start refreshing state tables");
			refreshStateTables();
		}
		return started;
	}

	/**
	 * Start a refresh-state-tables operation: ask every known node to send
	 * back its state-tables
	 */
	private void refreshStateTables() {
		Set<PastryNode> nodes = collectKnownNodes();
		for (PastryNode node : nodes) {
			RefreshStateTables rst = new RefreshStateTables(owner.getPastryNode(), node);
			logToFile("[SND] " + rst);
			sendOverTransport(rst);
		}
	}

	/**
	 * Sends the desired resource over the Pastry overlay. The actual destination
	 * of the shipped resource is detected by each hop along the path that the
	 * resource is sent through. If no route is available, the resource is
	 * assigned to this node.
	 *
	 * @param res
	 * @param hopsToAdd
	 *            the amount of hops accumulated by this resource
	 *            publish operation
	 */
	private void publishResource(PastryResource<?> res, int hopsToAdd) {
		setSending();
		PastryNode dst = routeTo(res.getResourceId());
		if (dst != null) {
			SendResource<?> msg = new SendResource<>(owner.getPastryNode(), dst, res);
			msg.setHops(hopsToAdd);
			logToFile("[SND] " + msg);
			sendOverTransport(msg);
			sendResWaitingForAcks.put(msg.getId(), msg);
		} else {
			notifyAssignedResource(new PastryResourceAssignLsnrIfc.ResourceAssignedInfo(res, 0, owner.getPastryNode()));
			notifyReceivedResource(new PastryResourceAssignLsnrIfc.ResourceReceivedInfo(res, 0, owner.getPastryNode()));
			setNotSending();
		}
	}

	private void checkJoinsTimeouts(long currentTime) {
		// Expired requests are gathered first and removed afterwards. Removing from the map while
		// iterating its values, or letting startJoining add to it, would throw
		// ConcurrentModificationException.
		List<JoinRequest> todos = new ArrayList<JoinRequest>();
		Collection<JoinRequest> pendings = joinReqsWaitingForAcks.values();
		for (JoinRequest pending : pendings) {
			long timestamp = pending.getTimestamp();
			// Expiry needs strictly more than timeOut. With timeOut 100 and timestamp 50, the
			// request expires at time 151, not 150.
			if ((currentTime - timestamp) > timeOut) {
				todos.add(pending);
			}
		}
		for (JoinRequest pending : todos) {
			JoinRequest req = joinReqsWaitingForAcks.remove(pending.getId());
			// The retry keeps the accumulated hop count and looks for the closest joined node
			// again. If none is found, nothing is resent and the join is no longer tracked.
			startJoining(pending.getKey().getNode(), req.getHops());
			logToFile("[INFO] restart joining " + pending.getKey() +
					" due to timeout " + timeOut + " expiration: " +
					(currentTime - pending.getTimestamp()));
		}
	}

	private void checkLookupResourcesTimeouts(long currentTime) {
		List<LookupResource> todos = new ArrayList<LookupResource>();
		Collection<LookupResource> pendings = lookupResWaitingForAcks.values();
		for (LookupResource pending : pendings) {
			long timestamp = pending.getTimestamp();
			if ((currentTime - timestamp) > timeOut) {
				todos.add(pending);
			}
		}
		for (LookupResource pending : todos) {
			LookupResource lookup = lookupResWaitingForAcks.remove(pending.getId());
			// The counter is decremented before lookupResource increments it again, so each
			// pending lookup stays counted exactly once.
			setNotSearching();
			// The limit is inclusive. With maxHopsForLookups 5, a lookup at 5 hops is restarted,
			// while one at 6 is dropped without notifying listeners.
			if (lookup.getHops() <= maxHopsForLookups) {
				lookupResource(pending.getKey(), lookup.getHops());
				logToFile("[*** WARN ***] restart res-lookup " + pending.getKey() +
						" due to timeout " + timeOut + " expiration: " +
						(currentTime - pending.getTimestamp()));
			} else {
				logToFile("[*** WARN ***] " +
						"aborting res-lookup " + pending.getKey() +
						" due maxHopForLookups " + maxHopsForLookups + " limit reached.");
			}
		}
	}

	private void checkSendResourcesTimeouts(long currentTime) {
		List<SendResource> todos = new ArrayList<SendResource>();
		Collection<SendResource<?>> pendings = sendResWaitingForAcks.values();
		for (SendResource<?> pending : pendings) {
			long timestamp = pending.getTimestamp();
			if ((currentTime - timestamp) > timeOut) {
				todos.add(pending);
			}
		}
		for (SendResource<?> pending : todos) {
			SendResource<?> sendRes = sendResWaitingForAcks.remove(pending.getId());
			// Same pairing as for lookups. Sends have no hop limit and are restarted on every
			// expiry.
			setNotSending();
			publishResource(pending.getResource(), sendRes.getHops());
			logToFile("[INFO] restart send res " + pending.getResource() +
					" due to timeout " + timeOut + " expiration: " +
					(currentTime - pending.getTimestamp()));
		}
	}

	/**
	 * Collects the nodes of the leaf-set, the neighborhood-set and the
	 * routing-table <br>
	 * <b>NODES ARE RETURNED WITHOUT DUPLICATES!</b>
	 *
	 * @return
	 */
	private Set<PastryNode> collectKnownNodes() {
		Set<PastryNode> knownNodes = new HashSet<PastryNode>();
		knownNodes.addAll(leafSet.getAllLeaves());
		knownNodes.addAll(neighborhoodSet.getAllNeighbors());
		knownNodes.addAll(routingTable.getAllNodes());
		return knownNodes;
	}

	private void handleJoinOk(JoinRequest.JoinOk msg) {
		if (!PastryProtocolState.JOINING.equals(state)) {
			logToFile("[WARN] A node in state "
					+ state
					+ " cannot receive a Pastry "
					+ msg.getType()
					+ " message. Admitted state is "
					+ PastryProtocolState.JOINING
					+ "\nThis generally is a symptom of a too short Pastry timeout.");
		} else {
			PastryNode thisNode = owner.getPastryNode();
			UUID recId = msg.getReconciliationId();
			// Only a JoinOk that answers a still-pending request completes the join. After a
			// timeout restart the old id is gone, and the reply is only logged.
			if (joinReqsWaitingForAcks.remove(recId) != null) {
				// Tables are merged before the known nodes are collected, so the final-state
				// broadcast also reaches nodes learned from this reply.
				updateStateTables(msg);

				// send also the final state to all connected nodes
				Set<PastryNode> knownNodes = collectKnownNodes();
				for (PastryNode node : knownNodes) {
					JoinRequest.StateTables stmsg = new JoinRequest.StateTables(msg.getKey(),
							thisNode, node, routingTable, leafSet, neighborhoodSet);
					logToFile("[SND] " + stmsg);
					sendOverTransport(stmsg);
				}
				state = PastryProtocolState.JOINED;
				notifyJoinedEvent(new PastryJoinLsnrIfc.JoinedInfo(msg.getHops(), thisNode
						.getPastryId()));
			} else {
				logToFile("[WARN] Received message "
						+ msg
						+ " that could be reconciliated with any join request."
						+ "\nThis generally is a symptom of a too short Pastry timeout.");
			}
		}
	}

	private void handleJoinRequest(JoinRequest msg) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot receive a Pastry " + msg.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + msg);
		// Routing is iterative. This node does not forward the request; it returns its tables and
		// the next hop to the joining node, which forwards the request itself. A null route makes
		// this node the last hop, so it answers JoinOk.
		PastryNode nextDst = routeTo(msg.getKey());
		if (nextDst != null) {
			JoinRequest.StateTables rsp = msg.replyWithStateTables(routingTable, leafSet,
					neighborhoodSet, nextDst.getPastryId());
			logToFile("[SND] " + rsp);
			sendOverTransport(rsp);
		} else {
			JoinRequest.JoinOk rsp = msg.replyWithJoinOk(routingTable, leafSet,
					neighborhoodSet);
			logToFile("[SND] " + rsp);
			sendOverTransport(rsp);
		}
	}

	private void handleLeafSetEntryRequest(LeafSetEntryReq req) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot receive a Pastry " + req.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + req);
		LeafSetEntryReq.LeafSetEntryRsp rsp = req.reply(leafSet);
		logToFile("[SND] " + rsp);
		sendOverTransport(rsp);
	}

	private void handleLeafSetEntryResponse(LeafSetEntryReq.LeafSetEntryRsp rsp) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot receive a Pastry " + rsp.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + rsp);
		PastryId deadNodeId = rsp.getDeadNode();
		LeafSetDeadNodeReplacementActivity activity = pendingLeafSetDeadNodesElaborations
				.get(deadNodeId);
		if (activity != null) {
			leafSet.findReplacementFor(activity.deadNodeId, rsp.getLeafSet());
			pendingLeafSetDeadNodesElaborations.remove(deadNodeId);
		}
	}

	/**
	 * Handles a <code>LookupResource</code> message, acknowledging either the
	 * next hop or the found resource
	 *
	 * @param msg
	 */
	private void handleLookupResource(LookupResource msg) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot receive a Pastry " + msg.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + msg);
		PastryNode nextStep = routeTo(msg.getKey());
		if (nextStep != null) {
			// continue routing...
			LookupResource.LookupResourceAck ack = msg.ackNonFinalNode(nextStep.getPastryId());
			logToFile("[SND] " + ack);
			sendOverTransport(ack);
		} else {
			// routed to destination
			PastryResource<?> res = owner.getPastryNode().getResource(
					msg.getKey());
			if (res != null) {
				LookupResource.LookupResourceAck ack = msg.ackFinalNode(res);
				logToFile("[SND] " + ack);
				sendOverTransport(ack);
			} else {
				logToFile("[*** WARN ***] node " + owner.getPastryId()
						+ " cannot route lookup request for key " + msg.getKey()
						+ "... start refreshing state tables");
				refreshStateTables();
			}
		}
	}

	private void handleLookupResourceAck(LookupResource.LookupResourceAck ack) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot receive a Pastry " + ack.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + ack);
		PastryId nextHop = ack.getNextHop();
		// The origin drives the lookup: each hop acks with the next hop, and the origin sends the
		// next LookupResource itself.
		if (nextHop != null) {
			// continue routing...
			LookupResource msg = lookupResWaitingForAcks.remove(ack.getCorrelationId());
			if (msg != null) {
				LookupResource frw = msg.forward(nextHop.getNode());
				logToFile("[FWR] " + frw);
				sendOverTransport(frw);
				lookupResWaitingForAcks.put(frw.getId(), frw);
			} else {
				logToFile("[WARN] " + ack + " has been received but it could "
						+ "not be correlated to any previously sent message.\n"
						+ "This might indicate that a too strict Pastry "
						+ "time-out has been set.");
			}
		} else {
			// conclude routing...
			LookupResource msg = lookupResWaitingForAcks.remove(ack.getCorrelationId());
			if (msg != null) {
				notifyDiscoveredResource(new PastryResourceDiscoveryLsnrIfc.ResourceDiscoveredInfo(ack
						.getResource(), ack.getKey(), ack.getHops(), ack
						.getSrc()));
				setNotSearching();
			} else {
				logToFile("[*** WARN ***] " + ack + " has been received but "
						+ "it could not be correlated to any previously sent "
						+ "message.\nThis might indicate that a too short "
						+ "Pastry time-out has been set.");
			}
		}
	}

	private void handleRefreshStateTables(RefreshStateTables msg) {
		logToFile("[RCV] " + msg);
		// There is no state check here. The reply swaps src and dst, carries a null key, and is
		// merged by the requester in handleStateTables.
		JoinRequest.StateTables rsp = new JoinRequest.StateTables(null, msg.getDst(), msg.getSrc(),
				routingTable, leafSet, neighborhoodSet);
		logToFile("[SND] " + rsp);
		sendOverTransport(rsp);
	}

	private void handleRoutingTableEntryRequest(RoutingTableEntryReq msg) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot receive a Pastry " + msg.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + msg);
		PastryNodeDescriptor entry = routingTable.get(msg.getL(), msg.getD());
		// The entry is null when the slot is empty; the requester then moves on to the next row.
		RoutingTableEntryRsp rsp = msg.reply(entry);
		logToFile("[SND] " + rsp);
		sendOverTransport(rsp);
	}

	private void handleRoutingTableEntryResponse(RoutingTableEntryRsp msg) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot receive a Pastry " + msg.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + msg);
		PastryId deadNodeId = msg.getDeadNodeId();
		RoutingTableDeadNodeReplacementActivity activity = pendingRoutingTableDeadNodesElaborations
				.get(deadNodeId);
		// A null activity means the replacement already finished or was dropped, so the response
		// is ignored.
		if (activity != null) {
			PastryNodeDescriptor entry = msg.getEntry();
			if (entry != null) {
				int row = entry.getPastryId().sharedPrefixLength(nodeId);
				char col = entry.getPastryId().firstNonMatchingChar(nodeId);
				// The entry is stored only when its row and column, measured against this node's
				// id, equal those recorded in the activity. Any other answer, like an empty one,
				// makes the next candidate be asked.
				if (row == activity.row && col == activity.d) {
					routingTable.add(entry);
					pendingRoutingTableDeadNodesElaborations
							.remove(deadNodeId);
				} else {
					// since no valid entries have been found in current row,
					// then issue a new refresh-operation for the next row.
					issueReplaceDeadNodeInRoutingTableReq(deadNodeId, activity.d);
				}
			} else {
				// since no entries have been found in current row, then issue
				// a new refresh-operation for the next row.
				issueReplaceDeadNodeInRoutingTableReq(deadNodeId, activity.d);
			}
		}// if we got a late response, then discard it
	}

	/**
	 * Handles a <code>SendResource</code> message
	 *
	 * @param msg
	 */
	@SuppressWarnings("unchecked")
	private void handleSendResource(SendResource<?> msg) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot received a Pastry " + msg.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + msg);
		PastryNode nextStep = routeTo(msg.getKey());
		if (nextStep != null) {
			// continue routing...
			SendResource.SendResourceAck ack = msg.ackNonFinalNode(nextStep.getPastryId());
			logToFile("[SND] " + ack);
			sendOverTransport(ack);
			notifyRoutedResource(new PastryResourceAssignLsnrIfc.ResourceRoutedInfo(ack.getResource(), ack
					.getHops(), ack.getSrc()));
		} else {
			// shipped resource reached its target
			SendResource.SendResourceAck ack = msg.ackFinalNode();
			logToFile("[SND] " + ack);
			sendOverTransport(ack);
			notifyReceivedResource(new PastryResourceAssignLsnrIfc.ResourceReceivedInfo(ack.getResource(),
					ack.getHops(), ack.getSrc()));
		}
	}

	private void handleSendResourceAck(SendResource.SendResourceAck ack) {
		if (!PastryProtocolState.JOINED.equals(state)) {
			throw new IllegalStateException("A node in state " + state
					+ " cannot received a Pastry " + ack.getType()
					+ ". Admitted state is " + PastryProtocolState.JOINED);
		}
		logToFile("[RCV] " + ack);
		PastryId nextHop = ack.getNextHop();
		if (nextHop != null) {
			SendResource<?> msg = sendResWaitingForAcks.remove(ack.getCorrelationId());
			if (msg != null) {
				// continue routing...
				SendResource<?> frw = msg.forward(nextHop.getNode());
				logToFile("[FWR] " + frw);
				sendOverTransport(frw);
				sendResWaitingForAcks.put(frw.getId(), frw);
			} else {
				logToFile("[WARN] " + ack + " has been received but it could "
						+ "not be correlated to any previously sent message.\n"
						+ "This might indicate that a too strict Pastry "
						+ "time-out has been set.");
			}
		} else {
			// route concluded
			if (sendResWaitingForAcks.remove(ack.getCorrelationId()) != null) {
				notifyAssignedResource(new PastryResourceAssignLsnrIfc.ResourceAssignedInfo(ack
						.getResource(), ack.getHops(), ack.getSrc()));
				setNotSending();
			} else {
				logToFile("[WARN] " + ack + " has been received but it could "
						+ "not be correlated to any previously sent message.\n"
						+ "This might indicate that a too strict Pastry "
						+ "time-out has been set.");
			}
		}
	}

	private void handleStateTables(JoinRequest.StateTables msg) {
		// Tables are merged in every state, since StateTables also arrives as a refresh reply and
		// as the final-state broadcast of other nodes. Only a joining node forwards.
		updateStateTables(msg);
		if (PastryProtocolState.JOINING.equals(state)) {
			PastryId nextHop = msg.getNextHop();
			if (nextHop != null) {
				JoinRequest req = joinReqsWaitingForAcks.remove(msg.getReconciliationId());
				if (req != null) {
					// The forwarded copy is tracked under its own id; the previous id was removed
					// just above.
					JoinRequest frw = req.forward(nextHop.getNode());
					joinReqsWaitingForAcks.put(frw.getId(), frw);
					logToFile("[FWR] " + frw);
					sendOverTransport(frw);
				} else {
					logToFile("[WARN] message " + msg + " has been received but"
							+ " it could not be reconciliated to any join "
							+ "request.\nThis generally suggets a longer "
							+ "Pastry-timeout could be appropriate.");
				}
			} else {
				System.err
						.println("Possible harmful error in protocol implementation: message "
								+ msg
								+ " does not contain a next-hop.");
			}
		}
	}

	/**
	 * Starts a new request to another node in order to replace a dead node with
	 * a live node
	 *
	 * @param deadNodeId
	 * @param d
	 */
	private void issueReplaceDeadNodeInRoutingTableReq(PastryId deadNodeId, char d) {
		int row;
		boolean done = false;
		// An activity must already be registered for deadNodeId; both callers put or find one
		// before calling.
		RoutingTableDeadNodeReplacementActivity activity = pendingRoutingTableDeadNodesElaborations
				.get(deadNodeId);
		try {
			// Walks the routing table row by row, starting at activity.row. It sends one
			// RoutingTableEntryReq to the first live node of that row that has not been asked yet;
			// a row with no such node moves the search to the next row. The loop ends only once a
			// request is sent or getRow throws past the last row.
			do {
				row = activity.row;
				Set<PastryNodeDescriptor> rows = routingTable.getRow(row);
				for (PastryNodeDescriptor entry : rows) {
					// we must not ask twice to same node...
					// besides, dead-nodes must not be asked for help
					if (!activity.getContactedNodes().contains(entry)
							&& entry.getPastryNode().isUp()) {
						PastryNode dst = entry.getPastryNode();
						RoutingTableEntryReq help = new RoutingTableEntryReq(
								deadNodeId, owner.getPastryNode(), dst, row, d);
						logToFile("[SND] " + help);
						sendOverTransport(help);
						activity.addNode(entry);
						done = true;
						break;
					}
				}// for entry
				// The row advances only after a pass that found no node to ask.
				if (!done) {
					activity.icreaseRow();
				}
			} while (!done);
		} catch (IndexOutOfBoundsException e) {
			// if row exceeds max value allowed, then simply do not handle
			// anything about this dead node any more
			pendingRoutingTableDeadNodesElaborations.remove(deadNodeId);
		}
	}

	/**
	 * Return the transport layer configured for protocol <code>pid</code> on
	 * <code>node</code>.
	 *
	 * @param node
	 * @param pid
	 * @return
	 */
	private Transport getTrasportForProtocol(Node node, int pid) {
		return (Transport) node.getProtocol(FastConfig.getTransport(pid));
	}

	/**
	 * Log <code>str</code> to associated file and prepend simulation time
	 *
	 * @param str
	 */
	private void logToFile(String str) {
		// stream is created only when doLog is true, so the flag must be checked before writing.
		if (doLog)
			stream.println(CommonState.getTime() + " - " + str);
	}

	private void mergeStateTables(PastryLeafSet leafSet,
			PastryNeighborhoodSet neighborhoodSet,
			PastryRoutingTable routingTable) {
		// The parameters shadow the fields; this. addresses this node's own tables.
		this.leafSet.merge(leafSet);
		this.neighborhoodSet.merge(neighborhoodSet);
		this.routingTable.merge(routingTable);
	}

	private void
			notifyRoutedResource(PastryResourceAssignLsnrIfc.ResourceRoutedInfo info) {
		for (PastryProtocolListenerIfc listener : listeners) {
			listener.resourceRouted(info);
		}
	}

	private void
			notifyReceivedResource(PastryResourceAssignLsnrIfc.ResourceReceivedInfo info) {
		for (PastryProtocolListenerIfc listener : listeners) {
			listener.resourceReceived(info);
		}
	}

	private void
			notifyAssignedResource(PastryResourceAssignLsnrIfc.ResourceAssignedInfo info) {
		for (PastryProtocolListenerIfc listener : listeners) {
			listener.resourceAssigned(info);
		}
	}

	private void notifyJoinedEvent(PastryJoinLsnrIfc.JoinedInfo info) {
		for (PastryProtocolListenerIfc listener : listeners) {
			listener.joined(info);
		}
	}

	private void
			notifyDiscoveredResource(PastryResourceDiscoveryLsnrIfc.ResourceDiscoveredInfo info) {
		for (PastryProtocolListenerIfc listener : listeners) {
			listener.resourceDiscovered(info);
		}
	}

	/**
	 * Replaces an inactive node by another one that is still alive, by sending
	 * an <code>LeafSetEntryReq</code> message to a suitable contact in the leaf
	 * set
	 *
	 * @param deadNode
	 */
	private void replaceDeadNodeInLeafSet(PastryId deadNode) {
		leafSet.remove(deadNode);
		// Help is asked from the leaf with the largest index on the dead node's side of this
		// node's id; halfDown records that side.
		PastryId largest = leafSet.getLargestIndexFor(deadNode);
		if (largest != null) {
			if (largest.getNode().isUp()) {
				LeafSetDeadNodeReplacementActivity activity = new LeafSetDeadNodeReplacementActivity(
						deadNode, deadNode.isLessThan(nodeId));
				pendingLeafSetDeadNodesElaborations.put(deadNode, activity);
				LeafSetEntryReq req = new LeafSetEntryReq(deadNode, owner.getPastryNode(),
						largest.getNode());
				logToFile("[SND] " + req);
				sendOverTransport(req);
			} else {
				// If that helper is dead too, it is removed and replaced first, then the original
				// node is retried. Every step removes a leaf, so the recursion ends once largest
				// comes back null.
				leafSet.remove(largest);
				replaceDeadNodeInLeafSet(largest);
				replaceDeadNodeInLeafSet(deadNode);
			}
		}
	}

	/**
	 * Removes a dead node from the routing table and, unless one is already
	 * pending, starts looking for a replacement
	 *
	 * @param pnd
	 */
	private void replaceDeadNodeInRoutingTable(PastryNodeDescriptor pnd) {
		PastryId deadNodeId = pnd.getPastryId();
		// The entry is removed before the pending check, so the retry loop in routeByRoutingTable
		// never meets it again, even while a replacement is already running.
		routingTable.remove(pnd);
		// At most one replacement activity exists per dead id.
		if (!pendingRoutingTableDeadNodesElaborations
				.containsKey(deadNodeId)) {
			int row = getPastryId().sharedPrefixLength(pnd.getPastryId());
			Character d = pnd.getPastryId().firstNonMatchingChar(getPastryId());
			RoutingTableDeadNodeReplacementActivity activity = new RoutingTableDeadNodeReplacementActivity(
					row, d);
			pendingRoutingTableDeadNodesElaborations.put(deadNodeId, activity);
			issueReplaceDeadNodeInRoutingTableReq(deadNodeId, d);
		}
	}

	private PastryNode routeByLeafSet(PastryId key) {
		PastryNode next = null;
		boolean found = false;
		// Repeats only while the closest leaf is down. Each pass removes that leaf through
		// replaceDeadNodeInLeafSet, so the set shrinks until a live leaf or this node's own id is
		// the closest.
		do {
			PastryId candidate = leafSet.getClosestIdCenterIncluded(key);
			PastryId localId = getPastryId();
			if (!candidate.equals(localId)) {
				if (candidate.getNode().isUp()) {
					found = true;
					// The closest live leaf is the next hop.
					next = candidate.getNode();
					if (next != null) {
						logToFile("Routing by LEAF-SET");
					}
				} else {
					replaceDeadNodeInLeafSet(candidate);
				}
			} else {
				// local entry is the closest the "key"
				found = true;
			}
		} while (!found);
		return next;
	}

	/**
	 * Fallback for when the leaf set does not cover the key and the routing table has no entry.
	 * Any known node whose prefix with the key is at least as long as this node's, and which is
	 * numerically closer to the key, qualifies.
	 */
	private PastryNode routeByRareCase(PastryId key) {
		PastryNode next = null;
		int shl = getPastryId().sharedPrefixLength(key);
		Set<PastryNode> nodes = collectKnownNodes();
		// The first qualifying live node in HashSet iteration order is taken, not the closest one.
		// With this node at distance 100 and known nodes at 40 and 10, either may be returned.
		for (PastryNode node : nodes) {
			PastryId _nodeId = node.getPastryId();
			if (_nodeId.sharedPrefixLength(key) >= shl) {
				BigInteger nodeMinusKey = _nodeId.distance(key).abs();
				BigInteger localMinusKey = nodeId.distance(key).abs();
				if (nodeMinusKey.compareTo(localMinusKey) < 0) {
					if (node.isUp()) {
						next = node;
						break;
					} else {
						logToFile("[INFO] found a dead-node routing by "
								+ "rare-case: " + node);
						// A dead node is removed only from the first table that holds it, checked
						// in the order leaf set, routing table, neighbourhood set.
						if (leafSet.contains(node.getPastryId())) {
							replaceDeadNodeInLeafSet(node.getPastryId());
						}
						else if (routingTable.contains(node)) {
							replaceDeadNodeInRoutingTable(PastryNodeDescriptor
									.instanceFor(node.getPastryId(),
											node.getProximityProtocol()));
						}
						else if (neighborhoodSet.contains(node)) {
							neighborhoodSet.remove(node);
						}
					}
				}
			}
		}
		if (next != null) {
			logToFile("Routing by RARE-CASE");
		}
		return next;
	}

	private PastryNode routeByRoutingTable(PastryId key) {
		PastryNode next = null;
		PastryNodeDescriptor pnd = null;
		boolean found = true;
		// Each dead entry is removed before the table is asked again, so no dead node is returned
		// twice. The loop ends on a live entry or on no entry.
		do {
			pnd = routingTable.get(key);
			if (pnd != null) {
				if (!pnd.getPastryNode().isUp()) {
					replaceDeadNodeInRoutingTable(pnd);
					found = false;
				} else {
					found = true;
				}
			} else {
				found = true;
			}
		} while (!found);
		if (pnd != null) {
			next = pnd.getPastryNode();
			if (next != null) {
				logToFile("Routing by ROUTING-TABLE");
			}
		}
		return next;
	}

	/**
	 * If the Pastry protocol associated with this node is able to route a
	 * request to the node identifier specified as input, then it returns the
	 * <code>PastryNode</code> to which the packet has to be next sent,
	 * <code>null</code> otherwise.
	 *
	 * @param key
	 * @return
	 */
	private PastryNode routeTo(PastryId key) {
		// Null means no known node is closer to the key than this one; callers then treat this
		// node as the final hop.
		PastryNode next = null;
		if (leafSet.isWithinRange(key)) {
			next = routeByLeafSet(key);
		} else {
			next = routeByRoutingTable(key);
			if (next == null) {
				next = routeByRareCase(key);
			}
		}
		return next;
	}

	/**
	 * Searches through all <b>JOINED</b> nodes in the simulator network the
	 * one that is closest to the specified one according to the associated
	 * metric.
	 *
	 * @param node
	 * @return the closest node, or <code>null</code> if none is joined
	 */
	private PastryNode searchForClosestTo(PastryNode node) {
		PastryNode closest = null;
		ProximityMetricIfc.MeasurableEntityIfc nodeCoordinates = node.getProximityProtocol();
		double min = Double.POSITIVE_INFINITY;
		// Linear scan over the whole network. Self and non-joined nodes are skipped, and on equal
		// distance the lower index wins because the comparison is strict.
		for (int i = 0, n = Network.size(); i < n; i++) {
			PastryNode other = (PastryNode) Network.get(i);
			if (node.getID() != other.getID() && other.isJoined()) {
				double d = metric.unsignedDistanceBetween(nodeCoordinates,
						other.getProximityProtocol());
				if (d < min) {
					min = d;
					closest = other;
				}
			}
		}
		return closest;
	}

	/**
	 * <i>Sends</i> <code>msg</code> over the transport assigned to this
	 * node's Pastry protocol, after increasing the <code>msg</code> hops
	 * counter.
	 *
	 * @param msg
	 */
	private void sendOverTransport(PastryMessage msg) {
		// Every send counts as one hop, acks and replies included.
		msg.increaseHops();
		PastryNode thisNode = owner.getPastryNode();
		int pid = getPID(thisNode);
		// The transport is the one configured for this node's Pastry pid, which getPID reads from
		// the node.
		Transport t = getTrasportForProtocol(thisNode, pid);
		t.send(msg.getSrc(), msg.getDst(), msg, pid);
	}

	private void setNotSearching() {
		// No floor: each call must pair with an earlier setSearching, otherwise the count can drop
		// below zero.
		searching--;
	}

	private void setNotSending() {
		// Same pairing rule as for searching, with setSending.
		sending--;
	}

	private void setSearching() {
		searching++;
	}

	private void setSending() {
		sending++;
	}

	private void updateStateTables(JoinRequest.StateTables msg) {
		logToFile("[RCV] " + msg);
		addNodeToStateTables(msg.getSrc());
		mergeStateTables(msg.getLeafSet(), msg.getNeighborhoodSet(), msg.getRoutingTable());
	}

	private void addNodeToStateTables(PastryNode newNode) {
		PastryNodeDescriptor pnd = PastryNodeDescriptor.instanceFor(
				newNode.getPastryId(), newNode.getProximityProtocol());
		// addIfEmpty keeps an existing routing entry for that slot instead of replacing it.
		routingTable.addIfEmpty(pnd);
		leafSet.addLeaf(newNode.getPastryId());
		neighborhoodSet.addNeighbor(pnd);
	}

	/**
	 * Contains all required info for a Pastry-dead routing table elements
	 * replacement statement.
	 */
	private static class RoutingTableDeadNodeReplacementActivity {

		/**
		 * The row
		 */
		private int row;

		/**
		 * The column (digit) of the dead entry in the routing-table
		 */
		private char d;

		/**
		 * All nodes that have been contacted to elaborate this dead node
		 */
		private Set<PastryNodeDescriptor> contactedNodes;

		private RoutingTableDeadNodeReplacementActivity(int row, char d) {
			this.row = row;
			this.d = d;
			this.contactedNodes = new HashSet<PastryNodeDescriptor>();
		}

		/**
		 *
		 * @param entry
		 *            New entry to store as contacted
		 */
		private void addNode(PastryNodeDescriptor entry) {
			contactedNodes.add(entry);
		}

		@SuppressWarnings("unused")
		private int getRow() {
			return row;
		}

		@SuppressWarnings("unused")
		private char getCol() {
			return d;
		}

		private void icreaseRow() {
			row++;
		}

		private Set<PastryNodeDescriptor> getContactedNodes() {
			return contactedNodes;
		}

	}

	private static class LeafSetDeadNodeReplacementActivity {

		private PastryId deadNodeId;

		private boolean halfDown;

		public LeafSetDeadNodeReplacementActivity(PastryId deadNodeId,
				boolean halfDown) {
			super();
			this.deadNodeId = deadNodeId;
			this.halfDown = halfDown;
		}

		public PastryId getDeadNodeId() {
			return deadNodeId;
		}

		public boolean isHalfDown() {
			return halfDown;
		}

	}

}
