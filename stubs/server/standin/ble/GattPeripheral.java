package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for a BLE peripheral (a GATT server on a measuring device) on top of Robolectric's
 * Bluetooth shadows: it registers under its address and name with the default adapter, offers its
 * services when the app connects, reports the connection from the main looper as the Bluetooth
 * stack would, answers reads with its characteristics' values, and lets a subclass react to the
 * app's writes and subscriptions and send notifications or indications. Until the app connects it
 * answers the phone's discovery, as an advertising device is found. Like the Bluetooth stack, it delivers every
 * callback on its own thread after the app's call returned.
 */
public class GattPeripheral extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final List<byte[]> writes = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();

    public GattPeripheral(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        new Handler(Looper.getMainLooper()).post(new Advertising());
    }

    /** Until the app connects, answers the phone's discovery with its address and name, every half second. */
    private final class Advertising implements Runnable {
        @Override
        public void run() {
            if (gatt == null) {
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
                }
                new Handler(Looper.getMainLooper()).postDelayed(this, 500);
            }
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** All values the app wrote to characteristics, in order. */
    public synchronized List<byte[]> getWrites() {
        return new ArrayList<>(writes);
    }

    /** Adds a characteristic (and its service); notifying ones get a client configuration descriptor. */
    public BluetoothGattCharacteristic addCharacteristic(UUID service, UUID uuid, int properties, byte[] value) {
        BluetoothGattService s = services.get(service);
        if (s == null) {
            s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(service, s);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        for (BluetoothGattService s : services.values()) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        new Handler(Looper.getMainLooper()).post(newGatt::connect);
    }

    /**
     * Sends a notification or indication of the given characteristic with the given value; call
     * it from onWrite or through {@link #later(Runnable)}.
     */
    protected void send(UUID uuid, byte[] value) {
        for (BluetoothGattService s : gatt.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
                return;
            }
        }
        throw new IllegalStateException("No characteristic " + uuid);
    }

    /** Runs an action of the device on its radio thread, after what it has sent so far. */
    public void later(Runnable action) {
        radio.execute(action);
    }

    /** Called on the radio thread after the app wrote a characteristic and got the write confirmed. */
    protected void onWrite(UUID uuid, byte[] value) {
    }

    /** Called on the radio thread after the app switched notifications or indications of a characteristic on or off. */
    protected void onSubscribe(UUID uuid, boolean on) {
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        later(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        later(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        later(() -> app.onCharacteristicRead(g, c, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue().clone();
        synchronized (this) {
            writes.add(value);
        }
        later(() -> {
            app.onCharacteristicWrite(g, c, status);
            onWrite(c.getUuid(), value);
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        boolean on = d.getValue() != null && d.getValue()[0] != 0;
        later(() -> {
            app.onDescriptorWrite(g, d, status);
            if (CCCD.equals(d.getUuid())) {
                onSubscribe(d.getCharacteristic().getUuid(), on);
            }
        });
    }
}
