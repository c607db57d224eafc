/*
 * Button listener that only dismisses its dialog; dismissing in turn runs any OnDismissListener
 * set on that dialog.
 */
package at.ac.valvorix.commons.thirdparty;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener
{
	final OAuthResponseUI.ResponseHandler listener;

	DialogCancelListener( final OAuthResponseUI.ResponseHandler l )
	{
		this.listener = l;
	}

	@Override
	public void onClick( final DialogInterface d, final int which )
	{
		d.dismiss();
	}
}
