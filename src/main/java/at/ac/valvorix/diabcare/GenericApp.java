package at.ac.valvorix.diabcare;

import app.crash.App;
import app.bradatec.config.AppContext;

/**
 * Wrapper for the main App class.
 */
public class GenericApp extends App {

    @Override
    public void onCreate() {
        //initialize the application context before the app starts up
        AppContext.init(getApplicationContext());
        // Must stay after the AppContext.init call above.
        super.onCreate();
    }

}
