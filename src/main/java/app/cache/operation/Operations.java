package app.cache.operation;

public class Operations {

    public static class OperationHolder {
    }


    public static enum OperationStatus {
        NEW,
        PROCESSING,
        DONE_OK,
        DONE_FAIL
    }


}
