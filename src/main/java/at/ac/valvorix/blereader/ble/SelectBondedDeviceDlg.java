/*
 * Lets the user pick one device from an array passed in the arguments, shown as a non-cancelable
 * list dialog with a negative button. The arguments also carry a reply Message kept in
 * pendingMessage. The item click listener receives this fragment and the same device array, and
 * the negative-button listener receives this fragment, so both can reach that Message. List
 * position i shows devices[i], so a click position can be used as an index into the array.
 */
package at.ac.valvorix.blereader.ble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ids.LayoutIds;
import app.ids.StringIds;

public class SelectBondedDeviceDlg extends DialogFragment {

    static final Logger LOG = LoggerFactory.getLogger(SelectBondedDeviceDlg.class);

    Message pendingMessage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        pendingMessage = getArguments().getParcelable("at.ac.valvorix.blereader.ble.SelectBondedDeviceDlg.ARG_MSG");
        BluetoothDevice[] devices =
                (BluetoothDevice[]) getArguments().getParcelableArray("at.ac.valvorix.blereader.ble.SelectBondedDeviceDlg.ARG_DEVICES");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(LayoutIds.ble_select_bonded, null);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                        toDisplayNames(devices));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new BondedDeviceClickListener(this, devices));

        builder.setView(view);
        builder.setTitle(StringIds.ble_select_bonded_title);
        builder.setCancelable(false);
        builder.setNegativeButton(StringIds.ble_select_bonded_cancel,
                new NoBondedDeviceClickListener(this));

        return builder.create();
    }

    private String[] toDisplayNames(BluetoothDevice[] devices) {
        // A missing device array yields an empty list rather than a failure. Each entry reads as
        // the name followed by the address in parentheses, and a device without a name shows as
        // null.
        if (null == devices) {
            return new String[0];
        }

        String[] result = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            result[i] =
                    String.format(Locale.US, "%s (%s)", devices[i].getName(), devices[i].getAddress());
        }
        return result;
    }


}
