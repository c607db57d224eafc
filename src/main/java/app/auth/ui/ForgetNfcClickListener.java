/*
 * Handles the "Forget NFC" button that showNfcValidationDialog adds only in debuggable builds. On
 * click it clears the "account_tag_id" user data of the activity's account through AccountManager.
 */
package app.auth.ui;

import android.accounts.AccountManager;
import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;

class ForgetNfcClickListener implements DialogInterface.OnClickListener {
    final LocalAuthenticator authenticator;

    ForgetNfcClickListener( LocalAuthenticator authenticator ) {
        this.authenticator = authenticator;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // Logged at error level so it stands out in the log.
        LocalAuthenticator.log.error( "Manually remove tag id *** REMOVE IN PRODUCTION CODE ***" );
        AccountManager.get( authenticator.activity )
          .setUserData( AccountUtils.getAccount( authenticator.activity ), "account_tag_id", null );
    }
}
