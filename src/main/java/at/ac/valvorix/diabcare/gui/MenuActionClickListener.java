/*
 * Forwards a click to the main activity's menu-action handler, passing the workflow definition
 * captured when the listener was built.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;

import app.workflow.WorkflowDefinition;

class MenuActionClickListener implements View.OnClickListener {
    final MainActivity.ConfigHintHost holder;
    final WorkflowDefinition profile;

    MenuActionClickListener(MainActivity.ConfigHintHost holder, WorkflowDefinition profile) {
        this.holder = holder;
        this.profile = profile;
    }

    @Override
    public void onClick(View view) {
        this.holder.activity.handleMenuAction(this.profile);
    }
}
