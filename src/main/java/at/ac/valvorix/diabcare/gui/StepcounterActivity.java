/*
 * Lets the user enter or confirm a step count and saves it with the point-of-care time as a manual
 * stepcounter measurement. onCreate binds the views, adds a range validator, and takes the first
 * measurement from the bundle named in the intent, or creates an empty one. setPocDateTimeToNow
 * fills the steps field from that measurement. Measurements delivered later through
 * onMeasurementsAvailable can replace it. xml_save validates the field, writes the observations,
 * persists the measurement and clears the field.
 */
package at.ac.valvorix.diabcare.gui;

import android.os.Bundle;
import android.view.Menu;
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
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.herzmobil2.R;
import app.observation.bundle.MeasurementBundler;
import app.haptics.Haptics;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepcounterActivity extends NFCAwareActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(StepcounterActivity.class);

    /**
     * Cast to EditText for the range validator, so the layout view must be an EditText.
     */
    private TextView stepsView;

    private Button saveButton;

    /**
     * Adding all the observations obtained from UI to the measurement
     */
    private void saveStepsObservations() {
        LOGGER.debug("Calculating the source by comparing the provided measurement and the field values");

        // Both observations are tagged MANUAL. The steps value is the raw field text in the
        // stepcounter's default unit.
        measurement.updCreaDelObservation(MdcDevSpecProfileVndAitStepcounter.STEPS,
                stepsView.getText().toString(),
                SyncContract.SourceType.MANUAL,
                MdcDevSpecProfileVndAitStepcounter.DEFAULT_UNIT.name());
        measurement.updCreaDelObservation(ObservationCode.MDC_ATTR_TIME_ABS.name(),
                getPocTimeText(),
                SyncContract.SourceType.MANUAL,
                VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
    }

    private void bindViews() {
        this.stepsView = (TextView) findViewById(R.id.stepcounter_steps);
        this.saveButton = (Button) findViewById(R.id.xml_save);
    }

    @Override
    protected void onMeasurementsAvailable(ArrayList<Measurement> measurementArrayList) {
        // A null list is ignored. Exactly one compatible measurement replaces the current one and
        // refills the fields. Anything else, such as an empty list, several measurements or an
        // incompatible one, shows the dismiss dialog.
        if (measurementArrayList == null) {
            LOGGER.warn("Empty measurement received in Stepcounter activity");
            return;
        }
        if (measurementArrayList.size() == 1 && MdcDevSpecProfileVndAitStepcounter.isCompatible(measurementArrayList.get(0))) {
            measurement = measurementArrayList.get(0);
            setPocDateTimeToNow();
        } else {
            showDismissDialog();
        }
    }

    @Override
    protected void setPocDateTimeToNow() {
        LOGGER.debug("Filling fields from provided measurement");
        // After the base class sets the time, the steps field is refilled from the measurement.
        // This needs stepsView bound and measurement non-null, which is why onCreate assigns both
        // before calling it.
        super.setPocDateTimeToNow();
        stepsView.setText(measurement.getValue(MdcDevSpecProfileVndAitStepcounter.STEPS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LOGGER.debug("Creating stepcounter activity");

        super.onCreate(savedInstanceState);

        // show the input method on activity start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        setContentView(R.layout.stepcounter);

        bindViews();

        initPocDateTime();

        // The range_steps array holds the minimum at index 0 and the maximum at index 1. Both also
        // go into the validation message.
        int[] rangeVals = getResources().getIntArray(R.array.range_steps);
        addValidator(new RangeValidator((EditText) stepsView, rangeVals[0],
                rangeVals[1],
                getString(R.string.range_steps_failed, rangeVals[0],
                        rangeVals[1]), true));

        // via bundle id
        int msmtId = getIntent().getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
        // The bundle is removed right after it is read, so its measurements are taken only once.
        Collection<Measurement> msmtCollection = MeasurementBundler.get(msmtId).getMeasurements();
        MeasurementBundler.remove(msmtId);
        if (!msmtCollection.isEmpty()) {
            // For example, 3 bundled measurements give a title for 3. The first becomes the edited
            // measurement, and the other 2 are passed to addMeasurements.
            setTitle(getResources().getQuantityString(R.plurals.title_activity_multi_msmt,
                    msmtCollection.size(), msmtCollection.size()));
            // extracting primary measurement to have handle on msmts.
            measurement = msmtCollection.iterator().next();
            msmtCollection.remove(measurement);
            addMeasurements(msmtCollection);
        } else {
            // Without bundled measurements, an empty stepcounter measurement is created so that
            // setPocDateTimeToNow has something to read from.
            measurement = Measurement.createEmpty(MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE);
        }

        setPocDateTimeToNow();

        TextView[] editTextViews = {stepsView};
        setEditorActionListeners(editTextViews, saveButton);
        setTouchListeners(editTextViews);
    }

    // Inflate the menu; this adds items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() != R.id.menu_help) {
            return super.onOptionsItemSelected(item);
        }
        LOGGER.debug("Showing help for stepcounter");
        GuiUtil.showHelpDialog(getFragmentManager(), R.layout.stepcounter_help);

        return true;
    }

    // cancels without saving (the msmt)
    @Override
    public void xml_dismiss(View v) {
        super.xml_dismiss(v);
    }

    @Override
    public void xml_pickDate(View v) {
        LOGGER.debug("xml_picDate");
        Haptics.getInstance(this).vibrateShort();

        showAdjustedDatePicker();
    }

    @Override
    public void xml_save(View v) {
        LOGGER.debug("sr_save msmt");
        super.xml_save(v);

        //	    validate input and save msmt...
        boolean validationOK = validateRangesWithDialog();

        // If validation fails, nothing is written and the activity stays as it is.
        if (validationOK) {
            saveStepsObservations();

            // The measurement is cleared after persisting, so it is not reused for a second save.
            persistMeasurement(measurement, true);

            measurement = null;
        } else {
            LOGGER.debug("validation failed");
        }
    }

    @Override
    protected void onCredentialsAvailable(Credentials creds) {
        // initiate saving
        saveButton.performClick();
    }

    /**
     * Changes the editable status of the steps field with the flag parameter.
     *
     * @param flag whether fields should be editable
     */
    @Override
    protected void setButtonsEnabled(boolean flag) {
        // setting all elements to read only ...
        LOGGER.debug("Setting all releavant field to readonly due to nfc touch");
        // Disabling also makes the steps field unfocusable. Only when disabling is the keyboard
        // hidden and auto commit started on the save button.
        stepsView.setEnabled(flag);
        stepsView.setFocusable(flag);

        super.setButtonsEnabled(flag);

        if (!flag) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            enableAutoCommit(saveButton);
        }
    }
}
