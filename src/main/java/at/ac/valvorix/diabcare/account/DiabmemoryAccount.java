/*
 * Account authenticator that delegates adding accounts, confirming credentials, removal checks and
 * token requests to GenericBradatecAccount, logging most of these calls. Its own logic is in
 * getAuthTokenLabel, which returns a localized label only for the app's account type. The context
 * it needs is read through contextRef, inherited from the parent.
 */
package at.ac.valvorix.diabcare.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import at.ac.valvorix.commons.account.GenericBradatecAccount;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.herzmobil2.R;

import org.slf4j.LoggerFactory;

/**
 * BradatecAccount model with logging.
 */
public class DiabmemoryAccount extends GenericBradatecAccount {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(DiabmemoryAccount.class);

    /**
     * The given context is handed to the parent class unchanged.
     */
    public DiabmemoryAccount(Context application) {
        super(application);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        log.debug("Adding Diabmemory BradatecAccount");
        return super.addAccount(response, accountType, authTokenType, requiredFeatures, options);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        log.debug("Confirming Diabmemory " + Account.class.getSimpleName() + " credentials");
        return super.confirmCredentials(response, account, options);
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        return super.getAccountRemovalAllowed(response, account);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        log.debug("getting Auth token: " + authTokenType);
        return super.getAuthToken(response, account, authTokenType, options);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {

        log.info("getAuthTokenLabel");

        // Compares the requested token type with the app's account type; any other type yields
        // null, and a null authTokenType throws NullPointerException on equals.
        if (authTokenType.equals(AccountUtils.getAccountType(contextRef.get()))) {
            // The label comes from the auth_type_label string resource.
            return contextRef.get().getString(R.string.auth_type_label);
        } else {
            return null;
        }
    }

}
