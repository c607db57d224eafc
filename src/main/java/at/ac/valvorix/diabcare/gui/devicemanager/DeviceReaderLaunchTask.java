package at.ac.valvorix.diabcare.gui.devicemanager;

/**
 * Launches the pending BLE device reader and clears it afterwards.
 */

class DeviceReaderLaunchTask implements java.lang.Runnable {
	final ManageDeviceCardActivity activity;
	
	DeviceReaderLaunchTask(ManageDeviceCardActivity activity) {
		this.activity = activity;
	}

	/**
	 * Needs a pending reader. Both fields are cleared afterwards, so this task never launches the
	 * same reader twice.
	 */
	@Override
	public void run() {
		activity.reader.execute(activity.readerInfo);
		activity.reader	= null;
		activity.readerInfo	= null;		//discard finally
		ManageDeviceCardActivity.LOGGER.debug("BLE Device reader has been launched (and pending cleared)");
	}
	
}
