/*
 * Stand-in for PeerSim (which no package registry serves here), written for this project.
 * Covers the event queue and the event-driven run loop (messages and periodic controls).
 */
package peersim.edsim;

import java.util.List;
import java.util.PriorityQueue;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Node;

/**
 * The event engine: one queue ordered by time (ties in the order added) holding messages and
 * control runs.
 *
 * <p>Each {@code control.<name>} runs at {@code from}, then every {@code step}, up to
 * {@code until}, both ends included. Nothing after {@code simulation.endtime} is run.
 */
public final class EDSimulator {

    /** The prefix of the periodic controls, {@code control.<name>}. */
    public static final String PAR_CONTROL = "control";

    /** The first time a control runs (optional, default 0). */
    public static final String PAR_FROM = "from";

    /** The time between two runs of a control (mandatory, positive). */
    public static final String PAR_STEP = "step";

    /** The last time a control may run (optional, default the end time). */
    public static final String PAR_UNTIL = "until";

    private static final PriorityQueue<Event> queue = new PriorityQueue<>();

    private static long nextSeq = 0;

    private EDSimulator() {
    }

    /**
     * Queues a message for protocol {@code pid} of {@code node}, due {@code delay} time units
     * from now. It is dropped if the node is not up when due.
     *
     * @param delay the delay, not negative
     * @param event the message
     * @param node the receiving node
     * @param pid the receiving protocol id
     */
    public static void add(long delay, Object event, Node node, int pid) {
        // A negative delay is queued here without a check, unlike PeerSim, which throws an
        // IllegalArgumentException for it.
        queue.add(new Event(CommonState.getTime() + delay, nextSeq++, event, node, pid, null));
    }

    /**
     * Empties the queue.
     */
    public static void reset() {
        queue.clear();
        nextSeq = 0;
    }

    /**
     * Builds the {@code control.<name>} entries in file order, then runs events in time order
     * until the queue is empty, the next event is after the end time, or a control returns true.
     * The queue is empty afterwards.
     */
    public static void run() {
        long endTime = CommonState.getEndTime();
        List<String> names = Configuration.getNames(PAR_CONTROL);
        for (String name : names) {
            String key = PAR_CONTROL + "." + name;
            Control control = (Control) Configuration.getInstance(key);
            String fromKey = key + "." + PAR_FROM;
            String stepKey = key + "." + PAR_STEP;
            String untilKey = key + "." + PAR_UNTIL;
            long from = Configuration.contains(fromKey) ? Configuration.getInt(fromKey) : 0;
            long step = Configuration.getInt(stepKey);
            long until = Configuration.contains(untilKey)
                    ? Configuration.getInt(untilKey) : endTime;
            // Here until is inclusive, so a control with from equal to until runs once; PeerSim's
            // Scheduler treats until as exclusive. The at and FINAL keys that PeerSim supports are
            // ignored here.
            if (from <= until) {
                Schedule schedule = new Schedule(control, step, until);
                queue.add(new Event(from, nextSeq++, null, null, 0, schedule));
            }
        }
        try {
            while (!queue.isEmpty()) {
                Event e = queue.poll();
                if (e.time > endTime) {
                    return;
                }
                CommonState.setTime(e.time);
                if (e.schedule != null) {
                    if (e.schedule.control.execute()) {
                        return;
                    }
                    long next = e.time + e.schedule.step;
                    if (next <= e.schedule.until) {
                        queue.add(new Event(next, nextSeq++, null, null, 0, e.schedule));
                    }
                } else if (e.node.isUp()) {
                    ((EDProtocol) e.node.getProtocol(e.pid)).processEvent(e.node, e.pid, e.payload);
                }
            }
        } finally {
            queue.clear();
        }
    }

    /** A control with its period and last time. */
    private static final class Schedule {

        final Control control;

        final long step;

        final long until;

        Schedule(Control control, long step, long until) {
            this.control = control;
            this.step = step;
            this.until = until;
        }
    }

    /** A queued message (schedule null) or control run (node null). */
    private static final class Event implements Comparable<Event> {

        final long time;

        final long seq;

        final Object payload;

        final Node node;

        final int pid;

        final Schedule schedule;

        Event(long time, long seq, Object payload, Node node, int pid, Schedule schedule) {
            this.time = time;
            this.seq = seq;
            this.payload = payload;
            this.node = node;
            this.pid = pid;
            this.schedule = schedule;
        }

        @Override
        public int compareTo(Event other) {
            if (time != other.time) {
                return Long.compare(time, other.time);
            }
            return Long.compare(seq, other.seq);
        }
    }
}
