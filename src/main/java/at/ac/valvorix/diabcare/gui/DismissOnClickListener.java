/*
 * Dialog button listener that closes the dialog it was clicked in, whichever button triggered it.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class DismissOnClickListener implements OnClickListener {

	final DoneDialogRunnable owner;
	
	DismissOnClickListener(DoneDialogRunnable doneDialogRunnable) {
		this.owner = doneDialogRunnable;
	}
			
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}		
}
