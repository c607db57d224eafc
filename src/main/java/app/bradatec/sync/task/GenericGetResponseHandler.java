/*
 * Forwards the raw result of a generic GET. It packs the response body into a Bundle under a fixed
 * key, adds the content encoding and type under their own keys only when they are non-null, and
 * passes the Bundle to sendResult. The response code is not checked, so error bodies are forwarded
 * too.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import app.bradatec.sync.BradatecCallback;

public class GenericGetResponseHandler extends BradatecCallback {

	public GenericGetResponseHandler(Intent originatingIntent) {
		super(originatingIntent);
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		super.onResponse(call, response);

		Bundle data = new Bundle();
		data.putString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE", responseBody);
		if(getContentEncoding() != null)
			data.putString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE_ENCODING", getContentEncoding());
		if(getContentType() != null)
			data.putString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE_TYPE", getContentType());
		sendResult(data);
	}
	
}
