/*
 * Adds an SNTP offset warning fragment to the main activity, under the tag that SntpOffsetListener
 * checks to avoid duplicates.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.FragmentTransaction;

import at.ac.valvorix.commons.droid.sntp.gui.SntpOffsetWarning;

class SntpWarningRunnable implements Runnable {
    final SntpOffsetListener owner;

    SntpWarningRunnable(SntpOffsetListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Show SNTP warning dialog
        FragmentTransaction ft = this.owner.activity.getFragmentManager().beginTransaction();
        // The fragment is added without a container view. Its tag is the simple class name, which
        // must match the duplicate lookup.
        ft.add(new SntpOffsetWarning(), SntpOffsetWarning.class.getSimpleName());
        ft.commit();
    }

    @Override
    public String toString() {
        return "SNTP Offset Warning" + super.toString();
    }
}
