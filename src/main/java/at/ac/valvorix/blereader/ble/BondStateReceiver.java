/*
 * Listens for system bond-state and pairing-request broadcasts and passes bond-state changes to
 * one listener. register builds a receiver, stores the listener and registers it with a shared
 * static filter. The caller keeps the returned instance and later calls unregister with the same
 * Context. onReceive dispatches by action: bond changes go to the listener with the previous and
 * new state, and pairing requests are only logged.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import at.ac.valvorix.blereader.ble.gatt.GattUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BondStateReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(BondStateReceiver.class);
    /**
     * Built once and shared by every instance that register creates.
     */
    private static final IntentFilter bondFilter = createFilter();

    private BondStateListener listener;

    private static IntentFilter createFilter() {
        IntentFilter bondFilter = new IntentFilter();
        bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bondFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority only affects ordered broadcasts; one below SYSTEM_HIGH_PRIORITY places this
        // receiver ahead of receivers at normal priority.
        bondFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        return bondFilter;
    }

    private void onPairingRequest(Context context, Intent intent) {
        // -1 is the fallback when the intent carries no pairing-variant extra.
        int pairingType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
        log.debug(String.format(Locale.US, "Just got a pairing request with variant '%s'", GattUtil.getPairingVariantHuman(pairingType)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceive: " + intent.toUri(Intent.URI_INTENT_SCHEME));

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            handleBondStateChange(context, intent);
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
            onPairingRequest(context, intent);
        }
    }

    private void handleBondStateChange(Context context, Intent intent) {
        // Missing extras read as BOND_NONE, so an intent without them is reported as NONE -> NONE.
        int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);

        // register always assigns the listener, but if a null listener was passed there, the
        // change is only logged here.
        if (null != this.listener) {
            log.debug(String.format(Locale.US, "BT BOND CHANGED %s -> %s", bondStateName(prevBondState), bondStateName(newBondState)));
            listener.onBondStateChange(prevBondState, newBondState);
        } else {
            log.warn(String.format(Locale.US, "Dropping BT Bond state change on the floor %s -> %s", bondStateName(prevBondState), bondStateName(newBondState)));
        }
    }

    public static BondStateReceiver register(Context context, BondStateListener listener) {
        log.debug("BondstateReceiver register: " + listener);
        BondStateReceiver bsr = new BondStateReceiver();
        bsr.listener = listener;
        context.registerReceiver(bsr, bondFilter);
        return bsr;
    }

    public void unregister(Context context) {
        log.debug("unregister bond state receiver " + this);
        // unregisterReceiver throws IllegalArgumentException when this receiver is not registered
        // with that Context, for example on a second unregister.
        context.unregisterReceiver(this);
    }

    /**
     * Any value other than the three bond constants yields UNKNOWN.
     */
    public static String bondStateName(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BONDED";
            default:
                return "UNKNOWN";
        }
    }

    public interface BondStateListener {
        void onBondStateChange(int oldState, int newState);
    }

}
