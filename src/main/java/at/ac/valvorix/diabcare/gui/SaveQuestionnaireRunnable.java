/*
 * Saves the questionnaire by calling the activity's xml_save with a null argument, meant to be
 * posted as a deferred task.
 */
package at.ac.valvorix.diabcare.gui;

class SaveQuestionnaireRunnable implements Runnable {
    final SinglePageQuestionairActivity.ProfileLoadReceiver holder;

    SaveQuestionnaireRunnable(SinglePageQuestionairActivity.ProfileLoadReceiver holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Save the questionnaire
        this.holder.activity.xml_save(null);
    }
}
