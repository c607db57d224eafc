/*
 * Saves every element of a profile into one measurement off the UI thread and reports progress
 * through a callback handler. doInBackground calls save on each element in list order and
 * publishes (done, total) after each one; onProgressUpdate turns each pair into message 1, and
 * onPostExecute sends message 2 once all saves have run.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import at.ac.valvorix.commons.measurement.Measurement;

class SaveMeasurementTask extends AsyncTask<Void, Integer, Void> {
	final SinglePageQuestionairProfile profile;
	final Measurement	measurement;
	final AbstractObservationProfile.CallbackHandler handler;

	SaveMeasurementTask(SinglePageQuestionairProfile profile,
			Measurement measurement,
			AbstractObservationProfile.CallbackHandler callbackHandler) {
		this.profile = profile;
		this.measurement = measurement;
		this.handler = callbackHandler;
	}


	@Override
	protected Void doInBackground(Void... params) {
		int count = 0;
		// The first report is (0, 0), sent before the size is read; with three elements the
		// sequence is (0,0), (1,3), (2,3), (3,3).
		publishProgress(count,0);
		final int size = profile.mElements.size();
		for (ObservationProfileElement oe : profile.mElements) {
			oe.save(measurement);
			publishProgress(++count,size);
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(final Integer... values) {
		// message 1: progress update
		Message obtainMessage = handler.obtainMessage(1);
		SinglePageQuestionairProfile.LOG.debug("obtained msg: " + obtainMessage);
		obtainMessage.what = 1;
		// arg1 holds the count of saved elements and arg2 the total, so a receiver can show the
		// fraction done.
		obtainMessage.arg1 = values[0];
		obtainMessage.arg2 = values[1];
		handler.sendMessage(obtainMessage);
		
		
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		final Handler handler = this.handler;
		if (handler != null) {
		// message 2: inform the handler that saving is done
			handler.sendMessage(handler.obtainMessage(2));
		};

	};
}
