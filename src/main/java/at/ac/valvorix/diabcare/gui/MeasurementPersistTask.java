/*
 * Saves a list of measurements off the UI thread while MainActivity shows a progress dialog. The
 * list comes either from MeasurementBundler, via a container id in the intent, or from a
 * parcelable list extra. onPreExecute puts the activity into the persisting state and shows the
 * dialog. Each saved item publishes a progress pair. onPostExecute leaves the persisting state and
 * calls back onPersistFinished.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Intent;
import android.os.AsyncTask;

import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.herzmobil2.R;
import app.observation.bundle.MeasurementBundler;

import java.util.ArrayList;

class MeasurementPersistTask extends AsyncTask<Void, Integer, Void> {
  
  final MainActivity activity;
  final Intent intent;
  
  MeasurementPersistTask(MainActivity activity, Intent intent) {        
    super();
    this.activity = activity;
    this.intent = intent;
  }
  
  @Override
  protected Void doInBackground(Void... params) {          
    
    ArrayList<Measurement> msmts = null;
    
    // The container id takes precedence. The list extra is only read when no id is present.
    if ( intent.hasExtra(Measurement.EXTRA_MSMT_CONTAINER_ID) ) {
      int containerId = intent.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);                                   
      
      MainActivity.LOG.debug("We've got a msmt container: " + containerId);
      msmts = (ArrayList<Measurement>) MeasurementBundler.get(containerId).getMeasurements();
      // The container is removed right after its measurements are taken.
      MeasurementBundler.remove(containerId);
    } else {
      MainActivity.LOG.debug("We've got the measurements directly");
      msmts = intent.getParcelableArrayListExtra("at.ac.valvorix.commons.gui.MsmtListSelectorFragmentActivity.EXTRA_MSMT");
    }
    
    // With no list there is no progress update, but onPostExecute still runs and ends the
    // persisting state.
    if ( msmts == null ) return null; 
    
    Integer counter = 0,
        total = msmts.size();                                    
    // An initial 0/total is published before any save. For example, 3 measurements publish 0/3,
    // 1/3, 2/3 and 3/3.
    publishProgress(counter, total);
    
    
    
    for ( Measurement msmt : msmts ) {                              
      msmt.persist();             
      counter++;
      publishProgress(counter, total);
    }              
    
    return null;
  }

  
  @Override
  protected void onPreExecute() {
    activity.setPersistingState(false);
    activity.showProgressDialog(R.string.persisting_msmts_title);    
  }
  
  @Override
  protected void onProgressUpdate(Integer... progress) {
    // Index 0 is the count done and index 1 is the total, matching the order in which
    // doInBackground publishes them.
    MainActivity.LOG.debug("onProgressUpdate " + progress[0] + "/" + progress[1]);      
    activity.updateProgress(progress[0], progress[1]);
  }
  
  
  @Override
  protected void onPostExecute(Void result) {      
    activity.setPersistingState(true);                
    activity.onPersistFinished();        
  }
  
}
