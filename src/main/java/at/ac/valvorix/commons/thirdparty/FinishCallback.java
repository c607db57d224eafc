/*
 * Callback run when a task ends, telling it whether to reschedule.
 */
package at.ac.valvorix.commons.thirdparty;

public interface FinishCallback {

    public void onFinished(boolean reschedule);
}
