/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package phd.manager.agent.attribute;

import es.dalvitor.openhealth.android.aidl.types.IAttribute;
import es.dalvitor.openhealth.android.aidl.types.measures.IMeasure;

import java.util.List;

/** A measure report of an agent: the measured values and the attributes that describe them. */
public class Attribute {
    private final List<IMeasure> measures;
    private final List<IAttribute> attributes;

    public Attribute(List<IMeasure> measures, List<IAttribute> attributes) {
        this.measures = measures;
        this.attributes = attributes;
    }

    public List<IMeasure> getMeasures() {
        return measures;
    }

    public List<IAttribute> getAttributes() {
        return attributes;
    }
}
