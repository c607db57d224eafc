/*
 * A runnable that holds a container and one layout inside it; running it logs a message and
 * removes that layout from the container.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.view.ViewGroup;
import android.widget.LinearLayout;

final class RemoveViewTask implements Runnable {
	/** The layout preventing interaction with other views */
	final LinearLayout layout;
	
	final ViewGroup container;
	
	RemoveViewTask(ViewGroup container, LinearLayout layout) {
		this.container = container;
		this.layout = layout;
	}
	
	@Override
    public void run() {
		NFCAwareActivity.LOG.debug("Unblocking...");
		container.removeView(layout);
    }
}
