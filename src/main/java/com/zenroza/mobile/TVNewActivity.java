/*
 * Guides the user through adding an infrared-controlled device, one screen at a time, with each
 * step replacing the activity's content view. On every resume it checks the poll loop. If the
 * controller is in use and has an infrared blaster, it offers automatic identification, manual
 * codeset entry, account linking, or picking a manufacturer and device type. Without a blaster it
 * shows only the account-linking form, and with the controller offline it shows an offline screen.
 * Identification starts a learn on the controller, polls its status every half second, and
 * branches on how many results and codesets come back. The manual path fetches the basic codesets
 * for the chosen manufacturer and type, lets the user accept or reject each one, and then hands
 * the accepted list to TVNewSaveActivity. The fields manufacturerId, deviceType, codesToTest,
 * currCodeset and the accepted and rejected lists carry state between screens, and paused ends the
 * polling loop.
 */
package com.zenroza.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.NetworkOperation;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.setting.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs inside a TabActivity: getParent() is cast to TabActivity to switch tabs and is used as the
 * context for dialogs and inflation.
 */
public class TVNewActivity extends BaseActivity {

	/**
	 * The manufacturer the user picked, or -1 for none. It doubles as the view id of the
	 * highlighted label, and the Next button accepts it only when it is greater than 0.
	 */
	private int manufacturerId = -1;
	/**
	 * The device type the user picked, or -1 for none. It doubles as the view id of the
	 * highlighted label, and any value greater than -1, 0 included, counts as chosen.
	 */
	private int deviceType = -1;
	/**
	 * The codeset identifiers returned by fetch_basic, in server order. showCodesetTest walks
	 * through them with currCodeset.
	 */
	private String[] codesToTest;
	
	

	/**
	 * Each resume restarts the flow from its first screen, so returning from the save activity or
	 * from another tab does not resume a half-finished step.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		start();
	}

	/**
	 * Set by onPause and by the test screen's cancel button; cleared by start() and by the
	 * identification task itself. The polling loop checks it before each request, and the task's
	 * onPostExecute checks it so that a run stopped on purpose shows no failure dialog.
	 */
	private boolean paused;

	/**
	 * Clears paused first, so a pause left over from an earlier run cannot stop a new
	 * identification loop.
	 */
	private void start() {
		paused = false;

		// Chooses the first screen. With the controller in use and a blaster present, the intro
		// leads to the blaster screens; with no blaster, only account linking is offered;
		// otherwise the offline layout is shown and nothing further can be done from it.
		if (PollLoop.getInstance().isUsingMios()) {
			boolean hasIR = PollLoop.getInstance().hasInfraredBlaster();
			if (hasIR) {
				showIntro();
			} else {
				showAddSamsungTV();
			}
		} else {
			setContentView(R.layout.tv_new_mios_offline);
			Log.e("Error","Can't add devices.Mios system is offline");
		}
	}

	private void showIntro() {
		setContentView(R.layout.tv_new_intro);
		Button buttonOk = (Button) findViewById(R.id.button_ok);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInfraredBlasterIntro();
			}
		});

	}

	/**
	 * Sends the stored username and password, together with the activation code typed by the user,
	 * to the account-linking service. Each value is percent-encoded with Uri.encode so that
	 * characters such as '&' or '=' cannot split the form fields.
	 */
	private void showAddSamsungTV() {
		setContentView(R.layout.tv_new_add_samsung);
		Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText edt = (EditText) findViewById(R.id.text_new_samsung_code);
				final String activation = edt.getText().toString();
				// The request runs on a background thread; onPostExecute then reads the reply body
				// on the UI thread.
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
					protected String doInBackground(Void... params) {
						// the account's password goes in the body of a POST, not in the URL
						return NetworkOperation.postString("https://sta1.mios.com/link_account.php", "username="
								+ Uri.encode(Settings.getInstance().getUsername())
								+ "&password="
								+ Uri.encode(Settings.getInstance().getPassword())
								+ "&activation=" + Uri.encode(activation));
					}

					protected void onPostExecute(String code) {
						// A null or empty reply is reported as an invalid server response rather
						// than as a success.
						if (code == null || code.equals("")) {
							showAlert(
									getResources().getString(R.string.error),
									getResources()
											.getString(
													R.string.android_lang_invalid_response_from_server));
						} else if (code.startsWith("ERROR")) {
							// Drops the first six characters, the word ERROR plus one separator,
							// before showing the rest. For example, "ERROR:bad code" is shown as
							// "bad code".
							showAlert(getResources().getString(R.string.error),
									code.substring(6));
						} else {
							// Any other non-empty reply counts as success, whatever it says.
							showAlert(
									"OK",
									getResources()
											.getString(
													R.string.android_lang_the_tv_has_been_linked));
						}
					}
				};
				task.execute();
			}
		});
	}

	/**
	 * The blaster intro has four exits: Next starts automatic identification, Skip goes to the
	 * manufacturer list, Link opens account linking, and the manual button opens manual codeset
	 * entry.
	 */
	private void showInfraredBlasterIntro() {
		setContentView(R.layout.tv_new_intro_infrared_blaster);
		Button buttonNext = (Button) findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInfraredBlasterTest(false);
			}
		});

		Button buttonSkip = (Button) findViewById(R.id.button_skip);
		buttonSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showManufacturers();
			}
		});

		Button buttonLink = (Button) findViewById(R.id.button_link);
		buttonLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddSamsungTV();
			}
		});
		
		Button buttonmanual = (Button) findViewById(R.id.manual_setup_btn);
		buttonmanual.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInfraredBlasterIntro_manual_setup();
			}
		});
	}

	/**
	 * Manual entry: the user types a list of codesets and picks a type from a spinner, and the
	 * device is created in a single ir/create action.
	 */
	private void showInfraredBlasterIntro_manual_setup() 
	{
		View viewToLoad = LayoutInflater.from(getParent()).inflate(R.layout.tv_new_intro_infrared_blaster_screen1, null);
		setContentView(viewToLoad);
		
		//************* make spinner and fill data
		 final Spinner spiner = (Spinner) findViewById(R.id.spinner1);
		 // The spinner's entries come from the add_ir_manual_setup_types array. Because the
		 // selected position, not its label, is sent as the type, the order of that array decides
		 // the number that is sent.
		 ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.add_ir_manual_setup_types, android.R.layout.simple_spinner_item);
		 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spiner.setAdapter(adapter);
		 
		 Button button_create_device = (Button) findViewById(R.id.button1);
		 button_create_device.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText codesets_edittext = (EditText) findViewById(R.id.editText1);
				final String codesets = codesets_edittext.getText().toString().trim();
				// Input is trimmed first, so a field holding only spaces shows the alert and sends
				// nothing.
				if(codesets.length() == 0) 
				{
					showAlert("Error", getResources().getString(R.string.write_the_codesets));
				}
				else
				{
					//create the device
					final Integer type = spiner.getSelectedItemPosition();
					
					//process task
					AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

						// Kept in a field so that onPostExecute can dismiss the progress dialog
						// opened in onPreExecute.
						Dialog dialog = null;
						
						// The progress dialog is cancelable. Cancelling it calls cancel(true) on
						// the task, which stops onPostExecute from running, so the end screen is
						// not shown.
						protected void onPreExecute() {
							dialog = ProgressDialog
									.show(getParent(),
											"",
											getResources().getString(R.string.processing_data),
											true, true);
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									cancel(true);
								}
							});
						}

						protected Integer doInBackground(Void... params) 
						{
							final String url = PollLoop.getInstance().getAddress()
								+ PollLoop.getInstance().getURLSuffix();
							try {
								
								// The codesets text is URL-encoded as UTF-8 because it may hold
								// commas and spaces. If that encoding throws, the action is never
								// sent, but the task still returns normally.
								BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "ir", "create", "codesets=" + URLEncoder.encode(codesets, "utf-8")+"&type="+String.valueOf(type));
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							// The return value is not examined. onPostExecute shows the end screen
							// whether or not the action reached the controller.
							return 1;
						}

						protected void onPostExecute(Integer result) {
							if (dialog != null) {
								dialog.dismiss();
							}

							setContentView(R.layout.tv_new_intro_infrared_blaster_screen_end);	
						}
					};

					task.execute();
				}
			}
		});
	}
	
	/**
	 * Status values read from the identifystatus reply: 3 ends the loop with a result, 2 and 5
	 * both end it as a failure, and any other value keeps it polling.
	 */
	final static private int IR_SUCCESS = 3;
	final static private int IR_FAIL = 2;
	final static private int IR_ERROR = 5;
	
	/**
	 * Starts a learn on the controller and polls it until it succeeds, fails or is paused.
	 * commonButtons changes only the intro text, to the list-of-common-buttons prompt used when
	 * the user learns another button.
	 */
	protected void showInfraredBlasterTest(boolean commonButtons) {
		setContentView(R.layout.tv_new_infrared_blaster_test);
		if (commonButtons) {
			TextView textIntro = (TextView) findViewById(R.id.text_intro);
			textIntro.setText(getString(R.string.list_of_common_buttons) + ":");
		}

		// Both bars are updated from each status reply in onProgressUpdate.
		final ProgressBar progressProgress = (ProgressBar) findViewById(R.id.progress_progress);
		final ProgressBar progressQuality = (ProgressBar) findViewById(R.id.progress_quality);

		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		// Cancel sets paused so that the loop stops at its next check and no failure dialog
		// follows, then switches the host to tab 0.
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				paused = true;
				((TabActivity) getParent()).getTabHost().setCurrentTab(0);
			}
		});

		// Progress values are the raw status objects; dataResult keeps the successful one for
		// onPostExecute.
		AsyncTask<Void, JSONObject, Integer> task = new AsyncTask<Void, JSONObject, Integer>() {
			JSONObject dataResult;
			@Override
			protected Integer doInBackground(Void... params) {
				// Resets paused on the background thread, so a cancel from an earlier screen does
				// not end this loop at once.
				paused = false;
				String response;
				// When simulation is on in the settings, simulate=1 is added to both the identify
				// and the identifystatus requests.
				if (Settings.getInstance().sim()) {
					response = BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=ir&action=identify&simulate=1");
				} else {
					response = BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=ir&action=identify");
				}
				// Polling starts only when the identify reply is exactly OK, ignoring case. An
				// ERROR reply or any other reply is just logged and falls through to IR_FAIL.
				if (response.equalsIgnoreCase("OK")) {
					Log.i("TVNewActivity0", response);
					// Each pass fetches the status, publishes it, and either returns or sleeps 500
					// ms. A status such as 0 or 1 simply keeps the loop going.
					while (!paused) {
						JSONObject json = null;
						if (Settings.getInstance().sim()) {
							json = BackEnd.getDataAsJson(PollLoop.getInstance().GetEngine(), "id=ir&action=identifystatus&simulate=1");
						} else {
							json = BackEnd.getDataAsJson(PollLoop.getInstance().GetEngine(), "id=ir&action=identifystatus");
						}
						// The status is published before the null check. onProgressUpdate ignores
						// null values, so a missing reply leaves the bars where they were.
						publishProgress(json);
						if (json == null) {
							return IR_FAIL;
						} else {
							TLog.e(json);
							// optInt returns 0 when status is absent, and 0 matches none of the
							// constants, so such a reply keeps the loop polling.
							int status = json.optInt("status");
							if (status == IR_SUCCESS) {
								dataResult = json;
								return status;
							} else if (status == IR_ERROR || status == IR_FAIL) {
								return IR_FAIL;
							}
						}

						// An interrupt during the sleep is swallowed and the loop goes on to the
						// next poll.
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				} else if (response.startsWith("ERROR")) {
					Log.i("TVNewActivity1", response);
				}else{
					Log.i("TVNewActivity2", response);
				}
				// Also reached when paused ends the loop. onPostExecute then shows no dialog,
				// because paused is checked there too.
				return IR_FAIL;
			}

			// Only the newest published value matters, so the last element of values is used.
			// quality and progress fall back to 0 when either key is missing.
			protected void onProgressUpdate(JSONObject... values) {
				super.onProgressUpdate(values);
				if (values.length > 0 && values[values.length - 1] != null) {
					JSONObject json = values[values.length - 1];
					int quality = json.optInt("quality");
					int progress = json.optInt("progress");

					progressQuality.setProgress(quality);
					progressProgress.setProgress(progress);
				}
			}

			// Runs on the UI thread with the result returned by doInBackground.
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				// On failure the user may retry the learn with the default text or cancel, which
				// calls start() and goes back to the first screen.
				if (result == IR_FAIL && !paused) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getParent());
					builder.setMessage(
							getResources().getString(
									R.string.failed_to_learn_code))
							.setTitle(R.string.error)
							.setCancelable(true)
							.setPositiveButton(
									getResources().getString(R.string.retry),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											showInfraredBlasterTest(false);
										}
									})
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											start();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (result == IR_SUCCESS){
					// Branches on the number of results. None shows the learn-failed screen. One
					// result is split on commas to count its codesets, so "12" goes to the
					// single-codeset screen and "12,40" to the multi-codeset screen. More than one
					// result shows the list of possibilities.
					JSONObject resultObject = dataResult.optJSONObject("result");
					TVIdentifyResult tvIdentifyResult = parseTVIdentifyResult(resultObject);
					int results = tvIdentifyResult.codesets.length;
					// An empty codesets string still splits into one element, so a single result
					// with no codesets is handled as the single-codeset case.
					if (results == 0) 
					{
						Log.e("Identify","No result");
						showLearnFailed();
					} 
					else if(results == 1)
					{
						//Count the codesets of the single result to see if more than 1 is available
						if (tvIdentifyResult.codesets[0].codesets.split(",").length == 1) 
						{
							Log.e("Identify","1 result, 1 codeset");
							showIdentifySuccessSingleCodeset(tvIdentifyResult);
						}
						else if(tvIdentifyResult.codesets[0].codesets.split(",").length > 1)
						{
							Log.e("Identify","1 result, more than 1 codeset");
							showIdentifySuccessMultiCodesets(tvIdentifyResult.codesets[0]);
						}
						else
						{
							Log.e("Identify","Aren't supposed to be here");
						}
					}
					else
					{
						Log.e("Identify","More than 1 result");
						showIdentifySuccessMultiResults(tvIdentifyResult);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * Try sends the user back to learn another button with the common-buttons text; Skip moves on
	 * to the manual manufacturer list.
	 */
	private void showLearnFailed() {
		setContentView(R.layout.tv_new_learn_failed);
		Button try1 = (Button) findViewById(R.id.button_learn_failed_try);
		Button skip = (Button) findViewById(R.id.button_learn_failed_skip);
		try1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfraredBlasterTest(true);
			}
		});
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManufacturers();
			}
		});
	}
	
	TextView selectedTextview;

	int countCodesets = 21;

	/**
	 * Turns the identify result into a TVIdentifyResult. A missing or empty codesets array becomes
	 * an empty array, so callers can check the length without a null test.
	 */
	private TVIdentifyResult parseTVIdentifyResult(JSONObject json) 
	{	
		TVIdentifyResult result = new TVIdentifyResult();
		// Each element is parsed with parseCodeset, keeping the server's order.
		JSONArray codesetsArray = json.optJSONArray("codesets");
		if (codesetsArray == null || codesetsArray.length() == 0) {
			result.codesets = new TVIdentifyResult.Codeset[0];
		} else {
			result.codesets = new TVIdentifyResult.Codeset[codesetsArray
					.length()];
			for (int i = 0; i < result.codesets.length; i++) {
				TVIdentifyResult.Codeset codeset = parseCodeset(codesetsArray.optJSONObject(i));
				result.codesets[i] = codeset;
			}
		}
		// optString and optInt give "" and 0 for absent keys instead of throwing.
		result.device = json.optString("device");
		result.irp = json.optString("irp");
		result.obc = json.optString("obc");
		result.status = json.optInt("status");

		// The code field is split on single spaces. For example, "A1 B2 C3" becomes three entries,
		// and an absent field becomes an empty array.
		String codes = json.optString("code");
		if (codes == null || codes.length() <= 0) {
			result.codes = new String[0];
		} else {
			String[] codeParts = codes.split(" ");
			if (codeParts == null || codeParts.length <= 0) {
				result.codes = new String[] { codes };
			} else {
				result.codes = codeParts;
			}
		}
		return result;
	}

	/**
	 * Copies the six string fields of one result; a missing key becomes "" rather than throwing.
	 */
	private TVIdentifyResult.Codeset parseCodeset(JSONObject codesetObject) {
		TVIdentifyResult.Codeset codeset = new TVIdentifyResult.Codeset();
		codeset.codesets = codesetObject.optString("codesets");
		codeset.keyid = codesetObject.optString("keyid");
		codeset.keyname = codesetObject.optString("keyname");
		codeset.mfrid = codesetObject.optString("mfrid");
		codeset.mfrname = codesetObject.optString("mfrname");
		codeset.type = codesetObject.optString("type");
		return codeset;
	}

	/**
	 * Creates the device from the only result: its manufacturer id, type and comma-separated
	 * codesets are sent in one ir/create action. The values are concatenated into the arguments
	 * without URL-encoding.
	 */
	protected void showIdentifySuccessSingleCodeset(final TVIdentifyResult tvIdentifyResult) {
		setContentView(R.layout.tv_new_identify_success);
		final Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDone();
			}
		});

		final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.progress_loading);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				// Index 0 is safe here because the caller reaches this screen only when exactly
				// one result exists.
				TVIdentifyResult.Codeset codeset = tvIdentifyResult.codesets[0];
				String args = "mfrid=" + codeset.mfrid + "&type="
						+ codeset.type + "&codesets=" + codeset.codesets;
				BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "ir",
						"create",
						args);
				
				return null;
			}

			// Once the action returns, the loading bar is hidden and OK is enabled; OK then leads
			// to showDone.
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				loadingBar.setVisibility(View.GONE);
				buttonOk.setEnabled(true);
			};
		};
		task.execute((Void[]) null);
	}
	
	/**
	 * Does the same as showIdentifySuccessSingleCodeset, but takes the chosen Codeset directly. It
	 * is used from the multi-result list, where the pick is not element 0.
	 */
	protected void showIdentifySuccessSingleCodesetRemake(final TVIdentifyResult.Codeset codeset) 
	{
		setContentView(R.layout.tv_new_identify_success);
		final Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDone();
			}
		});

		final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.progress_loading);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) 
			{
				String args = "mfrid=" + codeset.mfrid + "&type="
						+ codeset.type + "&codesets=" + codeset.codesets;
				BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "ir",
						"create",
						args);
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				loadingBar.setVisibility(View.GONE);
				buttonOk.setEnabled(true);
			};
		};
		task.execute((Void[]) null);
	}

	/**
	 * The single result holds several codesets. The user can learn another button to narrow them
	 * down, or create the device with all of them through tryCodes.
	 */
	protected void showIdentifySuccessMultiCodesets(final TVIdentifyResult.Codeset codeset) {
		setContentView(R.layout.tv_new_multi_codesets);
		String text = "I found "+codeset.codesets.split(",").length+" sets of codes that are compatible with this device. Some of the code sets may not work 100%. Would you like to narrow the selection down further by learning another button, perhaps a less common button, like sub titles or PIP?";

		TextView textAsk = (TextView) findViewById(R.id.textAsk);
		textAsk.setText(text);

		View buttonYes = findViewById(R.id.button_another);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInfraredBlasterTest(true);
			}
		});
		View buttonTry = findViewById(R.id.button_try_codes);
		buttonTry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tryCodes(codeset);
			}
		});
	}
	
	/**
	 * Same screen as showIdentifySuccessMultiCodesets, reached from the multi-result list for the
	 * result the user selected.
	 */
	protected void showIdentifySuccessMultiCodesetsRemake(final TVIdentifyResult.Codeset codeset) 
	{
		setContentView(R.layout.tv_new_multi_codesets);
		String text = "I found "+codeset.codesets.split(",").length+" sets of codes that are compatible with this device. Some of the code sets may not work 100%. Would you like to narrow the selection down further by learning another button, perhaps a less common button, like sub titles or PIP?";

		TextView textAsk = (TextView) findViewById(R.id.textAsk);
		textAsk.setText(text);

		View buttonYes = findViewById(R.id.button_another);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInfraredBlasterTest(true);
			}
		});
		View buttonTry = findViewById(R.id.button_try_codes);
		buttonTry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tryCodes(codeset);
			}
		});
	}

	/**
	 * Builds the result list in code. Each result shows its manufacturer name and a row with its
	 * key name, its codeset count and a Select button. "None of these" goes back to the blaster
	 * intro.
	 */
	protected void showIdentifySuccessMultiResults(final TVIdentifyResult tvIdentifyResult) 
	{
		TVIdentifyResult.Codeset codesets[] = tvIdentifyResult.codesets;
		ScrollView sv = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("I identified these possibilities:");
		ll.addView(title);
		for (int i = 0; i < codesets.length; i++) {
			TextView mfr_name = new TextView(this);
			mfr_name.setText(codesets[i].mfrname);
			ll.addView(mfr_name);
			LinearLayout sub_mfr = new LinearLayout(this);
			sub_mfr.setOrientation(LinearLayout.HORIZONTAL);
			// Example: keyname "Power" with codesets "12,40,77" is shown as "Power, 3 codesets",
			// and its Select button opens the multi-codeset screen.
			int codesetsCount = codesets[i].codesets.split(",").length;
			String sub_mfr_text = codesets[i].keyname +", "+codesetsCount+" codesets";
			TextView sub_mfr_textview = new TextView(this);
			sub_mfr_textview.setText(sub_mfr_text);
			sub_mfr.addView(sub_mfr_textview);

			Button select_btn = new Button(this);
			select_btn.setText("Select");
			// Copied into a final local so that each listener keeps its own index rather than the
			// loop variable.
			final int codesetIndex = i;
			// The target screen is chosen once, when the list is built, from that result's codeset
			// count.
			if (codesetsCount == 1) {
				select_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showIdentifySuccessSingleCodesetRemake(
								tvIdentifyResult.codesets[codesetIndex]);
					}
				});
			} else {
				select_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showIdentifySuccessMultiCodesetsRemake(
								tvIdentifyResult.codesets[codesetIndex]);
					}
				});
			}
			sub_mfr.addView(select_btn);
			ll.addView(sub_mfr);

		}
		Button none_btn = new Button(this);
		none_btn.setText("None of these");
		none_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInfraredBlasterIntro();
			}
		});
		ll.addView(none_btn);
		sv.addView(ll);
		setContentView(sv);
	}

	/**
	 * Creates the device with every codeset of the result, then shows the done screen that tells
	 * the user how many codesets there are.
	 */
	protected void tryCodes(final TVIdentifyResult.Codeset codeset) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				int selectedCodeset = 0;

				// The codesets string is sent whole, commas included, and without URL-encoding.
				BackEnd.sendAction(
						PollLoop.getInstance().GetEngine(),
						"ir",
						"create",
						"mfrid=" + codeset.mfrid + "&type="
								+ codeset.type + "&codesets=" + codeset.codesets);
				return null;
			};

			// Runs after the create action returns, whatever its outcome.
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				showDone2(codeset);
			}
		};
		task.execute((Void[]) null);
	}

	int newTvRoomId = 999888;

	/**
	 * Loads the manufacturer list as a JSON object keyed by id, with names as values. It inverts
	 * that into name-to-id, sorts the names ignoring case, and lays out one tappable label per
	 * name. Tapping a label records its id; Next needs a positive id.
	 */
	private void showManufacturers() {
		manufacturerId = -1;	// the list is loaded anew: none of it is picked yet
		// The task's result, an engine map, is not read; the screen is built in doInBackground and
		// installed in onPostExecute.
		AsyncTask<Void, Void, Map<Integer, Engine>> task = new AsyncTask<Void, Void, Map<Integer, Engine>>() {
			Dialog dialog = null;
			JSONObject mfrs = null;
			JSONObject imfrs = null;
			ArrayList mfrArr = null;

			ScrollView sv = null;
			LinearLayout mainLL = null;
			
			// Cancelling the progress dialog cancels the task, so the list is never installed and
			// the previous screen stays.
			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "",
						getResources().getString(R.string.processing_data),
						true, true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}

			protected Map<Integer, Engine> doInBackground(Void... params) {		
				// mfrs is used without a null check, so the rest of this method relies on a parsed
				// JSON object.
				mfrs = BackEnd
						.getDataAsJsonFromUrl("http://download1.mios.com/get_ir_manufacturers.php");
				mfrArr = new ArrayList(mfrs.length());
				imfrs = new JSONObject();
				
				mainLL = new LinearLayout(TVNewActivity.this);
				mainLL.setOrientation(LinearLayout.VERTICAL);
				
				sv = new ScrollView(TVNewActivity.this);
				LinearLayout ll = new LinearLayout(TVNewActivity.this);
				ll.setOrientation(LinearLayout.VERTICAL);
				TextView title = new TextView(TVNewActivity.this);
				title.setText("Who makes the device you want to control?");
				ll.addView(title);
				// mCount holds the number of manufacturers but the loop does not use it; iteration
				// runs on the key iterator instead.
				final int mCount = mfrs.length();
				// The loop ends when next() throws after the last key. The sort sits in the catch,
				// which is the loop's only exit, so the names are sorted once, after all of them
				// have been gathered. For example, "Beta" and "alpha" end up as "alpha", "Beta".
				Iterator<String> mfrIds = mfrs.keys();
				boolean goon = true;
				int countE = 0;
				// Map each manufacturer name to its id; stops at the first failing key
				while (goon) 
				{
					try {
						String mfrId = mfrIds.next();
						countE++;
						// If two ids share one name, imfrs keeps the id put last while mfrArr
						// lists the name twice, so both labels select that same id. A key that is
						// not a number throws here and ends the loop early.
						imfrs.put(mfrs.optString(mfrId), Integer.parseInt(mfrId));
						mfrArr.add(mfrs.optString(mfrId));
					} catch (Exception e) {
						Log.e("ERR inverse:", "" + e);
						goon = false;
						
						Comparator<String> comperator = new Comparator<String>() {
						    public int compare(String object1, String object2) {
						        return object1.compareToIgnoreCase(object2);
						    }
						};
						Collections.sort(mfrArr,comperator);	
					}
				}
				
				
				Log.e("Size","" + mfrArr.size());
				// Labels follow the sorted order. Each label looks up its id by name, which is why
				// duplicate names collapse onto one id.
				for (int i = 0; i < mfrArr.size(); i++) 
				{
					final int anId = imfrs.optInt((String)mfrArr.get(i));
					final TextView mfr_name = new TextView(TVNewActivity.this);
					mfr_name.setText(""+ mfrArr.get(i));
					
					// The label's view id is the manufacturer id, so findViewById(manufacturerId)
					// can later find the highlighted label again and clear it.
					mfr_name.setId(imfrs.optInt((String)mfrArr.get(i)));
					mfr_name.setPadding(10, 10, 10, 10);
					ll.addView(mfr_name);
					LinearLayout sub_mfr = new LinearLayout(TVNewActivity.this);
					sub_mfr.setOrientation(LinearLayout.HORIZONTAL);
					
					mfr_name.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Clears the old highlight before marking the new one, so at most one
							// label is highlighted; a background colour of 0 is transparent.
							if (manufacturerId > 0) {
								findViewById(manufacturerId).setBackgroundColor(0);
							}
							manufacturerId = anId;
							v.setBackgroundColor(Color.rgb(255, 180, 0));
						}
					});
					
					ll.addView(sub_mfr);
				}
				
				// Buttons
				LinearLayout ll2 = new LinearLayout(TVNewActivity.this);
				// ll2 is added to the list but stays empty.
				ll2.setOrientation(LinearLayout.HORIZONTAL);
				Button allUp = new Button(TVNewActivity.this);
				allUp.setText("Scroll up");
				Button allDown = new Button(TVNewActivity.this);
				allDown.setText("Scroll down");
				Button addMfr = new Button(TVNewActivity.this);
				addMfr.setText("Add a manufacturer");
				
				Button next = new Button(TVNewActivity.this);
				next.setText("Next");
				// Next accepts only a positive id. An id of 0 or less is recorded on tap but is
				// still treated as no choice.
				next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (manufacturerId > 0) {
							showDeviceTypes();
						} else {
							showAlert("Error", "Select a manufacturer");
							Log.e("Next pressed","No mfrt selected");		
						}
					}
				});
				
				// Buttons Listeners
				addMfr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAddManufacturer();
					}
				});

				allDown.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sv.fullScroll(View.FOCUS_DOWN);
					}
				});
				allUp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sv.fullScroll(View.FOCUS_UP);
					}
				});
				
				ll.addView(ll2);
				
				LinearLayout ll3 = new LinearLayout(TVNewActivity.this);
				ll3.setOrientation(LinearLayout.VERTICAL);
	
				// Next sits above the scroll view, so it stays visible while the list scrolls.
				// Scroll down, the list, Scroll up and the add button scroll together.
				mainLL.addView(next);
						
				
				ll3.addView(allDown);
				ll3.addView(ll);
				ll3.addView(allUp);
				ll3.addView(addMfr);
				
				
				sv.addView(ll3);
				mainLL.addView(sv);
				// The return value feeds only onPostExecute's parameter, which is not read.
				return BackEnd.fetchEngines(TVNewActivity.this, Settings
						.getInstance().getActiveServer(), Settings.getInstance()
						.getPkAccessory());
			};

			// The view tree built in the background is installed first, then the progress dialog
			// is closed.
			protected void onPostExecute(Map<Integer, Engine> result) {
				
				setContentView(mainLL);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};
		task.execute((Void[]) null);
	}

	/**
	 * Adds a manufacturer by name, with the name encoded by Uri.encode, and then continues with
	 * the device types for the new id.
	 */
	private void showAddManufacturer() {
		setContentView(R.layout.tv_new_add_manufacturer);
		Button cancel = (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManufacturers();
			}
		});

		Button add = (Button) findViewById(R.id.button_ok);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText cont = (EditText) findViewById(R.id.text_new_manufacturer);
				final String name = cont.getText().toString();
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
					protected String doInBackground(Void... params) {
						return BackEnd
								.fetchURL("http://download1.mios.com/add_ir_manufacturer.php?name="
										+ Uri.encode(name));
					}

					protected void onPostExecute(String newname) {
						try {
							// A reply such as "OK-345" is split on '-' and its second part, 345,
							// becomes manufacturerId. Any other reply, or a part that does not
							// parse, shows the retry alert.
							if (newname.startsWith("OK")) {
								String[] afterSplit = newname.split("-");
								manufacturerId = Integer.parseInt(afterSplit[1]);
								showDeviceTypes();
							} else {
								showAlert("Error", "Try again");
								Log.e("Error","Please try again later: " + newname);
							}
						} catch (Exception e) {
							showAlert("Error", "Try again");
							Log.e("Error","Please try again later: ");
						}
					}
				};
				task.execute();
			}
		});
	}

	/**
	 * Fetches the device types for manufacturerId and lists them. The user taps one, and Next
	 * moves on to the basic codesets.
	 */
	private void showDeviceTypes() {
		deviceType = -1;	// the types of this manufacturer: none of them is picked yet
		// The engine map returned here is not read by onPostExecute.
		AsyncTask<Void, Void, Map<Integer, Engine>> task = new AsyncTask<Void, Void, Map<Integer, Engine>>() {
			Dialog dialog = null;
			JSONObject mfrs = null;
			ScrollView sv = null;

			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "",
						getResources().getString(R.string.processing_data),
						true, true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}

			// The reply is expected to hold a "type" array of objects with id and name. When that
			// array is absent, an "Error" string is shown as a warning if present and only logged
			// otherwise.
			protected Map<Integer, Engine> doInBackground(Void... params) {
				mfrs = BackEnd
						.fetchJSONData("http://download1.mios.com/get_ir_types.php?manufacturer="
								+ manufacturerId);

				sv = new ScrollView(TVNewActivity.this);
				LinearLayout ll = new LinearLayout(TVNewActivity.this);
				ll.setOrientation(LinearLayout.VERTICAL);
				TextView title = new TextView(TVNewActivity.this);
				title.setText("What type of device is it? Highlighted types have codes already.");
				ll.addView(title);
				JSONArray mfr = null;
				try {
					mfr = mfrs.optJSONArray("type");

					if (mfr == null) {
						String mfr2 = mfrs.optString("Error");
						if (mfr2.length() == 0) {
							Log.e("Error", "mfr: " + mfrs);
						}else {
							showAlert("Warning", mfr2);
						}
						
					} else {
						Log.e("Yey", "" + mfr);
						final int mCount = mfr.length();
						for (int i = 0; i < mCount; ++i) {
							JSONObject tmp = mfr.optJSONObject(i);
							final JSONObject final_tmp = tmp;
							TextView mfr_name = new TextView(TVNewActivity.this);
							mfr_name.setText(""+ tmp.optString("name"));
							mfr_name.setPadding(10, 10, 10, 10);
							// The label's view id is the type id, so the previous highlight can be
							// found by deviceType and cleared.
							mfr_name.setId(tmp.optInt("id"));
							ll.addView(mfr_name);
							LinearLayout sub_mfr = new LinearLayout(TVNewActivity.this);
							sub_mfr.setOrientation(LinearLayout.HORIZONTAL);
							
							mfr_name.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// A type id of 0 passes this check, so type 0 can be chosen,
									// unlike manufacturer 0.
									if (deviceType > -1) {
										findViewById(deviceType).setBackgroundColor(0);
									}
									deviceType = final_tmp.optInt("id");
									v.setBackgroundColor(Color.rgb(255, 180, 0));
								}
							});
							
							
							ll.addView(sub_mfr);
						}
					}
				} catch (Exception e) {
					// Any exception while building the labels is logged, and the Next button is
					// still added below whatever labels were made.
					Log.e("Ooops", "Oops " + mfr);
				}

				// Next is added even when no types were listed; it then only shows the "Select a
				// type" alert.
				Button next = new Button(TVNewActivity.this);
				next.setText("Next");
				next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (deviceType > -1) {
							showBasicCodesets();
						} else {
							showAlert("Error", "Select a type");
						}
					}
				});

				ll.addView(next);

				sv.addView(ll);
				return BackEnd.fetchEngines(TVNewActivity.this, Settings
						.getInstance().getActiveServer(), Settings.getInstance()
						.getPkAccessory());
			};

			// The list replaces the screen first, then the progress dialog is dismissed.
			protected void onPostExecute(Map<Integer, Engine> result) {
				setContentView(sv);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};
		task.execute((Void[]) null);
	}

	/**
	 * Asks the controller for the basic codesets of the chosen manufacturer and type, then shows
	 * how many there are before testing starts.
	 */
	private void showBasicCodesets() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String response;
				// Simulation mode adds simulate=1, as in identification.
				if (Settings.getInstance().sim()) {
					response = BackEnd.getData(
							PollLoop.getInstance().GetEngine(),
							"id=ir&action=fetch_basic&manufacturer=" + manufacturerId
									+ "&type=" + deviceType + "&simulate=1");
				} else {
					response = BackEnd.getData(
							PollLoop.getInstance().GetEngine(),
							"id=ir&action=fetch_basic&manufacturer=" + manufacturerId
									+ "&type=" + deviceType);
				}
				return response;
			}

			protected void onPostExecute(String response) {
				Log.e("Request on av_5e", "" + response);
				// A reply not starting with OK leaves the current screen as it is, with nothing
				// shown.
				if (response.startsWith("OK")) {
					// Drops "OK" and one separator. For example, "OK 101,102,205" gives the three
					// codesets "101", "102" and "205".
					codesToTest = response.substring(3).split(",");
					// a new device's run: its codesets from the first, none accepted or rejected yet
					currCodeset = 0;
					acceptedCodesets.clear();
					rejectedCodesets.clear();

					ScrollView sv = new ScrollView(TVNewActivity.this);
					LinearLayout ll = new LinearLayout(TVNewActivity.this);
					ll.setOrientation(LinearLayout.VERTICAL);
					TextView title = new TextView(TVNewActivity.this);
					title.setText("I found "
									+ codesToTest.length
									+ " set(s) of infrared codes for this device. Before we decide which one is best, let's first see which sets can at least control the basic functions, like on/off. We will go through each code set one at a time, just testing a few basic commands, and you will tell me which sets work and which don't. Ready?");
					ll.addView(title);

					Button next = new Button(TVNewActivity.this);
					next.setText("Next");
					next.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							showCodesetTest();
						}
					});
					ll.addView(next);

					sv.addView(ll);
					setContentView(sv);
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Index into codesToTest of the codeset under test. Back never moves it below 0, and Yes and
	 * No never move it past the last index.
	 */
	int currCodeset = 0;

	// sends a test button of the codeset under test, off the UI thread
	private void testCode(final int code) {
		// The codeset is read when the button is pressed, so moving to the next codeset before the
		// reply arrives does not change what was sent.
		final String codeset = codesToTest[currCodeset];
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			// The reply is only logged; the user judges by watching the device.
			protected String doInBackground(Void... params) {
				return BackEnd.getData(
						PollLoop.getInstance().GetEngine(),
						"id=ir&action=button&codeset="+codeset+"&code="+code);
			}

			protected void onPostExecute(String response) {
				Log.e("Test code:","" + response);
			}
		};
		task.execute();
	}

	/**
	 * One codeset at a time: six buttons send fixed test codes through testCode, Back steps back
	 * one codeset, and Yes or No records a verdict and steps forward. The verdict on the last
	 * codeset opens the save form.
	 */
	private void showCodesetTest() {		
		setContentView(R.layout.tv_new_infrared_codesets);
		Button volup = (Button) findViewById(R.id.button_ir2_volup);
		Button voldown = (Button) findViewById(R.id.button_ir2_voldown);
		Button on = (Button) findViewById(R.id.button_ir2_on);
		Button off = (Button) findViewById(R.id.button_ir2_off);
		Button play = (Button) findViewById(R.id.button_ir2_play);
		Button pause = (Button) findViewById(R.id.button_ir2_pause);

		volup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each test button sends its own fixed code number for the current codeset.
				testCode(6);
			}
		});
		voldown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testCode(7);
			}
		});
		on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testCode(2);
			}
		});
		off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testCode(3);
			}
		});
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testCode(24);
			}
		});
		pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testCode(26);
			}
		});
		
		// Shown as one-based. For example, index 0 of 3 is "codeset 1 of 3".
		TextView title = (TextView)findViewById(R.id.textview_testing_ir_codes); 
		title.setText("Testing infrared codeset "+ (currCodeset+1) +" of "+codesToTest.length);
		
		Button back = (Button)findViewById(R.id.button_ir_back); 
		// Back only moves the index and relabels; the verdict already given for the codeset stays
		// until Yes or No is pressed again.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currCodeset > 0) 
				{
					currCodeset--;
				}
				TextView title = (TextView)findViewById(R.id.textview_testing_ir_codes); 
				title.setText("Testing infrared codeset "+ (currCodeset+1) +" of "+codesToTest.length);
			}
		});
		
		Button yes = (Button)findViewById(R.id.button_ir_yes); 
		// Yes adds the codeset to the accepted list if it is absent and removes it from the
		// rejected list, so a codeset is never in both lists.
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(acceptedCodesets.lastIndexOf(codesToTest[currCodeset]) == -1)
				{
					acceptedCodesets.add(codesToTest[currCodeset]);
				}
				if(rejectedCodesets.lastIndexOf(codesToTest[currCodeset]) >= 0)
				{
					rejectedCodesets.remove(codesToTest[currCodeset]);
				}
				// With three codesets, Yes on index 2 opens the save form and currCodeset stays 2;
				// on indexes 0 or 1 it moves to the next codeset.
				if(currCodeset < codesToTest.length-1)
				{
					currCodeset++;
					TextView title = (TextView)findViewById(R.id.textview_testing_ir_codes); 
					title.setText("Testing infrared codeset "+ (currCodeset+1) +" of "+codesToTest.length);
				}
				else
				{
					showSaveForm();
				}
			}
		});
		
		Button no = (Button)findViewById(R.id.button_ir_no); 
		// No mirrors Yes: it moves the codeset from the accepted list to the rejected list and
		// then advances, or opens the save form after the last codeset.
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(acceptedCodesets.lastIndexOf(codesToTest[currCodeset]) >= 0)
				{
					acceptedCodesets.remove(codesToTest[currCodeset]);
				}
				if(rejectedCodesets.lastIndexOf(codesToTest[currCodeset]) == -1)
				{
					rejectedCodesets.add(codesToTest[currCodeset]);
				}
				if(currCodeset < codesToTest.length-1)
				{
					currCodeset++;
					TextView title = (TextView)findViewById(R.id.textview_testing_ir_codes); 
					title.setText("Testing infrared codeset "+ (currCodeset+1) +" of "+codesToTest.length);
				}
				else
				{
					showSaveForm();
				}
			}
		});
		
	}
	
	int selectedRoom = -1;
	/**
	 * Codeset strings, each held at most once, with no string in both lists. 512 is only the
	 * starting capacity.
	 */
	ArrayList<String> acceptedCodesets = new ArrayList<String>(512);
	ArrayList<String> rejectedCodesets = new ArrayList<String>(512);
	private int ProcessStatus = 1;

	/**
	 * Hands the result to TVNewSaveActivity. The accepted codesets are joined with commas, so
	 * ["101","205"] becomes "101,205", and the manufacturer id and device type are passed as int
	 * extras.
	 */
	private void showSaveForm() {		
			Intent intent = new Intent (this, TVNewSaveActivity.class);
			// Only the accepted list is sent; rejected codesets are not passed on.
			intent.putExtra("com.tricktv.android.SAVE_NEW_TV_CODESETS", TextUtils.join(",", acceptedCodesets));
			Log.e("SET EXTRA","mfr Id: "+manufacturerId);
			intent.putExtra("com.tricktv.android.SAVE_NEW_TV_MANUFACTURER_ID",manufacturerId);
			intent.putExtra("com.tricktv.android.SAVE_NEW_TV_DEVICE_TYPE",deviceType);
			startActivity(intent);
	}

	/**
	 * Final screen; OK returns the host to its first tab.
	 */
	protected void showDone() {
		setContentView(R.layout.tv_new_done);

		Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TabActivity) getParent()).getTabHost().setCurrentTab(0);
			}
		});
	}

	/**
	 * Done screen for a device created with several codesets. It tells the user how many codesets
	 * there are, and OK leads to the plain done screen.
	 */
	protected void showDone2(final TVIdentifyResult.Codeset codeset) {
		setContentView(R.layout.tv_new_done);
		TextView textDone = (TextView) findViewById(R.id.text_done);
		// The count is the number of comma-separated entries in the codesets string.
		String text = "Note there are "
				+ "" + codeset.codesets.split(",").length + "" + " code sets, or signals, which are compatible with this device. If some of the buttons don't work, select the TV and touch \"Setup\" to try one of the other code sets until you find one where all the buttons work.";

		textDone.setText(text);

		Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDone();
			}
		});
	}

	/**
	 * Marks the activity as paused, which ends the identification loop at its next check and keeps
	 * its failure dialog from appearing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
}
