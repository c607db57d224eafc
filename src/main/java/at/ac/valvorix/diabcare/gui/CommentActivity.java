/*
 * Collects a free-text comment and a point-of-care time and stores both as observations on one
 * measurement. onCreate binds the views and takes the measurements handed over under a
 * MeasurementBundler id. It edits the first of them, or creates an empty comment measurement if
 * there are none, and fills the field from it. Saving validates the mandatory comment, writes both
 * observations and persists the measurement; it runs from the save button or when credentials
 * arrive. Any remaining bundled measurements are attached as referenced ones.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.gui.validation.TextViewValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitComment;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.herzmobil2.R;
import app.observation.bundle.MeasurementBundler;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for collecting comments
 */
public class CommentActivity extends NFCAwareActivity {

    private static final Logger LOG = LoggerFactory.getLogger(CommentActivity.class);

    /**
     * Text field for comment.
     */
    private TextView commentView;

    /**
     * Save button
     */
    private Button saveButton;

    /**
     * Writes the comment and the time of the measurement into the measurement.
     */
    private void saveObservations() {
        LOG.debug("Calculating the source by comparing the provided measurement " +
                "and the field values");

        // The comment is trimmed before storing, so leading and trailing spaces never reach the
        // observation.
        measurement.updCreaDelObservation(
                MdcDevSpecProfileVndAitComment.COMMENT,
                commentView.getText().toString().trim(),
                SyncContract.SourceType.MANUAL,
                MdcDevSpecProfileVndAitComment.DEFAULT_UNIT.name());
        
        // The time is read as text from the date/time fields and tagged with the
        // MDC_DIM_VND_AIT_RFC3339 unit name, marked as manual input like the comment.
        measurement.updCreaDelObservation(
            ObservationCode.MDC_ATTR_TIME_ABS.name(),
            getPocTimeText(),
            SyncContract.SourceType.MANUAL,
            VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
    }

  
  
    private void bindViews() {
        commentView = (TextView) findViewById(R.id.comment_field);
        saveButton = (Button) findViewById(R.id.xml_save);
    }
    
    @Override
    protected void onMeasurementsAvailable(ArrayList<Measurement> referencedMeasurements) {
        // Any delivery of referenced measurements, even an empty list, only opens the dismiss
        // dialog.
        showDismissDialog();
    }
  
    @Override
    protected void setPocDateTimeToNow() {
        LOG.debug("Filling fields from provided measurement");
        // Besides resetting date and time, this loads the comment from the current measurement, so
        // measurement and commentView must both be set before it runs.
        super.setPocDateTimeToNow();
        commentView.setText(measurement.getValue(
                MdcDevSpecProfileVndAitComment.COMMENT));
    }
  
  

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.debug("Creating CommentActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);

        bindViews();
        initPocDateTime();
        
        Intent intent = getIntent();
        
        // Without a container id in the intent, the bundler lookup is made with -1.
        int bundlerId = intent.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);

        Collection<Measurement> msmtCollection = MeasurementBundler
                .get(bundlerId).getMeasurements();

        // The bundle is dropped from the bundler right after its collection is taken, and that
        // collection is still used below.
        MeasurementBundler
                .remove(bundlerId);

        if (!msmtCollection.isEmpty()) {
            // if there are already elements in the collection
            // the first element is taken as the main measurement
            measurement = msmtCollection.iterator().next();
            // remove the main one from the collection
            msmtCollection.remove(measurement);
            // use the remaining measurements as referenced measurements
            addMeasurements(msmtCollection);
        } else {
            measurement = Measurement.createEmpty(MdcDevSpecProfileVndAitComment.MSMT_TYPE);
        }

        // Placed after measurement is chosen so an existing comment is loaded into the field.
        setPocDateTimeToNow();
        
        // setup enter key handler
        setEditorActionListener(commentView, saveButton);

        // Registers the mandatory-comment check with the base class, using the
        // comment_validation_mandatory message.
        addValidator(new TextViewValidator(
                commentView,
                getString(R.string.comment_validation_mandatory)
                ));

        // load the referenced measurement
        Measurement referencedMeasurement = super.loadReferencedMeasurement(intent);
        // The referenced measurement is only logged here.
        LOG.debug("We retrieved the referenced measurement: "
                + referencedMeasurement);
    }

  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_help:
                LOG.debug("Showing help for comment");
                // Shows the comment help layout in a dialog; unhandled items fall through to the
                // superclass.
                GuiUtil.showHelpDialog(this.getFragmentManager(), R.layout.comment_help);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

  
  
    @Override
    public void xml_dismiss(View v) {
        super.xml_dismiss(v);
    }



    @Override
    public void xml_save(View v) {
        LOG.debug("Button save clicked");
        // The base save handling runs first, whatever the validation result.
        super.xml_save(v);
        if (validateRangesWithDialog()) {
            saveObservations();
            // persist measurement
            persistMeasurement(measurement, true);
            measurement = null;
        } else {
            LOG.debug("validation failed");
        }
    }

    
    @Override
    protected void onCredentialsAvailable(Credentials credentials) {
        // A credential arrival goes through the save button's click handling instead of calling
        // the save code directly.
        saveButton.performClick();
    }
    
    @Override
    protected void setButtonsEnabled(boolean isEnabled) {
        LOG.debug("Setting all releavant field to readonly due to nfc touch");
        
    }
  
}
