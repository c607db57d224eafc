/*
 * Screen for a wellbeing answer picked from a radio group, in a coarse or precise variant. An
 * intent extra chooses the variant, which decides the layout, the observation key and the
 * measurement type. onCreate binds the views, adds a mandatory-selection validator and an entry
 * animation, then takes the first handed-over measurement or creates an empty one of the matching
 * type. Saving validates, converts the checked button to a value through the wellbeing profile,
 * writes it and the point-of-care time, persists the measurement and clears the reference.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RadioGroup;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.gui.validation.RadioGroupValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitWellbeing;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.herzmobil2.R;
import app.observation.bundle.MeasurementBundler;
import app.sync.model.SyncContract.SourceType;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WellbeingActivity extends NFCAwareActivity {
	private static final Logger log = LoggerFactory.getLogger(WellbeingActivity.class);
	
	/**
	 * Fields
	 */
	private final MdcDevSpecProfileVndAitWellbeing wellbeingProfile = new MdcDevSpecProfileVndAitWellbeing();
	/**
	 * Read once in onCreate; false when the intent or the extra is absent.
	 */
	private boolean precise;
	private RadioGroup answerGroup;
	private Button saveButton;
	
	/**
	 * Internal logic for manipulating measurements
	 */	
	private void saveAnswer() {
		log.debug("Calculating the source by comparing the provided measurement and the field values");
						
		// -1 means no button is checked, in which case neither the answer nor the time is written.
		if (answerGroup.getCheckedRadioButtonId() != -1) {
			/**
			 * Update the corresponding observation with the current value
			 */
			String obsKey = precise ? MdcDevSpecProfileVndAitWellbeing.WELLBEING_PRECISE : MdcDevSpecProfileVndAitWellbeing.WELLBEING;
			// The key and the conversion both follow precise, so with precise true the value goes
			// under the precise wellbeing key.
			String msmtValue = wellbeingProfile.getMsmtValue(answerGroup.getCheckedRadioButtonId(), precise);
			measurement.updCreaDelObservation(obsKey, msmtValue, SourceType.MANUAL, MdcDevSpecProfileVndAitWellbeing.DEFAULT_UNIT.name());
			
			/**
			 * Update point of care time stamp
			 */
			measurement.updCreaDelObservation(ObservationCode.MDC_ATTR_TIME_ABS.name(), getPocTimeText(), SourceType.MANUAL, VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
		}
	}	
	
	private LayoutAnimationController createAnimation() {		
		// Each row fades in over 50 ms while sliding down from one own height above over 100 ms.
		// The controller starts each child half the animation's duration after the previous one.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		return new LayoutAnimationController(set, 0.5f);
	}
		
	/**
	 * GUI interaction
	 */
	
	private void bindViews() {
		answerGroup = (RadioGroup) findViewById(R.id.wellbeing_answer);
		// Registers this activity's own checked-change listener on the answer group.
		answerGroup.setOnCheckedChangeListener(new WellbeingCheckedChangeListener(this));
		
		saveButton = (Button) findViewById(R.id.xml_save);
	}
	
	private boolean readPreciseExtra() {
		Intent intent = getIntent();
		return intent != null ? intent.getBooleanExtra("at.ac.valvorix.diabcare.gui.WellbeingActivity.EXTRA_IS_PRECISE", false) : false;
	}

	@Override
	protected void onMeasurementsAvailable(ArrayList<Measurement> measurements) {
		// TODO: implement
		log.warn("onMeasurement not implemented yet");

	}

	@Override
	protected void setPocDateTimeToNow() {
		log.debug("Filling fields from provided measurement: " + measurement);
		super.setPocDateTimeToNow();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		log.debug("Creating WellbeingActivity");
		
		// precise must be known before setContentView, since it picks the layout, and before any
		// empty measurement is created.
		precise = readPreciseExtra();
		if(precise)
			setContentView(R.layout.wellbeing_precise);
		else
			setContentView(R.layout.wellbeing_static);
				
		// Views are looked up in whichever layout was set, so both layouts need the answer group
		// and save button IDs.
		bindViews();
		initPocDateTime();
		
		// Validators
		addValidator(new RadioGroupValidator(answerGroup, getString(R.string.wellbeing_validation_mandatory)));
		
		// Layout animation
		LayoutAnimationController controller = createAnimation();
		answerGroup.setLayoutAnimation(controller);
		
		/**
		 * Extract measurements if they are passed as extras
		 */
        int containerId = getIntent().getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
        
        // The container is read and then removed. The first measurement becomes the one being
        // edited and the rest go to addMeasurements.
        Collection<Measurement> calc = MeasurementBundler.get(containerId).getMeasurements();
        MeasurementBundler.remove(containerId);
        
        if (!calc.isEmpty()) {
            measurement = calc.iterator().next();
            calc.remove(measurement);
            addMeasurements(calc);
        } else {
            // The empty measurement's type follows the same precise flag as the layout and key.
            measurement = Measurement.createEmpty(precise ? MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE_PRECISE : MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE);
        }
        
        setPocDateTimeToNow();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
            	log.debug("Showing help for wellbeing");
            	GuiUtil.showHelpDialog(getFragmentManager(), R.layout.wellbeing_help);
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
		log.debug("Button save clicked");
		super.xml_save(v);
		
		// The superclass save step runs first. A failed check, such as no answer chosen, skips
		// writing and persisting.
		if(validateRangesWithDialog()) {
			saveAnswer();
			persistMeasurement(measurement, true);
			measurement = null;
		}
		else {
			log.debug("validation failed");
		}
	}
	
	/**
	 * Available credentials trigger nothing on this screen.
	 */
	@Override
	protected void onCredentialsAvailable(Credentials creds) {}
	
	/**
	 * Wrapper/Helper method - when set readonly, hide 
	 * keyboard
	 */
	@Override
	protected void setButtonsEnabled(boolean enabled) {
		
		log.warn("Won't set any readonly field in form on NFC touch");

		// The radio group stays editable. On disable, only the keyboard is hidden and auto-commit
		// starts on the save button.
		if(!enabled) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			enableAutoCommit(saveButton);
		}
	}
}
