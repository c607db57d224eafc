package app.db.util;

/**
 * Denotes the valid statements to perform vacuuming
 *
 */
public enum VacuumType {
    VACUUM;

    public final String label;

    private VacuumType() {
        // The label is the constant's name, so VACUUM yields "VACUUM".
        this.label = this.toString();
    }
}
