/*
 * Sends long presses to a public method on the main activity whose name equals the pressed view's
 * resource entry name. It first tries the signature that takes the view and a boolean, passing
 * true, then falls back to one that takes only the view. It returns true only when one of them was
 * invoked without throwing.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class XmlLongClickListener implements View.OnLongClickListener {
    final MainActivity activity;

    XmlLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        // The view's id resource name becomes the method name. For example, a view with id
        // btn_measure leads to a lookup of btn_measure(View, boolean).
        String methodName = this.activity.getResources()
            .getResourceEntryName(view.getId());
        // try method taking the view and the long press flag
        try {
            // getMethod finds only public methods, including inherited ones, so the handler must
            // be public on the activity or a superclass.
            Method longClickHandler = this.activity.getClass()
                .getMethod(methodName, View.class, Boolean.TYPE);
            longClickHandler.invoke(this.activity, view, true);
            return true;
        } catch (NoSuchMethodException e) {
            MainActivity.logger.debug("Couldn't find method to call for long press handling: " + e);
            // fall back to the method taking only the view
            try {
                // The fallback is reached only when the two-argument method does not exist. It is
                // not used when that method exists but throws.
                Method longClickHandler = this.activity.getClass()
                    .getMethod(methodName, View.class);
                longClickHandler.invoke(activity, view);
                return true;
            } catch (NoSuchMethodException e2) {
                MainActivity.logger.error("Couldn't find xml defined method to call for long press handling: " + e2);
            } catch (InvocationTargetException e2) {
                MainActivity.logger.error("Couldn't invoke xml defined method for long press handling: " + e2);
            } catch (IllegalAccessException e2) {
                MainActivity.logger.error("Couldn't access xml defined method for long press handling: " + e2);
            }
        } catch (InvocationTargetException e) {
            // An exception thrown inside the two-argument handler ends up here and is logged, with
            // no fallback attempt.
            MainActivity.logger.error("Couldn't invoke method for long press handling: " + e);
        } catch (IllegalAccessException e) {
            MainActivity.logger.error("Couldn't access method for long press handling: " + e);
        }
        // Returning false leaves the long press unconsumed whenever no handler was invoked
        // successfully.
        return false;
    }
}
