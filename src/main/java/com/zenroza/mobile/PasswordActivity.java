/*
 * Asks a known user for a password and reports a successful login to the activity that started it.
 * OK stays enabled only while the password field holds non-blank text. goLogin checks the network,
 * then logs in on a background AsyncTask behind a progress dialog. On success goNext stores the
 * credentials in the shared Settings, marks it logged in and returns RESULT_OK. Choosing a
 * different user hands over to UserActivity instead.
 */
package com.zenroza.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DatabaseHandler;
import com.zenroza.mobile.setting.Settings;

public class PasswordActivity extends BaseActivity{


	private DatabaseHandler databaseHandler = null;
	final Context context = this;


	private	EditText textLoginPassword;


	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);

		TextView textUsername = (TextView)findViewById (R.id.textLoginUsername);
		// The label is the username resource followed directly by the stored name; no separator is
		// added here.
		String text = this.getResources().getText(R.string.username) + Settings.getInstance().getUsername();
		textUsername.setText(text);

		Button buttonDifferentUser = (Button)this.findViewById(R.id.button_different_user);
		buttonDifferentUser.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
		  		// Clears the stored name first. FLAG_ACTIVITY_FORWARD_RESULT then passes this
		  		// activity's result target on to UserActivity, so the caller still gets its login
		  		// answer from there.
		  		Settings.getInstance().setUsername(null);
		  		finish();
        		Intent intent = new Intent (PasswordActivity.this, UserActivity.class); 
        		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        		startActivity(intent);
			}
		});



		Button buttonCancel = (Button)this.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
		  		exit();
			}
		});

		final Button buttonOK = (Button)this.findViewById(R.id.button_ok);
		buttonOK.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
			  		goLogin();
				}
		});

		textLoginPassword = (EditText)findViewById (R.id.textLoginPassword);
		textLoginPassword.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s) {
				// Whitespace-only input counts as empty, which matches the trim applied to the
				// password in goLogin.
				buttonOK.setEnabled(s.toString().trim().length() == 0 ? false : true);
		    }
		});

	}

	private void goLogin() {


		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (isOnline()==false) {
        	showNetworkError(false);
        	return;
        }
        
        // Both values are copied on the UI thread before the task starts. The login and the values
        // saved on success use these copies, not the Settings reloaded in the background.
        final String username=Settings.getInstance().getUsername();
        final String password=textLoginPassword.getText().toString().trim();
        
	    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>() {  
	    	Dialog dialog = null;

            @Override  
            protected void onPreExecute() {
                // The dialog is indeterminate and not cancelable, so the user cannot back out
                // while the request runs.
                dialog = ProgressDialog.show(PasswordActivity.this, "", PasswordActivity.this.getResources().getString(R.string.logging_in), true, false);

            }

            protected Boolean doInBackground(Void... params) { 
            	// Reloads the stored settings and pushes the saved username and password into
            	// BackEnd before calling login with the typed password.
            	Settings.getInstance().load();
    			BackEnd.SetPassword(Settings.getInstance().getPassword());
    			BackEnd.SetUsername(Settings.getInstance().getUsername());
    			return BackEnd.login(username, password);   
            }

            @Override  
            protected void onPostExecute(Boolean result) {
            	if(dialog != null){
            		dialog.dismiss();
            	}
            	// On failure the screen stays open for another try; on success the typed password
            	// is stored before leaving.
            	if (result==false) {
            		showAlert("", getResources().getString(R.string.login_not_valid));
            	} else {
					Settings.getInstance().setUsername(username);
					Settings.getInstance().setPassword(password);			
		            goNext();
            	}
            }
	    };  
	    task.execute();
       
	}

	protected void goNext() {

        // The caller gets Activity.RESULT_OK with LOGIN_SUCCESS set to true, and isLoggedIn is set
        // on the shared Settings before finish().
        Intent data = new Intent();
        data.putExtra(LOGIN_SUCCESS, true);
        setResult(Activity.RESULT_OK, data);
        Settings.getInstance().isLoggedIn = true;
        finish();
			
	}

}
