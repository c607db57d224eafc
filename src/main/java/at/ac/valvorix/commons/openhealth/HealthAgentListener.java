/*
 * Receives agent callbacks from the health library and turns them into numbered messages to the
 * service's client through sendMessage. It keeps the service's agents list in step with plug and
 * unplug events. Measurement attributes go into the builder that the service's builderFactory
 * returns for the agent, and the finished measurement is sent once that builder reports it
 * complete. Error callbacks are only logged.
 */
package at.ac.valvorix.commons.openhealth;

import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;

import org.slf4j.Logger;

import phd.manager.agent.Agent;
import phd.manager.agent.attribute.Attribute;

class HealthAgentListener implements f.a.b.b.c_2 {

    final OpenHealthService service;

    HealthAgentListener(OpenHealthService service) {
        this.service = service;
    }

    @Override
    public void a(Agent agent, int state, String transport) {
        LOGGER.debug("agentChangeState: " + agent + " ->" + state + " (" + transport + ")");
        // Only states 1, 8 and 2 produce a message (103, 110 and 111); any other state is just
        // logged.
        if (state == 1) {
            service.sendMessage(103, 0);
        }
        if (state == 8) {
            LOGGER.debug("We are operating ...");
            service.sendMessage(110, 0);
        }
        if (state == 2) {
            service.sendMessage(111, 0);
        }
    }

    @Override
    public void b(Agent agent) {
        LOGGER.debug("Agent unplugged: " + agent +
                " from state: " + agent.g() + "(" + agent.f() + ")");
        // Once the agent is dropped from the list, a later cancel request (600) no longer sends it
        // an abort.
        service.agents.remove(agent);
        service.sendMessage(109, 0);
    }

    @Override
    public void a(Agent agent, Attribute reporter) {
        LOGGER.debug("received Measure: " + agent + " Reporter: " + reporter);

        // reporter is declared as Attribute, so this test only filters out null.
        if (!(reporter instanceof Attribute))
            return;

        service.sendMessage(107, 0);

        // get the builder for this agent
        MeasurementHelper.MeasurementBuilder measBuilder = service.builderFactory.getBuilder(agent);
        LOGGER.debug("Using builder: " + measBuilder);

        // append the data to the measurement
        measBuilder.addAttribute(reporter);

        // is the measurement complete?
        if (measBuilder.isComplete()) {
            // The built measurement travels as the message object with code 106. Until the builder
            // is complete, attributes only pile up in it, and 107 is the only signal sent for each
            // attribute.
            LOGGER.debug("Completed a measurement - will tell the library");
            // notify the service
            service.sendMessage(106, 0,
                    measBuilder.build());
        } else {
            LOGGER.debug("Builder has not completed a full measurement");
        }
    }

    @Override
    public void a(Agent agent) {
        LOGGER.debug("Agent plugged: " + agent);

        // The client gets the agent as the message object with 108 before the agent joins the list
        // that cancel requests walk.
        service.sendMessage(108, 0, agent);
        service.agents.add(agent);
    }

    @Override
    public void a(Agent agent, int error_code) {
        LOGGER.debug("Agent error: " + agent + " code: " + error_code);
    }

    @Override
    public void a(Agent agent, f.a.b.b.c_2.a_2 what) {
        LOGGER.debug("Agent notify: " + agent + " what: " + what);

        // Only three events map to messages (112, 102 and 113, each carrying the agent); any other
        // event falls through to the warning.
        switch (what) {
            case MDS_RCVD:
                LOGGER.info("We've received the MDS attributes -> the BOX can talk to the measurement device");
                service.sendMessage(112, 0, agent);
                break;
            case CHANNEL_CONNECTED:
                LOGGER.info("We've connected the BT channel to the agent successfully -> we can talk to the BOX");
                service.sendMessage(102, 0, agent);
                break;
            case RLRE:
                LOGGER.info("We've responded to a release request -> everything seems normal");
                service.sendMessage(113, 0, agent);
                break;
            default:
                LOGGER.warn("We've received an unknown event: " + what);
                break;
        }
    }

    private static final Logger LOGGER = OpenHealthService.LOGGER;
}
