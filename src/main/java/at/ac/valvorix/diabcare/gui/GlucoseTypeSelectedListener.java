/*
 * Reacts to a glucose type chosen in the activity's spinner. It turns off the meal and health
 * spinners when the choice is a control-solution reading, and turns them back on for any other
 * type.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;
import android.widget.AdapterView;

import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import app.nomenclature.ObservationCode;

class GlucoseTypeSelectedListener implements AdapterView.OnItemSelectedListener {
  
  final GlucoseActivity activity;
  
  GlucoseTypeSelectedListener(GlucoseActivity activity) {
    this.activity = activity;
  }
   
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    String type;
    
    // The position indexes one of two type lists, depending on the activity's flag. The spinner's
    // entries must follow the order of whichever list is chosen, or the wrong type is looked up.
    if ( activity.selectableTypesOnly ) {
      type = MdcDevSpecProfileGlucose.SELECTABLE_TYPES.get(position);
    } else {
      type = MdcDevSpecProfileGlucose.GLUCOSE_TYPES.get(position);
    }
    
    GlucoseActivity.log.debug("GlucoseActivity.Type.Selected: " + type);
  
    // Only the control-solution code disables the two extra inputs. Selecting any other type
    // afterwards re-enables them.
    if ( ObservationCode.MDC_CONC_GLU_CONTROL.toString().equals(type) ) {
      GlucoseActivity.log.debug("Disabling additional info due to control solution entry ");
      activity.mealSpinner.setEnabled(false);
      activity.healthSpinner.setEnabled(false);
    } else {
      activity.mealSpinner.setEnabled(true);
      activity.healthSpinner.setEnabled(true);
    }
  }
  
  
  
  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // do nothing
  }
  
}
