package at.ac.valvorix.blereader.ble.gatt.operation;

public interface GattOperation {
    /**
     * Runs one GATT step against the connection held by the operation.
     */
    void perform();

    /**
     * Call back operations expect some kind of asynchronous callback from the connected device
     */
    boolean isCallbackOperation();
}
