/*
 * An AsyncTask reads NDEF messages. doInBackground passes every record of every message to read,
 * which sends an intermediate code and bundle for each usable record. onPostExecute then sends 2
 * if at least one record was usable, or 6 if none was. Login and OOB records are reported on their
 * own. Any other record's payload is tried as blood pressure, scale and glucose data.
 */
package app.nfc.legacy;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.droid.nfc.ndef.AbstractOob;
import at.ac.valvorix.commons.droid.nfc.ndef.IdCard;
import at.ac.valvorix.commons.droid.nfc.ndef.Oob;
import at.ac.valvorix.commons.droid.nfc.ndef.OobBle;
import at.ac.valvorix.commons.droid.nfc.ndef.SeldevoOob;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileBp;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the NDEF records of a legacy KIT device tag: ID card (login) records, OOB records of
 * Bluetooth devices and the measurement records of blood pressure monitors, scales and glucose
 * meters. Result codes: 1 running, 3 login, 7 OOB record, 5 measurements found, 4 measurements,
 * then 2 finished, or 6 when no record was usable.
 */
public class NdefReadTask extends AsyncTask<NdefMessage, Void, Boolean> {
    private static final Logger LOG = LoggerFactory.getLogger(NdefReadTask.class);

    public static final String EXTRA_RESULT_MEASUREMENT = "at.ac.valvorix.commons.nfc.legacy.kitDeviceLegacyReader.EXTRA_RESULT_MEASUREMENT";
    public static final String EXTRA_RESULT_LOGIN = "at.ac.valvorix.commons.nfc.legacy.kitDeviceLegacyReader.EXTRA_RESULT_LOGIN";
    public static final String EXTRA_MIME_TYPE_RECORD = "at.ac.valvorix.commons.nfc.legacy.kitDeviceLegacyReader.EXTRA_MIME_TYPE_RECORD";

    private final ResultReceiver receiver;

    /**
     * Passed along with each record payload to all three measurement parsers.
     */
    private final byte[] tagId;

    public NdefReadTask(Activity activity, ResultReceiver receiver, byte[] tagId) {
        this.receiver = receiver;
        this.tagId = tagId;
    }

    @Override
    protected void onPreExecute() {
        receiver.send(1, null);
    }

    @Override
    protected Boolean doInBackground(NdefMessage... msgs) {
        boolean found = false;
        for (NdefMessage msg : msgs) {
            for (NdefRecord record : msg.getRecords()) {
                try {
                    // The |= keeps found true once any record was usable, while read still runs on
                    // every later record.
                    found |= read(record);
                } catch (RuntimeException e) {
                    // A record whose parsing throws is logged and skipped without setting found,
                    // and the remaining records are still read.
                    LOG.warn("Skipping unreadable record {}", record, e);
                }
            }
        }
        return found;
    }

    @Override
    protected void onPostExecute(Boolean found) {
        receiver.send(found ? 2 : 6, null);
    }

    /**
     * Sends what the record holds to the receiver; false if it holds nothing usable.
     */
    private boolean read(NdefRecord record) {
        Bundle result = new Bundle();
        // The checks run in this order, so a record that matches both the ID card and an OOB test
        // is reported only as a login.
        if (IdCard.isIdCard(record)) {
            LOG.debug("Login record");
            result.putParcelable(EXTRA_RESULT_LOGIN, IdCard.getLogin(record));
            receiver.send(3, result);
            return true;
        }
        if (Oob.matches(record) || OobBle.matches(record) || SeldevoOob.matches(record)) {
            LOG.debug("OOB record");
            result.putParcelable(EXTRA_MIME_TYPE_RECORD, AbstractOob.parse(record));
            receiver.send(7, result);
            return true;
        }
        byte[] payload = record.getPayload();
        // All three parsers see the same payload and their results are merged, so one record can
        // yield measurements of several kinds in a single list.
        ArrayList<Measurement> msmts = new ArrayList<>(MdcDevSpecProfileBp.createFromLegacyTag(payload, tagId));
        msmts.addAll(MdcDevSpecProfileScale.createFromLegacyTag(payload, tagId));
        msmts.addAll(MdcDevSpecProfileGlucose.createFromLegacyTag(payload, tagId));
        if (msmts.isEmpty()) {
            LOG.debug("No measurement in record {}", record);
            return false;
        }
        // Code 5 carries no bundle; the list follows with code 4, so every record with
        // measurements produces this pair before the final 2.
        receiver.send(5, null);
        result.putParcelableArrayList(EXTRA_RESULT_MEASUREMENT, msmts);
        receiver.send(4, result);
        return true;
    }
}
