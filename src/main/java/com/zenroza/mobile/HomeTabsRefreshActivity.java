/*
 * Acts as a refresh tab: each time it resumes, it tears down the current connection and sends the
 * user back to MainActivity. It first compares the live network, Wi-Fi or mobile, with the
 * connection type HomeTabsEngineActivity recorded. On a match with a logged in user, it switches
 * to local access, resets the poll loop and engine state and stops the polling, network and
 * backend services. On a match without a login it only returns to MainActivity. On a mismatch it
 * does the full reset and also deletes the saved data table. Each branch writes a marker through
 * PollLoop.setCont.
 */
package com.zenroza.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DatabaseHandler;
import com.zenroza.mobile.backend.NetworkOperation;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.State;
import com.zenroza.mobile.setting.Settings;

public class HomeTabsRefreshActivity extends BaseActivity {
    final Context context = this;


    @Override
    protected void onResume() {
        // Check for Network connectivity before attempting connect to local/ remote
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isWifiConnected = wifiInfo != null && wifiInfo.isConnected();
        boolean is3GConnected = mobileInfo != null && mobileInfo.isConnected();
        // Because && binds tighter than ||, this reads as (Wi-Fi up and stored type "WIFI") or
        // (mobile up and stored type "3G").
        if (((isWifiConnected) && (HomeTabsEngineActivity.GetConnectionType() == "WIFI")) ||
                (is3GConnected) && (HomeTabsEngineActivity.GetConnectionType() == "3G")) {

            if (Settings.getInstance().isLoggedIn) {
                // Connect to the local engine
                PollLoop.getInstance();
                // The "a2", "c2" and "d2" markers tell which of the three branches ran.
                PollLoop.setCont("a2");
                HomeTabsEngineActivity.getInstance().setAccessToLocal();
                // Same reset order as on logout, done before the services are stopped.
                PollLoop.getInstance().purgeData();
                PollLoop.getInstance().emptyData();
                PollLoop.getInstance().stop();
                PollLoop.getInstance().ResetConnectionMode();
                PollLoop.getInstance().ResetEngineState();
                PollLoop.changeEngineState(State.NONE, "Start refreshing");
                // Skipped when no engine is held.
                if (PollLoop.getInstance().GetEngine() != null) PollLoop.getInstance().GetEngine().setState(State.NONE);

                Intent service;
                // Stop the polling service
                service = new Intent(this, PollLoop.class);
                service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.stopService(service);

                // Stop the NetworkOperation service
                service = new Intent(this, NetworkOperation.class);
                service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.stopService(service);

                // Stop the BackEnd service
                service = new Intent(this, BackEnd.class);
                service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.stopService(service);

                // Return to the main activity
                service = new Intent(this, MainActivity.class);
                service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                this.startActivity(service);

            } else {
                PollLoop.getInstance();
                PollLoop.setCont("c2");
                Intent pl;
                pl = new Intent(this, PollLoop.class);

                // Return to the main activity
                pl = new Intent(this, MainActivity.class);
                pl.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(pl);
            }

        } else {
            Intent pl;
            pl = new Intent(this, PollLoop.class);

            PollLoop.getInstance();
            // The marker carries the stored type and both link states. For example, "d2 WIFI
            // false/true" means only mobile data is up while Wi-Fi was recorded.
            PollLoop.setCont("d2 " + HomeTabsEngineActivity.GetConnectionType() + " " + isWifiConnected + "/" + is3GConnected);
            // Connect to the local engine
            HomeTabsEngineActivity.getInstance().setAccessToLocal();
            PollLoop.getInstance().purgeData();
            PollLoop.getInstance().emptyData();
            PollLoop.getInstance().stop();
            PollLoop.getInstance().ResetConnectionMode();
            PollLoop.getInstance().ResetEngineState();
            PollLoop.changeEngineState(State.NONE, "Start refreshing");
            if (PollLoop.getInstance().GetEngine() != null) PollLoop.getInstance().GetEngine().setState(State.NONE);

            Intent service;
            // Stop the polling service
            service = new Intent(this, PollLoop.class);
            service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.stopService(service);

            // Stop the NetworkOperation service
            service = new Intent(this, NetworkOperation.class);
            service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.stopService(service);

            // Stop the BackEnd service
            service = new Intent(this, BackEnd.class);
            service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.stopService(service);

            // Only this mismatch branch clears the stored data, and the logged in match keeps it.
            DatabaseHandler dh = new DatabaseHandler(context);
            dh.deleteNeticTable(); // Deletes all saved data

            // Return to the main activity
            service = new Intent(this, MainActivity.class);
            service.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(service);

        }
        // super.onResume runs after the branch, once MainActivity has already been started.
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Restarts this activity without animation
     */
    public void reload() {

        // Finishes and restarts this activity with its own intent. The zero transitions and
        // FLAG_ACTIVITY_NO_ANIMATION suppress the exit and entry animations.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

}
