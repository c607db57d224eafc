/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package phd.manager.agent;

import ieee_11073.part_20601.phd.dim.IMDS_Handler;

import java.util.ArrayList;
import java.util.List;

/** A plugged agent (device): its id, transport ("<transport>/<specialization>"), state and MDS. */
public class Agent {
    /** Set once the agent's MDS attributes were received. */
    public IMDS_Handler mdsHandler;

    private final String id;
    private final String transportDescription;
    private int stateCode;
    private String stateName = "disconnected";
    private final List<f.a.b.b.a_2> events = new ArrayList<>();

    public Agent(String id, String transportDescription) {
        this.id = id;
        this.transportDescription = transportDescription;
    }

    public String getId() {
        return id;
    }

    public String getTransportDescription() {
        return transportDescription;
    }

    public void setState(int code, String name) {
        this.stateCode = code;
        this.stateName = name;
    }

    /** The state code. */
    public int f() {
        return stateCode;
    }

    /** The state name. */
    public String g() {
        return stateName;
    }

    /** Sends an event to the agent's state machine; the stand-in records it. */
    public void a(f.a.b.b.a_2 event) {
        events.add(event);
    }

    public List<f.a.b.b.a_2> getEvents() {
        return events;
    }

    @Override
    public String toString() {
        return "Agent[" + id + ", " + transportDescription + "]";
    }
}
