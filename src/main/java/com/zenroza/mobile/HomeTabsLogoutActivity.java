/*
 * Logs the user out, or exits the app, from a tab screen. Each resume rebuilds the layout, shows
 * whether the user is logged out, offline or logged in by name, and wires two buttons. The logout
 * button resets the poll loop and engine state, stops the background services and returns to
 * MainActivity. It then clears the saved password, token and local data and resets the engine
 * screen and icon numbers, and finally asks the server to invalidate the token. The exit button
 * switches to local access and leaves through exit.
 */
package com.zenroza.mobile;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DatabaseHandler;
import com.zenroza.mobile.backend.NetworkOperation;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.backend.logout;
import com.zenroza.mobile.model.State;
import com.zenroza.mobile.setting.Settings;

public class HomeTabsLogoutActivity extends BaseActivity {
    /**
     * Held so the click listeners can pass the activity where a Context is needed, since this
     * inside them is the listener.
     */
    final Context context = this;

    @Override
    protected void onResume() {
        super.onResume();
        // The layout is rebuilt on each resume, so the status text reflects the current login
        // state.
        setContentView(R.layout.logout);
        TextView textUsername = (TextView) findViewById(R.id.text_username);


        if (PollLoop.getInstance().data == null) {
            textUsername.setText(getResources().getString(R.string.android_lang_you_arent_logged_in));

        } else if (Settings.getInstance().isConnectedOffline) {
            textUsername.setText(getResources().getString(R.string.android_lang_you_are_connected_offline));

        } else {
            textUsername.setText(getResources().getString(R.string.you_are_logged_as) + " " +
                    Settings.getInstance().getUsername() + ". ");

        }

        Button buttonRefresh = (Button) findViewById(R.id.button_yes);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any exception from these resets is printed and ignored, so the rest of the
                // logout still runs.
                try {
                    PollLoop.getInstance().purgeData();
                    PollLoop.getInstance().emptyData();
                    PollLoop.getInstance().stop();
                    PollLoop.getInstance().ResetConnectionMode();
                    PollLoop.getInstance().ResetEngineState();
                    PollLoop.changeEngineState(State.NONE, " ");
                    PollLoop.getInstance().GetEngine().setState(State.NONE);

                } catch (Exception logoutException) {
                    System.out.println("Logout exeption: " + logoutException.toString());

                }

                // Remove activities back-stack
                stopActivity();
                // Clear top tab
                ((TabActivity) getParent()).getTabHost().setCurrentTab(0);
                Settings.getInstance().setPassword("");    // This resets password field to empty string so that we can login again with username and password
                Settings.getInstance().save();
                BackEnd.token = null;

                DatabaseHandler dh = new DatabaseHandler(context); // This method deletes all data from DB after logout
                dh.deleteNeticTable();
                HomeTabsEngineActivity.setDbToZero();
                HomeTabsEngineActivity.setAccessToRemote();
                // Change engine state to logged out
                HomeTabsEngineActivity.userLoggedOut();
                // Reset engine fields;
                BackEnd.initializeEngine();
                // Reset the icon array numbers
                BackEnd.resetArrayNumberOnLogout();

                // The following code invalidates the user token on the server
                if (Settings.getInstance().isLoggedIn && PollLoop.getInstance().GetEngine() != null) {
                    String logOutURL = "https://login.portal.example/server/proxy.php?url=https%3A%2F%2Fsta2.mios.com%2FVerifyToken.php%3Fkey%3D" +
                            PollLoop.getInstance().GetEngine().getToken() +
                            "%26format%3Djson";
                    // Runs the invalidation request as an async task, so the click returns without
                    // waiting for the server.
                    new logout().execute(logOutURL);
                }
            }
        });

        Button buttonExit = (Button) findViewById(R.id.button_exit);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Connect to the local engine on exit
                HomeTabsEngineActivity.getInstance().setAccessToLocal();
                exit();

            }

        });

    }

    /**
     * This method stops all needed services stacked on top of each other and navigates to MainActivity.java
     */
    public void stopActivity() {
        // Stops the polling, network and backend services, then starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which finishes any activities above an existing MainActivity in
        // the task.
        Intent service;
        service = new Intent(this, PollLoop.class);
        service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.stopService(service);

        service = new Intent(this, NetworkOperation.class);
        service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.stopService(service);

        service = new Intent(this, BackEnd.class);
        service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.stopService(service);

        service = new Intent(this, MainActivity.class);
        service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(service);

    }

}
