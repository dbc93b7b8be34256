package com.zenroza.mobile.backend;

import android.os.AsyncTask;

/**
 * Asks the account server to forget the session token: the URL is the token's VerifyToken request.
 */
public class logout extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... urls) {
		return NetworkOperation.tryToGetString(urls[0]);
	}
}
