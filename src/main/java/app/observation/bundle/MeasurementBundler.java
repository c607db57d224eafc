package app.observation.bundle;

import android.util.SparseArray;

import at.ac.valvorix.commons.measurement.Measurement;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps measurement containers in memory under an int id, so that only the id travels in an
 * intent or result bundle.
 */
public final class MeasurementBundler {
    private static final Logger LOG = LoggerFactory.getLogger(MeasurementBundler.class);

    private static final SparseArray<MeasurementContainer> containers = new SparseArray<>();

    private static int nextId = 1;

    /**
     * The measurements stored under one id.
     */
    public static class MeasurementContainer {
        private final ArrayList<Measurement> measurements;

        MeasurementContainer(Collection<Measurement> measurements) {
            this.measurements = new ArrayList<>(measurements);
        }

        public Collection<Measurement> getMeasurements() {
            return measurements;
        }
    }

    private MeasurementBundler() {
    }

    /**
     * Stores a copy of the measurements and returns the id of their container.
     */
    public static synchronized int store(Collection<Measurement> measurements) {
        int id = nextId++;
        containers.put(id, new MeasurementContainer(measurements != null ? measurements : new ArrayList<Measurement>()));
        LOG.debug("Stored container {}", id);
        return id;
    }

    /**
     * Returns the container for the id; an unknown id gives an empty container.
     */
    public static synchronized MeasurementContainer get(int id) {
        MeasurementContainer container = containers.get(id);
        if (container == null) {
            LOG.debug("No container {}", id);
            container = new MeasurementContainer(new ArrayList<Measurement>());
        }
        return container;
    }

    /**
     * Drops the container for the id.
     */
    public static synchronized void remove(int id) {
        containers.remove(id);
    }
}
