/*
 * Form screen for recording a physical activity: the user picks a type and an intensity from two
 * single-choice lists and may enter a duration. onCreate takes the measurement container named in
 * the launch intent, edits its first measurement and passes the rest to addMeasurements, or starts
 * from an empty activity measurement. On save, after the superclass handler and range validation,
 * updateObservations copies the form into the measurement as manual observations and
 * persistMeasurement stores it. List positions map by index onto the profile's wire-code and
 * drawable arrays, so those arrays must keep the order of the string resources.
 */
package at.ac.valvorix.diabcare.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.gui.TextIconAdapter;
import at.ac.valvorix.commons.gui.validation.ListSelectionValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitActivity;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.herzmobil2.R;

import app.sync.model.SyncContract;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.observation.bundle.MeasurementBundler;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityActivity extends NFCAwareActivity {

  static final Logger LOG = LoggerFactory.getLogger(ActivityActivity.class);

  private ListView typeList;
  private ListView intensityList;
  private TextView durationView;
  private TextView durationUnitView;
  private Button saveButton;
  private String[] activityNames;
  private String[] intensityNames;

  /**
   * One listener instance serves both lists.
   */
  private final AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

  /**
   * Writes only the parts the user actually filled in; the point-of-care time is added only when
   * at least one of them was written.
   */
  private void updateObservations() {
    LOG.debug("Calculating the source by comparing the provided measurement and the field values");

    boolean updatePoc = false;

    // getCheckedItemPosition returns -1 when no row is checked, which skips the type observation.
    // A checked row indexes the wire-code array directly, e.g. the third row (position 2) writes
    // DEFAULT_ACT_TYPE_WIRE[2].
    int activity = typeList.getCheckedItemPosition();
    if(activity != -1) {
      String code = MdcDevSpecProfileVndAitActivity.DEFAULT_ACT_TYPE_WIRE[activity];
      measurement.updCreaDelObservation(
              MdcDevSpecProfileVndAitActivity.TYPE,
              code,
              SyncContract.SourceType.MANUAL,
              MdcDevSpecProfileVndAitActivity.DEFAULT_UNIT_TYPE.name());
      updatePoc = true;
    }

    // Intensity is optional here (no validator is registered for it) and uses the same
    // position-to-wire-code mapping as the type list.
    int intensity = intensityList.getCheckedItemPosition();
    if(intensity != -1) {
      String code = MdcDevSpecProfileVndAitActivity.DEFAULT_ACT_INTENSITY_WIRE[intensity];
      measurement.updCreaDelObservation(
              MdcDevSpecProfileVndAitActivity.INTENSITY,
              code,
              SyncContract.SourceType.MANUAL,
              MdcDevSpecProfileVndAitActivity.DEFAULT_UNIT_INTENSITY.name());
      updatePoc = true;
    }

    // An empty duration field writes nothing; any non-empty text is passed on as it stands.
    if(durationView.getText().length() > 0) {
      measurement.updCreaDelObservation(
              MdcDevSpecProfileVndAitActivity.DURATION,
              durationView.getText().toString(),
              SyncContract.SourceType.MANUAL,
              MdcDevSpecProfileVndAitActivity.DEFAULT_UNIT_DURATION.name());
      updatePoc = true;
    }

    // The timestamp goes in as RFC 3339 text and uses the same manual source as the values it
    // dates.
    if(updatePoc) {
      measurement.updCreaDelObservation(
              ObservationCode.MDC_ATTR_TIME_ABS.name(),
              getPocTimeText(),
              SyncContract.SourceType.MANUAL,
              VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
    }
  }

  /**
   * Builds the entry animation shared by both lists: each row fades in over 50 ms while sliding
   * down from one row-height above over 100 ms.
   */
  private LayoutAnimationController createLayoutAnimation() {
    AnimationSet set = new AnimationSet(true);

    Animation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(50);
    set.addAnimation(animation);

    animation = new TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
    );
    animation.setDuration(100);
    set.addAnimation(animation);

    // The delay is a fraction of the set's duration (its longest child, 100 ms), so each row
    // starts about 50 ms after the one before it.
    return new LayoutAnimationController(set, 0.5f);
  }

  private void bindViews() {
    durationView = (TextView) findViewById(R.id.act_duration);
    durationUnitView = (TextView) findViewById(R.id.act_duration_unit);

    typeList = (ListView) findViewById(R.id.act_type);
    intensityList = (ListView) findViewById(R.id.act_intensity);
    saveButton = (Button)findViewById(R.id.xml_save);
  }

  @Override
  protected void onMeasurementsAvailable(ArrayList<Measurement> m) {
    LOG.warn("onMeasurement not implemented yet");
  }

  @Override
  protected void setPocDateTimeToNow() {
    LOG.debug("Filling fields from provided measurement: " + measurement);
    super.setPocDateTimeToNow();
    // Refills the duration field from the current measurement after the superclass sets the time;
    // measurement must not be null at this point.
    durationView.setText(measurement.getValue(MdcDevSpecProfileVndAitActivity.DURATION));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    LOG.debug("Creating ActivityActivity");

    // The human-readable names must line up index by index with the profile's drawable and
    // wire-code arrays.
    activityNames = getResources().getStringArray(R.array.activity_human);
    intensityNames = getResources().getStringArray(R.array.intensity_human);

    setContentView(R.layout.activity);

    bindViews();

    // Runs before the measurement is chosen; the later setPocDateTimeToNow call depends on the
    // measurement already being set.
    initPocDateTime();

    durationUnitView.setText(MdcDevSpecProfileVndAitActivity.DEFAULT_UNIT_DURATION.getLabel());

    typeList.setAdapter(new TextIconAdapter(
            this,
            R.layout.activity_type_entry,
            activityNames,
            MdcDevSpecProfileVndAitActivity.DEFAULT_ACT_TYPE_DRAWABLES));

    intensityList.setAdapter(new TextIconAdapter(
            this,
            R.layout.activity_intensity_entry,
            intensityNames,
            MdcDevSpecProfileVndAitActivity.DEFAULT_ACT_INTENSITY_DRAWABLES));

    typeList.setTextFilterEnabled(true);
    typeList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    typeList.setOnItemClickListener(itemClickListener);
    // Only the type selection is mandatory; save is refused while no type is checked.
    addValidator(new ListSelectionValidator(typeList, getString(R.string.activity_validation_type_mandatory)));

    intensityList.setTextFilterEnabled(true);
    intensityList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    intensityList.setOnItemClickListener(itemClickListener);

    LayoutAnimationController layoutAnimation = createLayoutAnimation();
    typeList.setLayoutAnimation(layoutAnimation);
    intensityList.setLayoutAnimation(layoutAnimation);

    this.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    // The first measurement of the container is edited here, the remaining ones
    // are kept and saved along with it. Without any, an empty measurement is created.
    int mcId = getIntent().getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
    // The container is read once and then removed from the bundler, so a second lookup with this
    // id does not find the same container again. If the intent has no container id, -1 is used.
    final Collection<Measurement> measurements = MeasurementBundler.get(mcId).getMeasurements();
    MeasurementBundler.remove(mcId);
    if (!measurements.isEmpty()) {
      // The first measurement from the iterator becomes the edited one; it is removed from the
      // collection before the rest are handed on, so it is not added twice.
      measurement = measurements.iterator().next();
      measurements.remove(measurement);
      this.addMeasurements(measurements);
    } else {
      measurement = Measurement.createEmpty(MdcDevSpecProfileVndAitActivity.MSMT_TYPE);
    }

    // Called only now because the override reads the duration from the measurement chosen above.
    setPocDateTimeToNow();

    setEditorActionListener(durationView, saveButton);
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
      LOG.debug("Showing help for activity");
      GuiUtil.showHelpDialog(getFragmentManager(), R.layout.activity_help);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Button listener for xml_dismiss
   *
   * @param v calling View instance.
   */
  @Override
  public void xml_dismiss(View v) {
    super.xml_dismiss(v);
  }

  @Override
  public void xml_save(View v) {
    LOG.debug("Button save clicked");
    // The superclass handler runs before validation, whatever the result of the checks below.
    super.xml_save(v);

    // Observations are written and stored only when every registered validator passes; otherwise
    // the measurement stays unchanged.
    if(validateRangesWithDialog()) {
      updateObservations();
      persistMeasurement(measurement, true);

      // After a successful save the field is null, so any later path that reads the measurement
      // has to assign a new one first.
      measurement = null;
    }
    else {
      LOG.debug("validation failed");
    }
  }

  /**
   * Unlike the blood pressure form, no input is disabled here; whatever the enabled value, only
   * auto-commit is started on the save button.
   */
  @Override
  protected void setButtonsEnabled(boolean enabled) {
    LOG.warn("Won't set any readonly field in form on NFC touch");
    enableAutoCommit(saveButton);
  }

  @Override
  protected void onCredentialsAvailable(Credentials credentials) {
  }

}
