/*
 * Marks the tapped row as checked at the clicked position. The adapter view is cast to ListView,
 * so this listener only fits ListViews.
 */
package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.ActivityActivity.LOG;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

class ItemClickListener implements OnItemClickListener {
	final ActivityActivity activity;
	
	ItemClickListener(ActivityActivity act) {
		this.activity = act;
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long id){
		LOG.debug("item clicked. View: " + view);
		
		ListView lv = (ListView) av;
		lv.setItemChecked(pos, true);
	}
}
