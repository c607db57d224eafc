/*
 * Screen for entering a body weight, either typed in or filled from a measurement handed over by
 * container ID or received later. onCreate binds the views and takes the first handed-over
 * measurement as the one being edited, or creates an empty scale measurement. It passes the rest
 * on, then fills the fields via setPocDateTimeToNow, which also installs a range validator for the
 * unit shown. Saving validates the ranges, writes the weight and time into the measurement,
 * persists it and drops the reference.
 */
package at.ac.valvorix.diabcare.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.gui.validation.RangeValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.herzmobil2.R;
import app.observation.bundle.MeasurementBundler;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightActivity extends NFCAwareActivity {
	
	private static final Logger log = LoggerFactory.getLogger(WeightActivity.class);
	
	/**
	 * Fields
	 */
	private TextView weightField;	
	private TextView unitField;
	private Button saveButton;
	
	/**
	 * Internal logic for manipulating measurements
	 */	
	private void saveMeasurement() {
		log.debug("Calculating the source by comparing the provided measurement and the field values");
		
		// The typed text is stored as a manual weight observation in the default scale unit. It is
		// stamped with the current point-of-care time as the absolute time observation.
		String value = weightField.getText().toString();
		measurement.updCreaDelObservation(MdcDevSpecProfileScale.WEIGHT, value, SourceType.MANUAL, MdcDevSpecProfileScale.DEFAULT_UNIT.name());
		measurement.updCreaDelObservation(ObservationCode.MDC_ATTR_TIME_ABS.name(), getPocTimeText(), SourceType.MANUAL, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());

	}	
		
	/**
	 * GUI interaction
	 */
	
	@Override
	protected void onMeasurementsAvailable(ArrayList<Measurement> measurements) {
		// A null list is only logged. Exactly one compatible scale measurement replaces the one
		// being edited, and anything else, such as an empty list, two measurements or a non-scale
		// one, opens the dismiss dialog.
		if(measurements == null) {
			log.warn("Empty measurement received in WeightActivity");
			return;
		}
		
		if(measurements.size() == 1 && MdcDevSpecProfileScale.isCompatible(measurements.get(0))) {			
			measurement = measurements.get(0);
			// setPocDateTimeToNow also refills the weight and unit fields and installs the range checker.
			setPocDateTimeToNow();
		} else {
			showDismissDialog();
		}	
	}
	
	@Override
	protected void setPocDateTimeToNow() {
		log.debug("Filling fields from provided measurement");
	
		super.setPocDateTimeToNow();
		
		// The weight value is always copied in. The unit label changes only when the measurement
		// carries a non-empty unit; otherwise the label already shown stays.
		weightField.setText(measurement.getValue(MdcDevSpecProfileScale.WEIGHT));
		
		if(measurement.getUnit(MdcDevSpecProfileScale.WEIGHT) != null && measurement.getUnit(MdcDevSpecProfileScale.WEIGHT).length() > 0) {
			// The stored unit must be the name of a Dimension constant, since valueOf throws
			// IllegalArgumentException for any other string.
			unitField.setText(Dimension.valueOf(measurement.getUnit(MdcDevSpecProfileScale.WEIGHT)).getLabel());	
		}
				
		setupRangeChecker();
	}
	
	private void bindViews() {
		weightField = (TextView) findViewById(R.id.bwt_field);	
		unitField = (TextView) findViewById(R.id.bwt_weight_unit);
		saveButton = (Button) findViewById(R.id.xml_save);
	}
	
	private void setupRangeChecker() {
		/**
		 * Pull range from resources - based on unit
		 */
		int[] range;
		// Any label other than the kilogram label, including an empty one, selects the pound
		// range.
		if(Dimension.MDC_DIM_KILO_G.getLabel().equals(unitField.getText())) {
			log.debug("Setting range checker for kg");
			range = getResources().getIntArray(R.array.range_weight_kg);
		} else {
			log.debug("Setting range checker for lbs");
			range = getResources().getIntArray(R.array.range_weight_lbs);
		}
		
		// The range array needs at least two values, minimum then maximum. They fill the message's
		// first two placeholders and the unit label fills the third.
		String errorMessage = getString(R.string.range_weight_failed, range[0], range[1], unitField.getText());

		
		/**
		 * Configure the actual validator
		 */		
		RangeValidator weightValidator = 
				new RangeValidator((EditText)weightField, range[0], range[1], errorMessage, true);	
		// The weight view from the layout is cast to EditText, so it must be an EditText at
		// runtime.
		addValidator(weightValidator);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        log.debug("Creating WeightActivity");
        long startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // Opens the screen with the soft keyboard showing, ready for typing the weight.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.weight);
        
        bindViews();
        initPocDateTime();
        
        log.debug("Duration of onCreate+setContentView: {}", "" + (System.currentTimeMillis() - startTime));

        // The default unit label must be in place before setPocDateTimeToNow so the matching range is
        // chosen.
        unitField.setText(MdcDevSpecProfileScale.DEFAULT_UNIT.getLabel());
        
        // A missing extra gives -1 as the container ID.
        int containerId = getIntent().getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
        
        Collection<Measurement> calc = MeasurementBundler.get(containerId).getMeasurements();
        MeasurementBundler.remove(containerId);
        
        if (!calc.isEmpty()) {
            // The first measurement becomes the one being edited and is removed from the
            // collection, so only the others go to addMeasurements.
            measurement = calc.iterator().next();
            calc.remove(measurement);
            addMeasurements(calc);
        } else {
            measurement = Measurement.createEmpty(MdcDevSpecProfileScale.MSMT_TYPE);
        }
        
        setPocDateTimeToNow();

        TextView[] textFields = new TextView[]{this.weightField};
		// The weight field's editor actions and touches are wired together with the save button.
		setEditorActionListeners(textFields, saveButton);
		setTouchListeners(textFields);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_help:
            	log.debug("Showing help for weight");
            	GuiUtil.showHelpDialog(getFragmentManager(), R.layout.weight_help);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Button callbacks
	 */
	@Override
	public void xml_dismiss(View v){
		super.xml_dismiss(v);
	}
	
	@Override
	public void xml_save(View v){
		log.debug("wa_save msmt");
		
		super.xml_save(v);
		
		// The superclass save step runs before validation. Nothing is written or persisted when a
		// range check fails, and after a successful persist the measurement reference is cleared.
		if(validateRangesWithDialog()) {
			saveMeasurement();
			persistMeasurement(measurement, true);
			measurement = null;
		} else {
			log.debug("validation failed");
		}
	}


	@Override
	protected void onCredentialsAvailable(Credentials creds) {
		// Available credentials trigger a save exactly as a press of the save button would.
		saveButton.performClick();
	}
	
	/**
	 * Wrapper/Helper method - when set readonly, hide 
	 * keyboard and mark fields accordingly
	 */
	@Override
	protected void setButtonsEnabled(boolean enabled) {
		log.debug("Setting all releavant field to readonly due to nfc touch");

		// Disabling also makes the weight field unfocusable. When disabled, the keyboard is hidden
		// and auto-commit starts on the save button.
		weightField.setEnabled(enabled);
		weightField.setFocusable(enabled);
				
		super.setButtonsEnabled(enabled);
		
		if(!enabled) {			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			enableAutoCommit(saveButton);
		}
	}
}
