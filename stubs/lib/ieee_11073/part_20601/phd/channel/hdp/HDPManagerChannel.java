/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package ieee_11073.part_20601.phd.channel.hdp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import f.a.b.b.c_2;
import f.a.b.b.d_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phd.manager.agent.Agent;
import phd.manager.agent.attribute.Attribute;

/**
 * Bluetooth HDP is a host the app cannot reach here: this plain channel passes in the agents and
 * reports a test gives it (offer), to the registered listeners, when started.
 */
public class HDPManagerChannel {
    private static final List<Object[]> OFFERED = new ArrayList<>();

    private final Context context;
    private boolean started;

    public HDPManagerChannel(Context context) {
        this.context = context;
    }

    /** Hands in an agent and the reports it will send once the channel starts. */
    public static synchronized void offer(Agent agent, Attribute... reports) {
        OFFERED.add(new Object[]{agent, Arrays.asList(reports)});
    }

    public void start() {
        started = true;
        deliver(null);
    }

    public void start(BluetoothDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("No device");
        }
        started = true;
        deliver(device.getAddress());
    }

    public void reloadAgents() {
        if (started) {
            deliver(null);
        }
    }

    public void finish() {
        started = false;
    }

    @SuppressWarnings("unchecked")
    private void deliver(String address) {
        List<Object[]> sessions = new ArrayList<>();
        synchronized (HDPManagerChannel.class) {
            for (Object[] s : new ArrayList<>(OFFERED)) {
                if (address == null || address.equalsIgnoreCase(((Agent) s[0]).getId())) {
                    sessions.add(s);
                    OFFERED.remove(s);
                }
            }
        }
        for (Object[] s : sessions) {
            Agent agent = (Agent) s[0];
            for (c_2 l : d_2.listeners()) {
                l.a(agent, c_2.a_2.CHANNEL_CONNECTED);
                l.a(agent);
                agent.setState(8, "operating");
                l.a(agent, 8, agent.getTransportDescription());
                l.a(agent, c_2.a_2.MDS_RCVD);
                for (Attribute report : (List<Attribute>) s[1]) {
                    l.a(agent, report);
                }
                agent.setState(0, "disconnected");
                l.b(agent);
            }
        }
    }
}
