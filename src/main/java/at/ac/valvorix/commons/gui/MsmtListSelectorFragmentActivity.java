package at.ac.valvorix.commons.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.MeasurementLogData;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper.Observation;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.herzmobil2.R;
import app.observation.bundle.MeasurementBundler;
import app.sync.model.SyncContract.ReviewAction;
import app.nfc.NfcHelper;
import app.nomenclature.ObservationCode;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity lists all measurements contained in the input data.
 * <p>
 * A msmt can be accepted or discarded by tapping the cb. If the msmt was discarded, it is marked with a strike trough 
 * text. 
 * <p>
 * A device change is indicated by a dialog.
 * <p>
 * The activity expects an intent containing the measurements with key
 *  <code>"at.ac.valvorix.commons.gui.MsmtListSelectorFragmentActivity.EXTRA_MSMT"</code> or a container provided with key {@link Measurement#EXTRA_MSMT_CONTAINER_ID}.
 * <p>
 * The result <code>onActivityResult</code> returns the msmts via intent with the same key 
 * or the container with key {@link Measurement#EXTRA_MSMT_CONTAINER_ID}
 */
public class MsmtListSelectorFragmentActivity extends Activity {
    

    static final Logger logger  = LoggerFactory.getLogger(MsmtListSelectorFragmentActivity.class);

    /**
     * Called when the activity is starting.  
     *
     * @param savedInstanceState If the activity is being re-initialized after 
     *     previously being shut down then this Bundle contains the data it most 
     *     recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment reads its measurements from this same intent; the activity only supplies
        // the layout, which must exist before the fragment's onActivityCreated looks up views in
        // it.
        super.onCreate(savedInstanceState);
        PiwikAnalytics.trackScreen(this);
        logger.debug("Creating MsmtListSelectorFragmentActivity");
        
        Intent in = getIntent();
        logger.debug("onCreate: " + in.toUri(Intent.URI_INTENT_SCHEME));
        
        setContentView(R.layout.msmt_list_selector);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.help_menu, menu);
        
        return true;
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_help:  {
                logger.debug("Showing help for msmt list selector");
                GuiUtil.showHelpDialog(getFragmentManager(), R.layout.msmt_list_selector_help);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
     
    /**
     * Called when the activity loses user focus.
     */
    @Override
    protected void onPause() {
        
        // NFC dispatch is held only while resumed: it is turned off before super.onPause and back
        // on after super.onResume, so each foreground period gets exactly one enable and one
        // disable.
        NfcHelper.disableDispatch(this);
        super.onPause();
    }
    
    /**
     * Called when the activity gains user focus.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NfcHelper.enableDefaultDispatch(this);
    }
    
    /**
     * Called by the dismiss button; the handling is done in the fragment.
     * 
     * @param v the button which was pressed
     */
    public void xml_dismiss(View v) {
        logger.debug("Dismiss button clicked - doing nothing - the handling is done in the fragment");
    }
    
    /**
     * Called by the save button; the handling is done in the fragment. 
     * 
     * @param v the button whcih was pressed
     */
    public void xml_save(View v) {
        // Kept public with a single View argument so a layout onClick reference can resolve it.
        // The fragment's setOnClickListener on the save button replaces any such handler for that
        // button.
        logger.debug("Save button clicked - doing nothing - the handling is done in the fragment");
    }
    
    
    /**
     * Dialog which informs the users that they have done a device change without knowing it
     *
     */    
    public final static class  DeviceChangeWarningDlg extends DialogFragment 
    {

        /**
         * Called first.
         * 
         * @param a The fragment's containing Activity.
         */
        @Override
        public void onAttach(Activity a) 
        {
            super.onAttach(a);
            // Back press or an outside tap may close the warning; it is informational only and
            // blocks nothing.
            this.setCancelable(true);
        }

        /**
         * Called upon cancel
         * 
         */
        @Override
        public void onCancel(DialogInterface dialog) 
        {
            super.onCancel(dialog);
        }

        /**
         * 
         * Called to create the Dlg on demand */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {    
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

            builder.setCancelable(true);
            builder.setTitle(R.string.device_change_detection_dlg_title);
            // The message resource contains HTML markup, which Html.fromHtml renders.
            builder.setMessage(Html.fromHtml(getActivity().getString(R.string.device_change_detection_dlg_msg)));
            // A null listener means OK just closes the dialog.
            builder.setPositiveButton(R.string.device_change_detection_dlg_ok, null);
            builder.setIcon(R.drawable.error_74x74);
            String eventAction = "DeviceChangeDetected";
            // onCreateDialog runs again when the fragment is recreated, for example on rotation,
            // so one detection can be counted more than once.
            PiwikAnalytics.trackEvent("Measurement", eventAction);

            return builder.create();
        }

        /**
         * Hide dialog
         */
        @Override
        public void onDismiss(DialogInterface dialog) 
        {
            super.onDismiss(dialog);
        }

    }    
    
    /**
     * List adapter to render the list of all measurements.
     * 
     * 
     */
    public static class   MeasurementListAdapter extends ArrayAdapter<Measurement>    {

        /** Cache inflater */
        private final LayoutInflater inflater;

        /** glob date/time formatter. */
        private final DateFormat dateFormat   = java.text.SimpleDateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM,
                java.text.DateFormat.MEDIUM);

        
        public MeasurementListAdapter(Context context) 
        {
            // getView is overridden, so rows come from msmt_list_selector_entry rather than this
            // layout.
            super(context, android.R.layout.simple_list_item_2);
            logger.debug("Creating MeasurementListAdapter");
            inflater      = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void setAllValidity(final boolean accept) {
            logger.debug("Checking all items in adapter: " + accept);
            
            for(int i=0; i<this.getCount(); i++) {
                this.getItem(i).setValidity(accept ? ReviewAction.ACCEPT : ReviewAction.DISCARD);
            }
            
            // Redraws every row so checkboxes and strike-through follow the new validity.
            this.notifyDataSetChanged();
                
        }
        
        @Override
        public long getItemId(int position) {
            Measurement msmt = this.getItem(position);
            // With hasStableIds true, ids must differ between items. The creation timestamp serves
            // as the id, so two measurements created at the same instant would share one.
            return msmt.getTsCreation();
        } 
        
        @Override
        public boolean hasStableIds() {
            return true;
        }
            
        /**
         * Rows do not react to taps; validity changes only through the row checkbox or the
         * select-all box.
         */
        @Override
        public boolean isEnabled(int position) {
            // Disable selection effect
            return false;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {

            Measurement entry = this.getItem(position);

            View row = convertView;

            // Expensive to inflate so reuse
            if (row == null) 
            {
                row = inflater.inflate(R.layout.msmt_list_selector_entry, parent, false);
                TextView entryTV = (TextView) row.findViewById(R.id.obs_log_entry);
                TextView dateTV = (TextView) row.findViewById(R.id.obs_log_date_time);
                CheckBox cb = (CheckBox) row.findViewById(R.id.obs_log_cb);
                ImageView icon = (ImageView) row.findViewById(R.id.obs_log_icon);
                ImageView leftIcon = (ImageView) row.findViewById(R.id.obs_log_left_icon);

                // The holder caches the child lookups, so a recycled row skips findViewById.
                row.setTag(new ViewHolder(entryTV, dateTV, cb, icon, leftIcon));
            }
            ViewHolder holder = (ViewHolder) row.getTag();

            Time timeModel     = new Time();
            Date date       = new Date();

            // retrieve the observations from the measurement
            Map<String , Observation> observations = MeasurementHelper.listObservation(entry);
            // get the timestamp from the observations
            timeModel.parse3339(entry.getValue(ObservationCode.MDC_ATTR_TIME_ABS.name()));
            // parse3339 throws TimeFormatException if the MDC_ATTR_TIME_ABS value is not an RFC
            // 3339 string.
            date.setTime(timeModel.toMillis(false)); 
            holder.dateView.setText(dateFormat.format(date));

            // Get the log entry, generate view properties
            TextView log               = holder.entryView;
            MeasurementHelper measurementHelper = MeasurementHelper.forType(entry.getType());
            MeasurementLogData measurementLogData = measurementHelper.getMeasurementLogData(observations);
            log.setText(measurementLogData.text);

           // Both branches set the icon because a recycled row still shows the previous entry's
           // drawable.
           if (measurementLogData.icon != null) {
                holder.iconView.setImageDrawable(measurementLogData.icon);
            }
            else {
                holder.iconView.setImageDrawable(MeasurementHelper.getTypeDrawable(entry.getType()));
            }

            // Visibility is set in both branches for the same reason: a recycled row may still
            // have its secondary icon shown or hidden.
            if (measurementLogData.secondaryIcon != null) {
                holder.leftIconView.setImageDrawable(measurementLogData.secondaryIcon);
                holder.leftIconView.setVisibility(View.VISIBLE);
            }
            else {
                holder.leftIconView.setVisibility(View.GONE);
            }

            final CheckBox cb   = holder.checkBox;
            // Only ACCEPT shows as checked; any other validity, including null, is unchecked.
            boolean        mark = ReviewAction.ACCEPT.equals(entry.getValidity());
            cb.setChecked(mark);
            // The listener is replaced on every bind so a recycled checkbox toggles the entry now
            // shown, not the one it was first built for.
            cb.setOnClickListener(new ValidityToggleListener(this, entry));

            // Only DISCARD is struck through. The else branch clears the flag because a recycled
            // row may still carry the strike from a discarded entry.
            if(ReviewAction.DISCARD.equals(entry.getValidity())) {

                // also put a strike threw type text
                log.setPaintFlags(log.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
                holder.dateView.setPaintFlags(log.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);

            } else {

                log.setPaintFlags(log.getPaintFlags() &  (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.dateView.setPaintFlags(log.getPaintFlags() &  (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            ((View) row).setBackgroundResource(R.drawable.obs_log_background);

            return row;

        }

        /**
         * Set the measurements.
         * 
         * @param measurements the measurement list
         */
        public void setMeasurements(List<Measurement> measurements)
        {   
            // Null is treated as an empty list. Each add notifies the list, because notifyOnChange
            // keeps its default.
            logger.debug("Setting data - size:  " + (measurements == null ? 0 : measurements.size()));
            
            // Remove previous
            this.clear();
            
            // Build local data structures
            if (measurements != null) {
                for(Measurement elem : measurements) {
                    this.add(elem);
                }
            }
        }

        /** Single data view */
        private final static class ViewHolder
        {
            private final CheckBox checkBox;
            private final TextView dateView; 
            private final TextView entryView; 
            private final ImageView iconView; 
            private final ImageView leftIconView;

            public ViewHolder(TextView entryTV, TextView dateTV, CheckBox cb,
                    ImageView icon, ImageView leftIcon)
            {
                this.dateView  = dateTV;
                this.entryView = entryTV; 
                this.checkBox = cb;
                this.iconView = icon;
                this.leftIconView = leftIcon;
            }
        }
        
    }
    /**
     * Main fragment for the buttons to handle the last stuff. 
     * 
     *
     */
    public static class    MsmtListSelectorFragment extends ListFragment implements AbsListView.OnScrollListener {
        
        /** Reference to the list view */
        private ListView listView;
        
        /** Reference to the all checkbox */
        private CheckBox allCheckBox;
        
        /** Reference to the save button with the handling of the dismiss, save and last in list handling */
        Button saveButton;
        
        /** Message which appears instead of the save button if not all events have been seen */
        private TextView noSaveHint;
        /** Button laoyut, which will be hidden if a hint is showen */
        private ViewGroup buttonsLayout;
        
        /** Private member to store the loaded measurements for the selection */
        private ArrayList<Measurement> measurements;
        
        /** Container ID if provided otherwise 0 */
        private int containerId;
        
        /** 
         * Check if the last item got requested. After that point we will unlock
         * the save function. Being able to save is only possible if this variable is true
         * and should avoid inadvertent confirm of all the data without reviewing this.
         */
        private boolean endReached         = false;
        
        
        /**
         * Runs after the activity's onCreate has set the content view and after this fragment's
         * onCreateView, so both the activity views and listView exist here.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) 
        {
            super.onActivityCreated(savedInstanceState);
            
            // get the intent of the fragement activity 
            Intent in = getActivity().getIntent();
            logger.debug("onActivityCreated: " + in.toUri(Intent.URI_INTENT_SCHEME));

           // Check if the intent contains a measurement container
            if (in.hasExtra(Measurement.EXTRA_MSMT_CONTAINER_ID)) {
                // The -1 default cannot apply because hasExtra was checked. An id of 0 or below
                // still makes returnResult send the list instead of the id.
                this.containerId = in.getIntExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, -1);
                logger.info("We are using the bundle container instead of msmt directly: " + containerId);
                // The container's list must be an ArrayList at runtime; otherwise this cast throws
                // ClassCastException.
                measurements = (ArrayList<Measurement>)MeasurementBundler.get(containerId).getMeasurements();
                logger.debug("Msmts: " + measurements);
                logger.debug("Found " + measurements.size() + " objects in container");
            } else {
                logger.info("We were provided with msmts directly");
                // The intent must carry one of the two extras; measurements is dereferenced right
                // below.
                measurements = in.getParcelableArrayListExtra("at.ac.valvorix.commons.gui.MsmtListSelectorFragmentActivity.EXTRA_MSMT");
            }
            
            // These views belong to the activity layout, not to this fragment's view.
            saveButton = (Button) getActivity().findViewById(R.id.xml_save);
            saveButton.setText(R.string.save_selected);
            
            noSaveHint = (TextView) getActivity().findViewById(R.id.no_save_hint);
            buttonsLayout = (ViewGroup) getActivity().findViewById(R.id.buttons);
            
            MeasurementListAdapter adapter = new MeasurementListAdapter(getActivity());
            adapter.setMeasurements(measurements);
            
            setListAdapter(adapter);
            
            // Only the first measurement is checked for a device change; an empty list skips the
            // check because it reads element 0.
            if(!measurements.isEmpty()) {
                // Check if we have detected a device change
                checkDeviceMatch(measurements.get(0));
            }
            // register scroll listener, so we look in the last item of the list
            listView.setOnScrollListener(this);

            // Register listener for the select all check box.
            allCheckBox = (CheckBox) getActivity().findViewById(R.id.cb_all);
            allCheckBox.setOnCheckedChangeListener(new SelectAllListener(this, adapter));
            
            // Replaces any layout onClick handler on this button, so activity xml_save is
            // bypassed.
            saveButton.setOnClickListener(new AcceptClickListener(this));
            // disable the save button and hide the buttons
            setButtonsEnabled(false);

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
          // nothing to do 
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(endReached == false) {
                // Example: first visible 5, visible count 4, total 9 gives 9 >= 9, so the end is
                // reached. A list that fits on one screen meets this on its first callback.
                boolean reachedEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
                if(reachedEnd){
                    // Set once and never cleared: scrolling back up does not lock saving again.
                    endReached = reachedEnd;
                    logger.info("End of list reached - enable buttons");
                    setButtonsEnabled(true);
                }
            }
        }
        
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
        {
            logger.debug("onCreateView");
            View view = inflater.inflate(R.layout.observation_browser_list, container);
            view.setBackgroundResource(0);
            // Stored for onActivityCreated, which registers the scroll listener on it.
            this.listView 
                = (ListView) view.findViewById(android.R.id.list);     
            return view;
        }

        /**
         * Call after creation. */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) 
        {
            super.onViewCreated(view, savedInstanceState);
            logger.debug("onView Created: " + view);
            view.setEnabled(false);
        }

        
        /**
         * Check if the device of the measurement is the active device for its type and
         * show a warning dialog otherwise.
         * 
         * @param measurement the first measurement in the list
         */
        private void checkDeviceMatch(Measurement measurement) {
            //get the fist observation
            Integer device =  measurement.getDevice(measurement.getObservations().keySet().iterator().next());
            String type = measurement.getType();
            logger.debug("Device of first observation of first measurement: " + device + " type: " + type);
            // get the current defice
            Cursor cursor = getActivity().getContentResolver().query(    
                           ObservationContract.DeviceEntry.DEVICE_URI, 
                           new String[] { "_id" }, 
                           "active_for_profile = ?", 
                           new String[] { type }, 
                           null);
            // Only the first active device for the type is compared. If no device is active, no
            // warning is shown.
            if(cursor.moveToNext()) {
                int activeDevice = cursor.getInt(0);
                logger.debug("We have an active device for type: " + activeDevice);
                // equals boxes activeDevice and compares values; == between two Integer objects
                // would compare identity.
                if(device.equals(activeDevice) == false) {
                    logger.info("Device mismatch detected while reading " + type);
                    showDeviceChangeWarning();
                    
                } else {
                    logger.debug("We got measurements from the last active device");
                }
            }
            cursor.close();
        }
        
        /**
         * Show dialog which informs user about a device mismatch
         */
        private void showDeviceChangeWarning() {
            logger.debug("Showing device change warning");
            
            DeviceChangeWarningDlg        dlg        = new DeviceChangeWarningDlg();
            final FragmentManager         fm         = getActivity().getFragmentManager();
            // The class name is used as the fragment tag.
            dlg.show(fm, DeviceChangeWarningDlg.class.getName());
        }
        
        /**
         * After the selection this function should return the selected msmts to the
         * caller.
         * 
         * 
         */
        final void returnResult()  {
            
            logger.debug("Returning msmts to caller: " + measurements);
            // The adapter holds the same Measurement objects as this list, so validity toggled in
            // the rows is already in measurements.
            final Intent data = new Intent();
            // add result via container amd intent extra 
            if (this.containerId > 0) {
                logger.info("We were called with a container - will return one");
                data.putExtra(Measurement.EXTRA_MSMT_CONTAINER_ID, containerId);
            } else {
                logger.info("We are returning the measurements directly");
                data.putParcelableArrayListExtra("at.ac.valvorix.commons.gui.MsmtListSelectorFragmentActivity.EXTRA_MSMT", measurements);
            }
            String data1 = MsmtListSelectorFragmentActivity.MsmtListSelectorFragment.this.buildSelectionSummary(measurements);
            PiwikAnalytics.trackEventWithValue("Measurement", "MultiMsmtsSelect", data1);
            // The result must be set before finish() to reach the caller.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();

            
        }
        
        /**
         * Build a string summary  for piwik which indicate how many
         * msmts were accepted and how may discarded for each msmt type: 
         * 
         *  BG[ACCEPT:0,DISCARD:40]
         *  
         * @param msmts the complete list of msmts with validity flag  set
         * @return String summary of accpeted / dscarded evens per type
         */
        private String buildSelectionSummary(
                ArrayList<Measurement> msmts) {
            
             // Example: three BG accepted, one BG discarded, two WT discarded gives
             // BG[ACCEPT:3,DISCARD:1],WT[ACCEPT:0,DISCARD:2]. Type order follows HashSet iteration
             // and is not fixed.
             StringBuilder sb = new StringBuilder();
             Map<String, Integer> accepted = new HashMap<String, Integer>();
             Map<String, Integer> discarded = new HashMap<String, Integer>();
    
             int count = 0;
             if(msmts != null) {
                 for(Measurement msmt: msmts) {
                     String type = msmt.getType();
                     // Validity must be non-null; switching on a null enum throws
                     // NullPointerException. Other values are not counted, so a type with only
                     // such entries does not appear.
                     switch(msmt.getValidity()) {
                     case ACCEPT: {
                         if(accepted.containsKey(type)) {
                             count = accepted.get(type);
                         } else count = 0;
                         accepted.put(type, count+1);
                         break;
                     }  case DISCARD: {
                         if(discarded.containsKey(type)) {
                             count = discarded.get(type);
                         } else count = 0;
                         discarded.put(type, count+1);
                         break;
                     } default: {
                         // we  can ignore all the other types
                     }
                         
                     }
                 }
                 Set<String> types = new HashSet<String>();
                 types.addAll(accepted.keySet());
                 types.addAll(discarded.keySet());
                 
                 for(String type: types) {
                     sb.append(type);
                     sb.append("[");
                     sb.append("ACCEPT:");
                     sb.append(accepted.containsKey(type) ? accepted.get(type) : "0");
                     sb.append(",");
                     sb.append("DISCARD:");
                     sb.append(discarded.containsKey(type) ? discarded.get(type) : "0");
                     sb.append("],");
                 }
                 // remove the trailing comma
                 if (sb.length() > 0) {
                     sb.deleteCharAt(sb.length()-1);
                 }
             }
        
            logger.debug("MsmtListSelector selection summary: " + sb.toString());
            return sb.toString();
        }
        
        /**
         * Effectively enable / disable the user intercations for the save button.
         * The buttonsLayout and the noSaveHint will be changed as well. 
         * 
         * @param enabled true if the buttons are enabled otheriwise false
         */
        private void setButtonsEnabled(boolean enabled) {
            if(enabled) {
                // INVISIBLE rather than GONE keeps the space reserved, so swapping hint and
                // buttons does not change the layout height.
                noSaveHint.setVisibility(View.INVISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
            }else {
                noSaveHint.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.INVISIBLE);
            }
            
            saveButton.setEnabled(enabled);
        }

    }
}
