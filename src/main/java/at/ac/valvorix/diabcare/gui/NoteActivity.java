/*
 * Screen for writing a free-text note as a measurement. onCreate takes the measurements handed
 * over in a MeasurementBundler container, edits the first one (or a new empty note measurement
 * when none came) and passes the rest on through addMeasurements. The note field is filled from
 * that measurement and must not be empty. Saving checks ranges, writes the trimmed note and the
 * point-of-care time into the measurement, persists it and drops the reference.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.gui.validation.TextViewValidator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitNote;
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

public class NoteActivity extends NFCAwareActivity {

	private static final Logger logger = LoggerFactory.getLogger(NoteActivity.class);

	private TextView noteField;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {

		logger.debug("Creating NoteActivity");
		super.onCreate(pSavedInstanceState);


		setContentView(R.layout.note);

		/*
		 * bind the view elements
		 */
		bindViews();

		initPocDateTime();
		Intent intent = getIntent();
		// A missing extra gives -1, which is passed to MeasurementBundler as it is; the container
		// is removed right after reading, so it is used once.
		int containerId = intent.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
		Collection<Measurement> msmts = MeasurementBundler.get(containerId).getMeasurements();
		MeasurementBundler.remove(containerId);
		// the first measurement is edited here, the others are passed on
		if (!msmts.isEmpty()) {
			// Removing the first item changes the collection returned by the bundler, so that
			// collection must be mutable.
			measurement = msmts.iterator().next();
			msmts.remove(measurement);
			addMeasurements(msmts);
		} else {
			// With nothing handed over, an empty measurement of the note type is edited.
			measurement = Measurement.createEmpty(MdcDevSpecProfileVndAitNote.MSMT_TYPE);
		}

		// Must run after measurement is set, because the override below fills noteField from it.
		setPocDateTimeToNow();

		setEditorActionListener(noteField, saveButton);

		/*
		 * register Validators
		 */
		addValidator(new TextViewValidator(noteField, getString(R.string.note_validation_mandatory)));

		// The referenced measurement is loaded and only logged here.
		Measurement referencedMsmt = super.loadReferencedMeasurement(intent);
		logger.debug("We retrieved the referenced measurement: " + referencedMsmt);
	}


	private void bindViews() {
		// the comment
		noteField = (TextView) findViewById(R.id.note_field);

		// save button
		saveButton = (Button) findViewById(R.id.xml_save);
	}


	@Override
	protected void onCredentialsAvailable(Credentials pCredentials) {
		// Once credentials arrive, a save is triggered through the save button's own click
		// handling.
		saveButton.performClick();
	}


	@Override
	protected void onMeasurementsAvailable(ArrayList<Measurement> pNewMsmsts) {
		// New measurements arriving while the note is open bring up the dismiss dialog.
		showDismissDialog();
	}


	@Override
	protected void setPocDateTimeToNow() {

		logger.debug("Filling fields from provided measurement");
		super.setPocDateTimeToNow();


		// Shows the measurement's current note value, so an edited note starts with its stored
		// text.
		noteField.setText(measurement.getValue(MdcDevSpecProfileVndAitNote.NOTE));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu,
				menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_help) {
			logger.debug("Showing help for note");
			GuiUtil.showHelpDialog(getFragmentManager(),
					R.layout.note_help);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Stores the note and the time in the measurement.
	 */
	private void storeObservations() {
		logger.debug("Calculating the source by comparing the provided measurement and the field values");

		// Both values go through updCreaDelObservation as MANUAL input. The note is trimmed first,
		// so "  hi " is stored as "hi", and the time comes from the point-of-care time text using
		// the RFC 3339 dimension.
		measurement.updCreaDelObservation(MdcDevSpecProfileVndAitNote.NOTE,
				noteField.getText()
				.toString()
				.trim(),
				SourceType.MANUAL,
				MdcDevSpecProfileVndAitNote.DEFAULT_UNIT.name());
		measurement.updCreaDelObservation(ObservationCode.MDC_ATTR_TIME_ABS.name(),
				getPocTimeText(),
				SourceType.MANUAL,
				VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
	}


	@Override
	protected void setButtonsEnabled(boolean enabled) {
		// NFC touches disable nothing on this screen; only a log entry is written.
		logger.debug("Setting all relevant field to readonly due to nfc touch");
	}


	@Override
	public void xml_dismiss(View view) {
		super.xml_dismiss(view);
	}


	@Override
	public void xml_save(View view) {
		logger.debug("Button save clicked");
		// The base save handling runs first. Only when the range check passes are the observations
		// stored and the measurement persisted with true, after which the field is cleared.
		super.xml_save(view);

		if (validateRangesWithDialog()) {
			storeObservations();

			// persist the measurement
			persistMeasurement(measurement, true);
			measurement = null;

		} else {
			// validation failed
			logger.debug("validation failed");
		}
	}

}
