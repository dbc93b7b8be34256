package com.zenroza.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.NetworkOperation;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.backend.RoomChangedListener;
import com.zenroza.mobile.backend.SceneChangedListener;
import com.zenroza.mobile.backend.TVBackEnd;
import com.zenroza.mobile.backend.logout;
import com.zenroza.mobile.setting.Settings;

import java.util.concurrent.TimeUnit;

/**
 * Base Activity, which implements the common behaviors of all Activities in
 * this project. Currently this class provides basic activity exit function.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * The name of Intent Value, which is used to pass a device ID between activities.
	 */
	public static final String DEVICE_ID = "com.tricktv.android.DEVICE_ID";
	
	public static final String LOGIN_SUCCESS = "LoginSuccess";
	
	/**
	 * <p>The string to indicate that a closing request has been made when the child activity is finished.
	 */
	protected static final String REQUEST_CLOSE = "RequestClose";
	
	/**
	 * <p>The string to indicate that an exit request has been made when the child activity is finished.
	 */
	protected static final String REQUEST_EXIT = "RequestExit";

	public static final String SAVE_NEW_TV_CODESETS = "com.tricktv.android.SAVE_NEW_TV_CODESETS";

	public static final String SAVE_NEW_TV_DEVICE_TYPE = "com.tricktv.android.SAVE_NEW_TV_DEVICE_TYPE";

	public static final String SAVE_NEW_TV_MANUFACTURER_ID = "com.tricktv.android.SAVE_NEW_TV_MANUFACTURER_ID";

	/**
	 * <p>Shows network error message.
	 * 
	 * @param force_close
	 *            A <tt>Boolean</tt> value indicates whether to close this activity after dismissing the error dialog
	 */
	protected void showNetworkError(final Boolean force_close) {
		// When this activity is nested, the dialog is built on the parent's context.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent() != null ? getParent() : this);
		builder.setMessage(getResources().getString(R.string.cannot_reach_the_tricktv)).setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only true closes the application. False just dismisses the dialog.
							if(force_close) {
								exit();					
							}
						}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * <p>Shows an dialog with the alerting message.
	 * 
	 * @param title the title of the dialog.
	 * @param message the message content of the dialog.
	 */
	protected void showAlert(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent() != null ? getParent() : this);
		builder.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * <p>Checks to see whether the previous activity requests an close according to the result value.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A canceled result carrying REQUEST_EXIT makes this activity exit too. exit() sets the
		// same result for its own caller, so the request passes up the chain.
		if(resultCode == RESULT_CANCELED && data != null) {
			boolean requestExit = data.getBooleanExtra(REQUEST_EXIT, false);
			if(requestExit) {
				exit();
			}
		}
	}

	/**
	 * <p>Renders the horizontal line view.
	 * 
	 * @return the rendered view.
	 */
	protected View renderHorizontalLine() {
		View horizontalLine = getLayoutInflater().inflate(R.layout.horizontal_line, null);

		return horizontalLine;
	}

	/**
	 * <p>Renders the room header view
	 * @param roomName the text of the header
	 * @return the rendered view.
	 */
	protected View renderRoomText(String roomName) {
		TextView headerView = (TextView) getLayoutInflater().inflate(R.layout.room_header, null);
		headerView.setText(roomName);
		
		return headerView;
	}

	/**
	 * <p>Exits from this application.
	 */
	protected void exit() {
		Intent data = new Intent();
		data.putExtra(REQUEST_EXIT, true);
		// This is the result the caller's onActivityResult checks for.
		setResult(RESULT_CANCELED, data);
		
		
		/*
		 * Stop the PollLoop and the other services.
		 */
		PollLoop.getInstance().purgeData(); 
		
		//pollloop reset
		PollLoop.getInstance().emptyData();
		PollLoop.getInstance().stop();
		Intent intentPL = new Intent(BaseActivity.this, PollLoop.class);
		intentPL.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stopService(intentPL);
		
		Intent intentB = new Intent(BaseActivity.this, BackEnd.class);
		intentB.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stopService(intentB);
		
		Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stopService(launchIntent);
		
		Intent intentNO = new Intent(BaseActivity.this, NetworkOperation.class);
		intentNO.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stopService(intentNO);
				
		Intent intentRCL = new Intent(BaseActivity.this, RoomChangedListener.class);
		intentRCL.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stopService(intentRCL);
		
		Intent intentSCL = new Intent(BaseActivity.this, SceneChangedListener.class);
		intentSCL.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stopService(intentSCL);
		
		Intent intentTCP = new Intent(BaseActivity.this, TVBackEnd.class);
		intentTCP.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stopService(intentTCP);		
		
		//acticity
		Intent intentMA = new Intent(BaseActivity.this, MainActivity.class);
		intentMA.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stopService(intentMA);
		
		//log out if MiOS is logged in
		if(Settings.getInstance().isLoggedIn == true && PollLoop.getInstance().GetEngine() != null) {
			//disconnect from mios
			String url = "https://login.homeapp.example/server/proxy.php?url=https%3A%2F%2Fsta2.mios.com%2FVerifyToken.php%3Fkey%3D"+PollLoop.getInstance().GetEngine().getToken()+"%26format%3Djson";
			BackEnd.token = null;	
			try {
				// Waits up to 5 seconds so the request goes out before the process ends. Timeouts
				// and failures are ignored and exit continues.
				new logout().execute(new String[]{url}).get(5, TimeUnit.SECONDS);	// sent before the process ends
			} catch (Exception e) {
			}
		}

		//exit - Kill this appication, not just the activity
		System.exit(0);
		// Ends the whole process, not only this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
		finish();
	}

	/**
	 * <p>Checks whether an edit text is empty.
	 * 
	 * @param editText the edit text to be checked.
	 * @return a <tt>boolean</tt> value indicating whether the edit text is empty ("true") or not ("false").
	 */
	protected boolean isEmpty(TextView editText) {
		// Only zero characters counts as empty, so whitespace-only text is not empty.
		return editText.getText().toString().length() == 0;
	}
	
	/**
	 * Shows a notification message
	 * 
	 * @param message
	 *            The message resource index
	 */
	protected void showNotification(int message) {
		// message is a string resource id, not literal text.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	public void alertMe() {

	}
	
	public boolean isOnline() {
	   // check Network
	   ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo netInfo = cm.getActiveNetworkInfo();
	   // Online only when an active network exists and reports connected. A network that is still
	   // connecting counts as offline.
	   if (netInfo != null && netInfo.isConnected()) {
	      return true;
	   }
	   return false;
	}
}
