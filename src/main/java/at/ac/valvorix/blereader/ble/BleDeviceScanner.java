/*
 * Finds one Bluetooth device by classic discovery and hands it out through a Future. A match is
 * either a fixed hardware address or a whole-name match against a pattern. The builder collects
 * the address and the pattern, build() takes the default adapter, and the constructor prepares an
 * intent filter and a DiscoveryReceiver bound to this scanner. ScanFuture.get starts the scan.
 * StartScanTask and StopScanTask register and start, or unregister and cancel, on the activity's
 * UI thread. DiscoveryReceiver writes foundDevice and counts down foundLatch, which is how a
 * waiting get learns the result.
 */
package at.ac.valvorix.blereader.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BleDeviceScanner {

    static final Logger log = LoggerFactory.getLogger(BleDeviceScanner.class);

    final Activity activity;
    final BluetoothAdapter adapter;
    final Pattern namePattern;
    final String targetAddress;
    final IntentFilter filter;

    /**
     * Count of one: it is released either by the first matching device or by ScanFuture.cancel,
     * and either event wakes every thread blocked in get.
     */
    final CountDownLatch foundLatch;

    /**
     * Set by DiscoveryReceiver on the first match and left unchanged by later matches;
     * ScanFuture.isDone and get read it.
     */
    BluetoothDevice foundDevice = null;
    /**
     * Created once in the constructor and set to null by StopScanTask after unregistering, so a
     * second stop skips unregisterReceiver.
     */
    BroadcastReceiver receiver = null;

    private BleDeviceScanner( Activity activity, BluetoothAdapter adapter,
                              String address, Pattern namePattern) throws IllegalArgumentException {
        this.foundLatch = new CountDownLatch(1);

        // BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth, so
        // build() fails here in that case.
        if( null == adapter) throw new IllegalArgumentException( "Must provide a BT adapter to be able to scan for devices");
        this.adapter = adapter;
        this.targetAddress = address;
        this.namePattern = namePattern;
        this.activity = activity;
        this.filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED );
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
        filter.addAction(BluetoothDevice.ACTION_FOUND );

        this.receiver = new DiscoveryReceiver( this, adapter );
    }

    /**
     * Always reports true. The work is posted to the UI thread, so registration and discovery may
     * still be pending when this returns, unless it is called from the UI thread, where
     * runOnUiThread runs the task at once.
     */
    final boolean startScan(){
        log.debug( "startScan" );
        this.activity.runOnUiThread( new StartScanTask( this ) );

        return true;
    }

    final void stopScan(){
        log.debug( "stopScan - receiver: {}", System.identityHashCode( this.receiver ) );
        this.activity.runOnUiThread( new StopScanTask(this) );
    }

    /**
     * Each call creates a new ScanFuture, but all of them share this scanner's latch and
     * foundDevice.
     */
    public Future<BluetoothDevice> getFuture(){
        return new ScanFuture( this );
    }

    /**
     * A builder for {@code BleDeviceScanner}
     */
    public final static class ScannerBuilder {

        private final Activity activity;
        private String address;
        private Pattern namePattern;

        public ScannerBuilder(Activity activity) {
            this.activity = activity;
        }

        public ScannerBuilder setAddress(String address) {
            this.address = address;
            return this;
        }

        /**
         * Copies the type's pattern. For a type without one, namePattern becomes null and only the
         * address can produce a match.
         */
        public ScannerBuilder setDeviceType(BleDeviceType deviceType){
            this.namePattern = deviceType.namePattern;
            return this;
        }

        /**
         * Throws an IllegalArgumentException if no default Bluetooth adapter is available
         */
        public BleDeviceScanner build() throws IllegalArgumentException {
            return new BleDeviceScanner(activity, BluetoothAdapter.getDefaultAdapter(), address, namePattern);
        }

    }
}
