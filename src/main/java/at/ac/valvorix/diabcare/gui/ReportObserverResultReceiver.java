/*
 * Turns the report observer service's result codes into the main screen's report icon state, then
 * refreshes the daily count display after every result.
 */
package at.ac.valvorix.diabcare.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;

import at.ac.valvorix.herzmobil2.R;

class ReportObserverResultReceiver extends ResultReceiver {
    final MainActivity activity;

    ReportObserverResultReceiver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        MainActivity.logger.debug("received result from report observer service: " + resultCode);

        // Code 5 hides the icon, code 4 shows the exclamation mark, and any other code leaves the
        // icon as it was. The daily count is refreshed for every code.
        switch(resultCode) {
            case 5:
                MainActivity.logger.debug("No newly available reports -> update icon");
                this.activity.reportIcon.setVisibility(View.INVISIBLE);
                break;
            case 4:
                MainActivity.logger.debug("Detected newly available reports -> update icon");
                this.activity.reportIcon.setImageResource(R.drawable.exclamation_mark_icon);
                this.activity.reportIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // the daily status widget shows the report state beside today's count
        this.activity.showDailyCount();
    }
}
