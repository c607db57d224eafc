/*
 * Starts the intent given at construction when a view is clicked, using the context that the
 * ProfileLoadReceiver's UI state holds in contextRef; the cast means that object must be a
 * Context.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class NotificationClickListener implements View.OnClickListener {

  final ProfileLoadReceiver holder;
  final Intent intent;

  NotificationClickListener(ProfileLoadReceiver holder, Intent intent) {
    this.holder = holder;
    this.intent = intent;
  }

  @Override
  public void onClick(View view) {
    MainActivity.LOG.debug("Starting notification intent .... ");
    Context context = (Context) holder.uiState.contextRef.get();
    context.startActivity(intent);
  }
}
