/*
 * Form screen for entering systolic and diastolic pressure and heart rate into a blood pressure
 * measurement. onCreate binds the inputs, registers range validators fed from integer resources
 * plus a systolic-above-diastolic order check, and loads the measurement container named in the
 * launch intent. A measurement can also arrive over NFC through onMeasurementsAvailable, which
 * replaces the edited one and refills the fields. Saving validates, copies every input into the
 * measurement as manual observations and persists it; when credentials arrive, the save button is
 * clicked programmatically.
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
import at.ac.valvorix.commons.gui.validation.NumberOrderValidator;
import at.ac.valvorix.commons.gui.validation.RangeValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileBp;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.herzmobil2.R;

import app.sync.model.SyncContract;
import app.nfc.NfcHelper;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.observation.bundle.MeasurementBundler;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressureActivity extends NFCAwareActivity {

  private static final Logger LOG = LoggerFactory.getLogger(BloodPressureActivity.class);

  private EditText systolicInput;
  private EditText diastolicInput;
  private EditText heartRateInput;
  private TextView systolicUnitView;
  private TextView diastolicUnitView;
  private TextView heartRateUnitView;
  private Button saveButton;

  /**
   * Unlike the activity form, all three values and the time are written on every save, including
   * an empty string when a field is blank. Validation in xml_save runs before this.
   */
  private void updateObservations() {
    LOG.debug("Calculating the source by comparing the provided measurement and the field values");

    //Update blood pressure values for systolic
    measurement.updCreaDelObservation(
        MdcDevSpecProfileBp.SYSTOLIC,
        systolicInput.getText().toString(),
        SyncContract.SourceType.MANUAL,
        MdcDevSpecProfileBp.DEFAULT_UNIT_BP.name());

    //Update blood pressure values for diastolic
    measurement.updCreaDelObservation(
        MdcDevSpecProfileBp.DIASTOLIC,
        diastolicInput.getText().toString(),
        SyncContract.SourceType.MANUAL,
        MdcDevSpecProfileBp.DEFAULT_UNIT_BP.name());

    //Update heart rate
    measurement.updCreaDelObservation(
        MdcDevSpecProfileBp.HEART_RATE,
        heartRateInput.getText().toString(),
        SyncContract.SourceType.MANUAL,
        MdcDevSpecProfileBp.DEFAULT_UNIT_HEART_RATE.name());

    // The point-of-care time is written on every save, in RFC 3339 form.
    measurement.updCreaDelObservation(
            ObservationCode.MDC_ATTR_TIME_ABS.name(),
            getPocTimeText(),
            SyncContract.SourceType.MANUAL,
            VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
  }

  private void bindViews() {
    systolicInput = (EditText) findViewById(R.id.bp_systole);
    diastolicInput = (EditText) findViewById(R.id.bp_diastole);
    heartRateInput = (EditText) findViewById(R.id.bp_heartrate);

    systolicUnitView = (TextView)findViewById(R.id.bp_systole_unit);
    diastolicUnitView = (TextView)findViewById(R.id.bp_diastole_unit);
    heartRateUnitView = (TextView)findViewById(R.id.bp_heartrate_unit);
    saveButton = (Button)findViewById(R.id.xml_save);
  }

  /**
   * Accepts only a list of exactly one measurement that the blood pressure profile reports as
   * compatible; two measurements or a foreign type open the dismiss dialog instead, and null is
   * only logged.
   */
  @Override
  public void onMeasurementsAvailable(ArrayList<Measurement> m) {
    if(m == null) {
      LOG.warn("Empty measurement received in BloodPressureActivity");
      return;
    }
    if (m.size() != 1 || ! MdcDevSpecProfileBp.isCompatible(m.get(0))) {
      showDismissDialog();
      return;
    }
    // The received measurement replaces the one being edited, then the fields are refilled from it
    // and default NFC dispatch is enabled again.
    measurement = m.get(0);
    setPocDateTimeToNow();
    NfcHelper.enableDefaultDispatch(this);
  }

  @Override
  protected void setPocDateTimeToNow() {
    LOG.debug("Filling fields from provided measurement: " + measurement);
    super.setPocDateTimeToNow();
    // Each input is overwritten with the value the current measurement holds, so calling this
    // needs a non-null measurement.
    systolicInput.setText(measurement.getValue(MdcDevSpecProfileBp.SYSTOLIC));
    diastolicInput.setText(measurement.getValue(MdcDevSpecProfileBp.DIASTOLIC));
    heartRateInput.setText(measurement.getValue(MdcDevSpecProfileBp.HEART_RATE));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    LOG.debug("Creating BloodPressureActivity");
    super.onCreate(savedInstanceState);

    setContentView(R.layout.blood_pressure);

    bindViews();

    initPocDateTime();

    systolicUnitView.setText(MdcDevSpecProfileBp.DEFAULT_UNIT_BP.getLabel());
    diastolicUnitView.setText(MdcDevSpecProfileBp.DEFAULT_UNIT_BP.getLabel());
    heartRateUnitView.setText(MdcDevSpecProfileBp.DEFAULT_UNIT_HEART_RATE.getLabel());

    // Each range array is read as index 0 for the minimum and index 1 for the maximum; for
    // example, a systolic array of {80, 250} would reject values outside 80 to 250 and put both
    // numbers into the error message.
    int[] rangeListSys = getResources().
        getIntArray(R.array.range_blood_pressure_systolic);
    int[] rangeListDia = getResources().
        getIntArray(R.array.range_blood_pressure_diastolic);
    int[] rangeListHr = getResources().
        getIntArray(R.array.range_blood_pressure_heartrate);

    addValidator(
        new RangeValidator(
            systolicInput,
            rangeListSys[0],
            rangeListSys[1],
            getString(R.string.range_systolic_failed, rangeListSys[0], rangeListSys[1]),
            true));

    addValidator(
        new RangeValidator(
            diastolicInput,
            rangeListDia[0],
            rangeListDia[1],
            getString(R.string.range_diastolic_failed, rangeListDia[0], rangeListDia[1]),
            true));

    addValidator(
        new RangeValidator(
            heartRateInput,
            rangeListHr[0],
            rangeListHr[1],
            getString(R.string.range_heartrate_failed, rangeListHr[0], rangeListHr[1]),
            true));

    // Compares the two pressure inputs against each other, separately from the range checks above.
    addValidator(
        new NumberOrderValidator(
            systolicInput, diastolicInput, getString(R.string.compare_sys_dia_failed)));

    // The first measurement of the container is edited here, the remaining ones
    // are kept and saved along with it. Without any, an empty measurement is created.
    int mcId = getIntent().getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
    final Collection<Measurement> measurements = MeasurementBundler.get(mcId).getMeasurements();
    MeasurementBundler.remove(mcId);
    if (!measurements.isEmpty()) {
        // The title uses the size before the first measurement is taken out, so a container of 3
        // selects the plural form for 3.
        setTitle(getResources().
              getQuantityString(R.plurals.title_activity_multi_msmt, measurements.size(), measurements.size()));
      // The first measurement from the iterator is edited; the rest are removed from this
      // collection and stored alongside it.
      measurement = measurements.iterator().next();
      measurements.remove(measurement);
      this.addMeasurements(measurements);
    } else {
      measurement = Measurement.createEmpty(MdcDevSpecProfileBp.MSMT_TYPE);
    }

    setPocDateTimeToNow();

    // Editor actions on all three inputs are wired to the save button.
    setEditorActionListeners(new TextView[]{systolicInput, diastolicInput, heartRateInput}, saveButton);
  }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            LOG.debug("Showing help for bloodpressure");
            GuiUtil.showHelpDialog(getFragmentManager(), R.layout.blood_pressure_help);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Button listener for xml_dismiss
   * @param v calling View instance.
   */
  @Override
  public void xml_dismiss(View v) {
    super.xml_dismiss(v);
  }

  @Override
  public void xml_save(View v) {
    LOG.debug("Button save clicked");
    super.xml_save(v);

    // Observations are written and stored only if every validator passes.
    if(validateRangesWithDialog()) {
      updateObservations();
      persistMeasurement(measurement, true);
      // After a successful save the field is null until a new measurement is assigned.
      measurement = null;
    }
    else {
      LOG.debug("validation failed");
    }
  }

  @Override
  protected void onCredentialsAvailable(Credentials credentials) {
    // Simulates a tap on the save button, so the same click handling as a manual tap runs,
    // validation included.
    saveButton.performClick();
  }

  /**
   * Toggles both enabled and focusable on each input, so a disabled field can neither be edited
   * nor take focus. When disabling, the keyboard is hidden and the save button gets auto-commit.
   */
  @Override
  protected void setButtonsEnabled(boolean enabled) {
    LOG.debug("Setting all relevant field to readonly due to nfc touch");
    // Setting all relevant field to readonly due to nfc touch
    systolicInput.setEnabled(enabled);
    systolicInput.setFocusable(enabled);
    diastolicInput.setEnabled(enabled);
    diastolicInput.setFocusable(enabled);
    heartRateInput.setEnabled(enabled);
    heartRateInput.setFocusable(enabled);
    super.setButtonsEnabled(enabled);
    if(!enabled) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        enableAutoCommit(saveButton);
    }
  }
}
