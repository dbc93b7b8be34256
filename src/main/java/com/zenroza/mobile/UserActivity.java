/*
 * A sign-in screen with three modes picked by a radio group: log in, register, or add an offline
 * unit. The mode shows only its own form, and the Go button sends the input to goLogin, goRegister
 * or goOffline. Register checks the input, then goes through goLogin with an e-mail. Login and
 * register work on an AsyncTask and save the credentials when they succeed. Every success ends in
 * goNext, which returns RESULT_OK with the LOGIN_SUCCESS extra and finishes.
 */
package com.zenroza.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DatabaseHandler;
import com.zenroza.mobile.setting.Settings;

/**
 * Log in to an account, register a new one, or add a unit reached offline by its name and IP.
 */
public class UserActivity extends BaseActivity {

	private RadioGroup radioMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);

		radioMode = (RadioGroup) findViewById(R.id.radioMode);
		radioMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				findViewById(R.id.tableLogin).setVisibility(checkedId == R.id.radioLogin ? View.VISIBLE : View.GONE);
				findViewById(R.id.tableRegister).setVisibility(checkedId == R.id.radioRegister ? View.VISIBLE : View.GONE);
				findViewById(R.id.offline_settings_ll).setVisibility(checkedId == R.id.radioOffline ? View.VISIBLE : View.GONE);
			}
		});
		// Checking login here fires the listener above, so the screen opens with only the login
		// form visible.
		radioMode.check(R.id.radioLogin);

		((Button) findViewById(R.id.button_go)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int mode = radioMode.getCheckedRadioButtonId();
				if (mode == R.id.radioLogin) {
					goLogin(text(R.id.textLoginUsername), text(R.id.textLoginPassword), null);
				} else if (mode == R.id.radioRegister) {
					goRegister();
				} else {
					goOffline();
				}
			}
		});
	}

	private String text(int id) {
		// Input is trimmed, so a field of spaces counts as empty.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void goRegister() {
		String password = text(R.id.textRegisterPassword);
		String email = text(R.id.textRegisterEmail);
		// The passwords are compared first, so a bad e-mail is reported only once the passwords
		// match.
		if (!password.equals(text(R.id.textRegisterConfirmPassword))) {
			showAlert("", getResources().getString(R.string.confirm_password_not_match));
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showAlert("", getResources().getString(R.string.invalid_email));
		} else {
			goLogin(text(R.id.textRegisterUsername), password, email);
		}
	}

	/**
	 * Logs in, after registering the account first when an e-mail is given.
	 */
	private void goLogin(final String username, final String password, final String email) {
		if (!isOnline()) {
			showNetworkError(false);
			return;
		}
		new AsyncTask<Void, Void, Integer>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(UserActivity.this, "", getResources().getString(
						email == null ? R.string.logging_in : R.string.registering), true, false);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// The result is a string resource id, with 0 for success. A failed registration
				// returns at once and never tries to log in.
				if (email != null && !BackEnd.register(username, password, email)) {
					return R.string.username_in_use;
				}
				// The credentials go to BackEnd before the login attempt, so they are set even
				// when login fails.
				BackEnd.SetUsername(username);
				BackEnd.SetPassword(password);
				return BackEnd.login(username, password) ? 0 : R.string.login_not_valid;
			}

			@Override
			protected void onPostExecute(Integer error) {
				dialog.dismiss();
				if (error != 0) {
					showAlert("", getResources().getString(error));
					return;
				}
				Settings settings = Settings.getInstance();
				settings.setUsername(username);
				settings.setPassword(password);
				// The remember checkbox decides whether Settings.save keeps the password.
				settings.setRemember(((CheckBox) findViewById(R.id.checkRememberPassword)).isChecked());
				settings.save();
				HomeTabsEngineActivity.setAccessToRemote();
				goNext();
			}
		}.execute();
	}

	/**
	 * Keeps the offline unit in the database, from which its units are then built.
	 */
	private void goOffline() {
		String name = text(R.id.offlineunit_name);
		String ip = text(R.id.offlineunit_ip);
		// An empty name is rejected, as is any name with a comma, which splits the fields of the
		// record written below, or a colon.
		if (name.length() == 0 || name.contains(",") || name.contains(":")) {
			showAlert("", getResources().getString(R.string.android_lang_invalid_unit_name));
		} else if (!Patterns.IP_ADDRESS.matcher(ip).matches()) {
			showAlert("", getResources().getString(R.string.android_lang_invalid_unit_ip));
		} else {
			DatabaseHandler db = new DatabaseHandler(this);
			String records = db.getIp();
			// The serial is the number of ';' in the stored records plus one. For example, "a;b"
			// gives 2 and an empty string gives 1.
			int serial = records.length() - records.replace(";", "").length() + 1;
			db.insertNewRecord(serial + "," + ip + ",-,-," + name + ",-,Local,empty,empty");
			// No server is contacted in this mode: the flag and the local access are set directly.
			Settings.getInstance().isConnectedOffline = true;
			HomeTabsEngineActivity.getInstance().setAccessToLocal();
			goNext();
		}
	}

	private void goNext() {
		Intent data = new Intent();
		data.putExtra(LOGIN_SUCCESS, true);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
