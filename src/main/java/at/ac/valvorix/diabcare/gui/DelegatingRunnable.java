/*
 * Holds a QuestionairRunner and, when run, calls its persistElements method.
 */
package at.ac.valvorix.diabcare.gui;

class DelegatingRunnable implements Runnable {
    final QuestionairRunner target;

    DelegatingRunnable(QuestionairRunner _r) {
        this.target = _r;
    }

    @Override
    public void run() {
        target.persistElements();
    }
}
