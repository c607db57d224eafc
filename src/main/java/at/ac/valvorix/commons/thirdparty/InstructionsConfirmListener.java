/*
 * Handles the instructions dialog's button click. It disables the clicked button, replaces the
 * dialog content with the note_help layout, and forwards the button id to the InstructionsDialog's
 * callback if one is set.
 */
package at.ac.valvorix.commons.thirdparty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import at.ac.valvorix.herzmobil2.R;

/**
 * Handles the user's confirmation of the instruction dialog
 */
class InstructionsConfirmListener implements DialogInterface.OnClickListener
{
	final OAuthResponseUI.InstructionsDialog dialog;

	InstructionsConfirmListener( final OAuthResponseUI.InstructionsDialog dialog )
	{
		this.dialog = dialog;
	}

	/**
	 * Executes the original callback listener (chain of hot potato ;) )
	 */
	@Override
	public void onClick( final DialogInterface dialog, final int which )
	{
		OAuthResponseUI.log.debug( "User confirmed instructions" );

		// which is the clicked button's constant, so getButton returns that button; the dialog
		// must be an AlertDialog for the cast.
		final Button b = ( (AlertDialog)dialog ).getButton( which );
		b.setText( "Bitte warten..." );
		b.setEnabled( false );
		((AlertDialog)dialog).setContentView( R.layout.note_help );

		if ( this.dialog.callback != null )
			this.dialog.callback.onResult( which );
	}
}
