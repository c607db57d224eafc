/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package f.a.b.b;

import phd.manager.agent.Agent;
import phd.manager.agent.attribute.Attribute;

/** Listener for agent events: state change, unplug, measure, plug, error and notifications. */
public interface c_2 {

    enum a_2 { CHANNEL_CONNECTED, MDS_RCVD, RLRE }

    void a(Agent agent, int state, String transport);

    void b(Agent agent);

    void a(Agent agent, Attribute reporter);

    void a(Agent agent);

    void a(Agent agent, int errorCode);

    void a(Agent agent, a_2 what);
}
