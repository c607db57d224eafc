/*
 * Flips a group of filter check boxes together, using the first box as the reference. For example,
 * checked, unchecked, checked all become unchecked, while an unchecked first box makes every box
 * checked. The array must not be empty.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

class ToggleAllClickListener implements OnClickListener {
	final ObservationLogFragmentActivity.FilterDlg dialog;
	final CheckBox[] checkBoxes;
	
	ToggleAllClickListener(ObservationLogFragmentActivity.FilterDlg filterDlg, CheckBox[] checkBoxes) {
		this.dialog = filterDlg;
		this.checkBoxes = checkBoxes;
	}
	
	/**
	 * Listener for "toggle" button
	 */
	@Override
	public void onClick(View v) {
		boolean allChecked = checkBoxes[0].isChecked();
		for (CheckBox b : checkBoxes) {
			b.setChecked(!allChecked);
		}
	}
}
