/*
 * Defines content URIs under one observation authority, with the measurement, observation and
 * device paths each appended to the base URI, plus a time column name for measurements. The entry
 * classes take their columns from the sync contract, and DeviceEntry passes its id and name
 * straight to the unknown-device info type it extends.
 */
package at.ac.valvorix.diabcare.persistence;

import android.net.Uri;
import app.device.DeviceInfo;
import app.sync.model.SyncContract;

public class ObservationContract extends SyncContract {

	public static final Uri CONTENT_URI = Uri.parse("content://at.ac.valvorix.herzmobil2.observationprovider");

	public static class MeasurementEntry extends MeasurementColumns {
		public static final Uri CONTENT_URI = ObservationContract.CONTENT_URI .buildUpon().appendPath("Measurement").build();
		public static final String TIME = "date_time";
	}

	public static class ObservationEntry extends SampleEntry {	
		public static final Uri CONTENT_URI = ObservationContract.CONTENT_URI .buildUpon().appendPath("Observation").build();
	}

	public static class DeviceEntry extends DeviceInfo.UnknownDeviceInfo {

		public static final Uri DEVICE_URI = ObservationContract.CONTENT_URI.buildUpon().appendPath("Device").build();

		public DeviceEntry(String deviceId, String name) {
			super(deviceId, name);
		}
	}
	
}
