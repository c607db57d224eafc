/*
 * Groups operation constants; TS_LAST_OPERATION names the column each provider update stamps, and
 * OperationStatus lists four states.
 */
package app.cache.operation;

public class Operations {

    public static class OperationHolder {
    }

    public interface OperationColumns {
        String TS_LAST_OPERATION = "ts_last_op";
    }


    public static enum OperationStatus {
        NEW,
        PROCESSING,
        DONE_OK,
        DONE_FAIL
    }


}
