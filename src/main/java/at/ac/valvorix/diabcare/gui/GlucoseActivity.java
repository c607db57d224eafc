/*
 * Edits one blood-glucose measurement through a value field, a unit label and spinners for sample
 * type, health and meal, then stores the entries as manual observations. onCreate takes the first
 * measurement from a bundle container and fills the fields from it in setPocDateTimeToNow. It then
 * overlays a referenced measurement in loadMeasurement, which locks each field it fills and lists
 * it in disabledFields. On save, xml_save checks the range, and saveObservations writes every
 * field not in disabledFields plus the time. Spinner positions index the MdcDevSpecProfileGlucose
 * lists, so the resource arrays must keep those lists' order.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.gui.validation.RangeValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.herzmobil2.R;
import app.observation.bundle.MeasurementBundler;
import app.nomenclature.Dimension;
import app.nomenclature.GlucoseContext;
import app.nomenclature.NotProvidedValue;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlucoseActivity extends NFCAwareActivity {
    static final Logger log = LoggerFactory.getLogger(GlucoseActivity.class);

    /**
     * Spinner adapter filled from a string-array resource. items keeps the full array so
     * ValuesFilter can pick entries by their index in GLUCOSE_TYPES. The second constructor
     * argument names the string array, and the third is passed to ArrayAdapter as its item layout.
     */
    private static final class SelectableArrayAdapter extends ArrayAdapter<CharSequence> {
        Filter filter;
        List<CharSequence> items = new ArrayList<CharSequence>();

        public SelectableArrayAdapter(Context context, int resource, int textViewResourceId) {
            super(context, textViewResourceId);

            String[] rawItems = context.getResources().getStringArray(resource);
            for (int i=0; i<rawItems.length; i++) {
                items.add(rawItems[i]);
            }

            this.addAll(items);
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new ValuesFilter();
            }
            return filter;
        }

        /**
         * ArrayAdapter returns the position as the id, so the health and meal ids read in
         * saveObservations are spinner positions.
         */
        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        private final class ValuesFilter extends Filter {
            /**
             * Only a null constraint produces values: each item whose GLUCOSE_TYPES entry at the
             * same index is in SELECTABLE_TYPES is kept, in array order. For example, if entries 0
             * and 2 are selectable, the result holds items 0 and 2 with count 2. Any other
             * constraint returns results that carry no values.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                log.debug("filter perform filtering: " + constraint);
                FilterResults filterResults = new FilterResults();

                // in this case we always use the selectable types
                if (constraint == null) {
                    log.debug("Performing match against SELECTABLE");
                    List<CharSequence> newValues = new ArrayList<CharSequence>();
                    for (int i=0; i<MdcDevSpecProfileGlucose.GLUCOSE_TYPES.size(); i++) {
                        if (MdcDevSpecProfileGlucose.SELECTABLE_TYPES.contains(MdcDevSpecProfileGlucose.GLUCOSE_TYPES.get(i))) {
                            log.debug(MdcDevSpecProfileGlucose.GLUCOSE_TYPES.get(i) + " is selectable");
                            newValues.add(items.get(i));
                        }
                    }

                    filterResults.values = newValues;
                    filterResults.count = newValues.size();
                }

                return filterResults;
            }

            /**
             * Replaces the adapter contents with the filtered list in order;
             * notifyDataSetInvalidated afterwards tells attached views that the earlier data is
             * gone.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log.debug("filter publish results");

                List<CharSequence> filtered = (List<CharSequence>) results.values;

                notifyDataSetChanged();
                clear();
                for (int i = 0, l = filtered.size(); i < l; i++)
                    add(filtered.get(i));
                notifyDataSetInvalidated();
            }
        }
    }

    private Spinner typeSpinner;
    private TextView glucoseView;
    private TextView unitView;
    Spinner mealSpinner;
    Spinner healthSpinner;
    private Button saveButton;

    /**
     * Codes of fields whose value came from the referenced measurement. It is created in
     * loadMeasurement, which runs at the end of onCreate, and read in saveObservations, so saving
     * before that point would find it null.
     */
    private Collection<String> disabledFields;


    /**
     * This decides which list the type spinner position indexes when saving. It stays true while
     * the spinner shows only selectable types, and setPocDateTimeToNow clears it once the full list is
     * shown for an existing value.
     */
    boolean selectableTypesOnly = true;

    /**
     * Called only from xml_save after validation has passed. Returning early on an empty value
     * skips only the observation updates; xml_save still calls persistMeasurement afterwards.
     */
    private void saveObservations() {
        log.debug("Calculating the source by comparing the provided measurement and the field values");
        // if glucose value is empty -> finish without saving
        if (isGlucoseEmpty()) {
            finish();
            return;
        }

        // A glucose value from the referenced measurement was locked in loadMeasurement, so in
        // that case neither the value nor the type is written here.
        if (!disabledFields.contains(MdcDevSpecProfileGlucose.MSMT_TYPE)) {
            // only whitespace was entered - store the value as not provided
            if (glucoseView.getText().toString().trim().isEmpty()) {
                // For example, input of three spaces passes isGlucoseEmpty but trims to nothing,
                // so NOT_PROVIDED is stored under the default type with the default unit.
                measurement.updCreaDelObservation(
                        MdcDevSpecProfileGlucose.GLUCOSE_DEFAULT,
                        NotProvidedValue.NOT_PROVIDED.name(), SyncContract.SourceType.MANUAL,
                        MdcDevSpecProfileGlucose.GLUCOSE_UNIT_DEFAULT.name());
            }
            else {
                // The default is always replaced below. The flag picks the list that matches the
                // spinner contents built by selectGlucoseType: the selectable subset or the full
                // list.
                String type = MdcDevSpecProfileGlucose.GLUCOSE_DEFAULT;
                if (selectableTypesOnly) {
                    type = MdcDevSpecProfileGlucose.SELECTABLE_TYPES.get(typeSpinner.getSelectedItemPosition());
                }
                else {
                    type = MdcDevSpecProfileGlucose.GLUCOSE_TYPES.get(typeSpinner.getSelectedItemPosition());
                }

                measurement.updCreaDelObservation(
                        type,
                        glucoseView.getText().toString(),
                        SyncContract.SourceType.MANUAL,
                        MdcDevSpecProfileGlucose.GLUCOSE_UNIT_DEFAULT.name());

                // check if we shall add a special location value
                addSampleLocation(type);
            }
        }
        // the health is set and was not disabled
        if (!disabledFields.contains(MdcDevSpecProfileGlucose.CTX_HEALTH)) {
            // The id is the spinner position, so position 0 stores nothing and position k stores
            // SELECTABLE_HEALTH.get(k). The string array behind the spinner must therefore follow
            // that list's order.
            if (healthSpinner.getSelectedItemId() != 0) {
                measurement.updCreaDelObservation(MdcDevSpecProfileGlucose.CTX_HEALTH,
                        MdcDevSpecProfileGlucose.SELECTABLE_HEALTH.get((int) healthSpinner.getSelectedItemId()),
                        SyncContract.SourceType.MANUAL,
                        Dimension.MDC_DIM_DIMLESS.toString());
            }
        }

        if (!disabledFields.contains(MdcDevSpecProfileGlucose.CTX_MEAL)) {
            // Same position mapping as for health, but against SELECTABLE_MEAL.
            if (mealSpinner.getSelectedItemId() != 0) {
                measurement.updCreaDelObservation(MdcDevSpecProfileGlucose.CTX_MEAL,
                        MdcDevSpecProfileGlucose.SELECTABLE_MEAL.get((int) mealSpinner.getSelectedItemId()),
                        SyncContract.SourceType.MANUAL,
                        Dimension.MDC_DIM_DIMLESS.toString());
            }
        }

        // now everything manual is updated fill in the time
        measurement.updCreaDelObservation(
                ObservationCode.MDC_ATTR_TIME_ABS.name(),
                getPocTimeText(),
                SyncContract.SourceType.MANUAL,
                VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
    }

    /**
     * Must run after setContentView, since findViewById looks in the inflated layout. The type
     * listener is attached here, before any adapter is set.
     */
    private void bindViews() {
        glucoseView = (TextView) findViewById(R.id.glucose_glucose);
        unitView = (TextView) findViewById(R.id.glucose_glucose_unit);
        typeSpinner = (Spinner) findViewById(R.id.glucose_type);
        mealSpinner = (Spinner) findViewById(R.id.glucose_meal);
        healthSpinner = (Spinner) findViewById(R.id.glucose_health);
        saveButton = (Button) findViewById(R.id.xml_save);

        typeSpinner.setOnItemSelectedListener(new GlucoseTypeSelectedListener(this));
    }

    /**
     * Shows the default unit label; setPocDateTimeToNow and loadMeasurement may replace it with a
     * measurement's own unit.
     */
    private void showUnit() {
        unitView.setText(MdcDevSpecProfileGlucose.GLUCOSE_UNIT_DEFAULT.getLabel());
    }

    /**
     * Only a truly empty string counts here; whitespace-only input is handled separately in
     * saveObservations.
     */
    private boolean isGlucoseEmpty() {
        return glucoseView.getText().toString().isEmpty();
    }

    /**
     * The unit is read from the label, so this must run after setPocDateTimeToNow has set it. Any label
     * other than mmol/l gets the mg/dl limits. Element 0 is the lower bound and element 1 the
     * upper.
     */
    private void setupRangeChecker() {
        int[] rangeLimits;
        if (Dimension.MDC_DIM_MILLI_MOLE_PER_L.getLabel().equals(unitView.getText())) {
            log.debug("Setting range checker for mmol/l");
            rangeLimits = this.getResources().getIntArray(R.array.range_blood_sugar_mmol_per_l);
        } else {
            log.debug("Setting range checker for mg/dl");
            rangeLimits = this.getResources().getIntArray(R.array.range_blood_sugar_mg_per_dl);
        }

        // The failure message is formatted with the lower bound, the upper bound and the current
        // unit text, in that order.
        String validationFailed = getString(R.string.range_sugar_failed, rangeLimits[0], rangeLimits[1], unitView.getText());
        addValidator(new RangeValidator((EditText) glucoseView, rangeLimits[0], rangeLimits[1], validationFailed));
    }

    /**
     * Runs the base class's time setup first, then fills the fields from the observations of
     * measurement itself. It is called from onCreate after measurement is assigned and before
     * loadMeasurement.
     */
    @Override
    protected void setPocDateTimeToNow() {
        log.debug("Filling fields from provided measurement");
        super.setPocDateTimeToNow();
        // check if we've a glucose value and if so fill it in
        MdcDevSpecProfileGlucose.GlucoseValue val = MdcDevSpecProfileGlucose.getGlucoseValue(measurement.getObservations());
        if (val != null) {
            log.debug("Got glucose value: " + val);
            glucoseView.setText(measurement.getValue(val.type));
            // The label is replaced only when the observation carries a non-empty unit string,
            // which is looked up as a Dimension name.
            if (measurement.getUnit(val.type) != null && measurement.getUnit(val.type).length() > 0) {
                unitView.setText(Dimension.valueOf(measurement.getUnit(val.type)).getLabel());
            }
            selectableTypesOnly = false;
        }

        // Placed after the unit label is settled for this measurement, because the limits depend
        // on that label.
        setupRangeChecker();


        // now select the correct type
        selectGlucoseType(val);

        // apply any given health and meal pre selection
        applyHealthSelection(measurement.getValue(MdcDevSpecProfileGlucose.CTX_HEALTH));
        applyMealSelection(measurement.getValue(MdcDevSpecProfileGlucose.CTX_MEAL));
    }

    /**
     * Builds a fresh adapter on each call, so a later call discards an earlier selection;
     * loadMeasurement relies on this to let the referenced value win. An empty or null
     * preselection leaves the spinner at position 0 and enabled.
     */
    private void applyHealthSelection(String preselection) {
        ArrayAdapter<CharSequence> adapter =
                new SelectableArrayAdapter(this, R.array.mdc_ctxt_glu_health, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        healthSpinner.setAdapter(adapter);

        // a pre selection is applied and locks the spinner
        if (!TextUtils.isEmpty(preselection)) {
            log.debug("we've got a health pre selection: " + preselection);
            // The index into SELECTABLE_HEALTH is used as the spinner position, which matches the
            // position-to-list mapping used when saving.
            int adapterIdx = MdcDevSpecProfileGlucose.SELECTABLE_HEALTH.indexOf(preselection);
            healthSpinner.setSelection(adapterIdx);
            healthSpinner.setEnabled(false);
        }
    }

    /**
     * Mirrors applyHealthSelection for the meal spinner and SELECTABLE_MEAL.
     */
    private void applyMealSelection(String preselection) {
        ArrayAdapter<CharSequence> adapter =
                new SelectableArrayAdapter(this, R.array.mdc_ctxt_glu_meal, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mealSpinner.setAdapter(adapter);

        // a pre selection is applied and locks the spinner
        if (!TextUtils.isEmpty(preselection)) {
            log.debug("we've got a meal pre selection: " + preselection);
            int adapterIdx = MdcDevSpecProfileGlucose.SELECTABLE_MEAL.indexOf(preselection);
            mealSpinner.setSelection(adapterIdx);
            mealSpinner.setEnabled(false);
        }
    }

    // region LifeCycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound before setPocDateTimeToNow, which runs before
        // loadMeasurement so referenced values overwrite and lock the fields last.
        log.debug("Creating GlucoseActivity");

        super.onCreate(savedInstanceState);



        // set screen layout, bind views, and init screen
        setContentView(R.layout.glucose);
        bindViews();
        initPocDateTime();
        showUnit();

        Intent intent = getIntent();

        // fill in any given readings
        int containerId = intent.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
        // A missing extra yields -1. The container is removed right after it is read, so its
        // measurements can be taken only once.
        List<Measurement> measurements = (List<Measurement>) MeasurementBundler.get(containerId).getMeasurements();

        // clean up the container
        MeasurementBundler.remove(containerId);

        // For example, three measurements set a title for 3, make the first one the edited
        // measurement and pass the remaining two to addMeasurements. A null or empty list starts a
        // new empty glucose measurement.
        if (measurements != null && measurements.size() > 0) {
            this.setTitle(getResources().getQuantityString(R.plurals.title_activity_multi_msmt,
                    measurements.size(), measurements.size()));

            measurement = measurements.get(0);
            measurements.remove(0);
            addMeasurements(measurements);
        }
        else {
            measurement = Measurement.createEmpty(MdcDevSpecProfileGlucose.MSMT_TYPE);
        }
        // Must follow the assignment of measurement, because it reads that measurement's
        // observations.
        setPocDateTimeToNow();

        // set us up as an action submit listener on the EditTexts
        setEditorActionListeners(new TextView[] {glucoseView}, saveButton);

        // set us up as a touch listeners on the EditTexts
        setTouchListeners(new View[] {glucoseView, typeSpinner, mealSpinner, healthSpinner});

        // Loaded after the fields are filled, so loadMeasurement overwrites and locks them last;
        // loadMeasurement also creates disabledFields.
        Measurement paired = super.loadReferencedMeasurement(intent);
        log.debug("We retrieved the referenced measurement: " + paired);
        // now initialize all view contents
        loadMeasurement(paired);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                log.debug("Showing help for glucose");
                GuiUtil.showHelpDialog(getFragmentManager(),
                        R.layout.glucose_help);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // endregion

    // region UI Callbacks
    @Override
    public void xml_dismiss(View view) {
        super.xml_dismiss(view);
    }

    /**
     * The base handler runs first. Only a passing range check leads to saving and persisting,
     * after which the reference to the edited measurement is dropped.
     */
    @Override
    public void xml_save(View view) {
        super.xml_save(view);
        if (validateRangesWithDialog()) {
            saveObservations();

            persistMeasurement(measurement, true);
            measurement = null;
        }
        else {
            log.debug("validation failed");
            return;
        }
    }
    // endregion


    @Override
    protected void onMeasurementsAvailable(ArrayList<Measurement> measurements) {
        // A null list is only logged. For any other list the dismiss dialog is shown, and the list
        // itself is not read here.
        if (measurements == null){
            log.warn("Empty measurement received in GlucoseActivity");
            return;
        }

        // tell the user what we've done
        showDismissDialog();
    }

    @Override
    protected void onCredentialsAvailable(Credentials credentials) {
        // disable any autosave countdown
        cancelAutoCommit();

        // Runs the save button's click handling as if the user had pressed it; the autosave
        // countdown was cancelled just before this.
        saveButton.performClick();
    }

    @Override
    protected void setButtonsEnabled(boolean enabled) {
        glucoseView.setEnabled(enabled);
        glucoseView.setFocusable(enabled);
        super.setButtonsEnabled(enabled);
        // Only disabling hides the keyboard and starts the autosave countdown on saveButton;
        // enabling does not cancel the countdown in this method.
        if (!enabled) {
            // collapse input to get an unobscured view of countdown
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // start the auto commit countdown
            enableAutoCommit(saveButton);
        }
    }

    // region Internal Logic
    private void loadMeasurement(Measurement paired) {
        // Always created fresh, even when paired is null, in which case saveObservations treats
        // every field as editable.
        disabledFields = new ArrayList<String>();
        // fill in values of the referenced measurement
        if (paired != null) {
            MdcDevSpecProfileGlucose.GlucoseValue val = MdcDevSpecProfileGlucose.getGlucoseValue(paired.getObservations());
            if (val != null) {
                log.debug("The referenced measurement contains a glucose value - disable field");
                // Uses the parsed value directly, not the measurement's getValue as
                // setPocDateTimeToNow does.
                glucoseView.setText(val.value);
                if (!TextUtils.isEmpty(paired.getUnit(val.type))) {
                    unitView.setText(Dimension.valueOf(paired.getUnit(val.type)).getLabel());
                }
                glucoseView.setEnabled(false);
                unitView.setEnabled(false);
                // Recording the type code makes saveObservations skip the value, the type and the
                // sample location.
                disabledFields.add(MdcDevSpecProfileGlucose.MSMT_TYPE);
                // now also fill in the type
                selectGlucoseType(val);
            }

            // now fill in the meal
            if (paired.containsObservation(MdcDevSpecProfileGlucose.CTX_MEAL)) {
                log.debug("We've a meal info");
                // Recorded as disabled so that saving keeps the referenced meal instead of writing
                // the spinner position; applyMealSelection also locks the spinner.
                disabledFields.add(MdcDevSpecProfileGlucose.CTX_MEAL);
                applyMealSelection(paired.getValue(MdcDevSpecProfileGlucose.CTX_MEAL));
            }

            // now fill in the health
            if (paired.containsObservation(MdcDevSpecProfileGlucose.CTX_HEALTH)) {
                log.debug("We've health info");
                // Same as for meal: saving leaves the referenced health value untouched.
                disabledFields.add(MdcDevSpecProfileGlucose.CTX_HEALTH);
                applyHealthSelection(paired.getValue(MdcDevSpecProfileGlucose.CTX_HEALTH));
            }
        }
    }

    /**
     * Only the control-solution type adds an observation, and it is marked GENERATED, unlike the
     * user-entered observations; every other type changes nothing.
     */
    private void addSampleLocation(String type) {
        log.debug("Adding additional sample location for given types");
        // we also handle the sample location for control solution
        if (ObservationCode.MDC_CONC_GLU_CONTROL.toString().equals(type)) {
            log.debug("Adding location ctrl");
            measurement.updCreaDelObservation(
                    ObservationCode.MDC_CTXT_GLU_SAMPLELOCATION.toString(),
                    GlucoseContext.MDC_CTXT_GLU_SAMPLELOCATION_CTRLSOLUTION.toString(),
                    SyncContract.SourceType.GENERATED,
                    Dimension.MDC_DIM_DIMLESS.name());
        }
    }

    /**
     * Installs a new type adapter that holds the full resource array. With a value, the spinner
     * position is the value's GLUCOSE_TYPES index and the spinner is locked. Without one, the list
     * shrinks to the selectable types, so in saveObservations position k maps to
     * SELECTABLE_TYPES.get(k); this needs both lists in the same relative order.
     */
    private void selectGlucoseType(MdcDevSpecProfileGlucose.GlucoseValue glu) {
        ArrayAdapter<CharSequence> adapter =
                new SelectableArrayAdapter(this, R.array.mdc_dev_spec_profile_glucose_type,
                        android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

        if (glu != null) {
            // if we were given a type don't allow the user to manually select a type
            log.debug("we've got a type previously selected: " + glu.type);
            int adapterIdx = MdcDevSpecProfileGlucose.GLUCOSE_TYPES.indexOf(glu.type);
            typeSpinner.setSelection(adapterIdx);
            typeSpinner.setEnabled(false);
        }
        else {
            log.debug("We don't have a type -> will limit choices and set default");
            adapter.clear();
            // we can choose -> fill in correct values
            for (int i=0; i<MdcDevSpecProfileGlucose.GLUCOSE_TYPES.size(); i++) {
                // For example, with four types of which entries 0 and 2 are selectable, the
                // spinner shows two entries and position 1 saves SELECTABLE_TYPES.get(1).
                if (MdcDevSpecProfileGlucose.SELECTABLE_TYPES.contains(MdcDevSpecProfileGlucose.GLUCOSE_TYPES.get(i))) {
                    log.debug(MdcDevSpecProfileGlucose.GLUCOSE_TYPES.get(i) + " is selectable");
                    adapter.add(getResources().getStringArray(R.array.mdc_dev_spec_profile_glucose_type)[i]);
                }
            }
        }
    }
    // endregion

}
