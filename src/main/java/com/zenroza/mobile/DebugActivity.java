/*
 * Fills a debug screen with network and polling state: local and external IP, the polling URL, the
 * head of the last poll result, whether the poll loop is running or paused, and the engine state.
 * The refresh button and onCreate both call updateInfo, which does nothing while the poll loop has
 * no engine.
 */
package com.zenroza.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.setting.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DebugActivity extends BaseActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.debug);
		
		Button b = (Button)findViewById(R.id.debug_refresh);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateInfo();
			}
		});
		updateInfo();
	}
	
	public void updateInfo(){
        if(PollLoop.getInstance().GetEngine() != null){

		TextView debug_ip = (TextView)findViewById(R.id.debug_ip);
		TextView external_ip = (TextView)findViewById(R.id.external_ip);
		TextView pool_url = (TextView)findViewById(R.id.pool_url);
		TextView pool_response = (TextView)findViewById(R.id.pool_response);
		TextView view = (TextView)findViewById(R.id.action_url);
		TextView action_response = (TextView)findViewById(R.id.action_response);
		TextView box_state = (TextView)findViewById(R.id.box_state);
		
		debug_ip.setText(getLocalIpAddress());
        String currIp = PollLoop.getInstance().GetEngine().getIpAddress();
        new AsyncTask<Void, Void, String>() {	// the external address is asked for off the UI thread
            protected String doInBackground(Void... params) {
                try{
                    // Any failure shows " - " in place of an address.
                    return BackEnd.fetchSData("http://sta1.mios.com/whatismyip.php");
                }catch(Exception e){
                    return " - ";
                }
            }
            protected void onPostExecute(String ip) {
                external_ip.setText(ip);
            }
        }.execute();
            
        // This placeholder is set before the task's onPostExecute can run, since both run on the
        // UI thread, so the fetched address always replaces it.
        external_ip.setText(" - ");
        		
        String adr = "";
        try {
			// If building the address throws, the field shows an empty string.
			adr = PollLoop.getInstance().getAddress() + "" + PollLoop.getInstance().getURLSuffix();
		} catch (Exception e) {
		}
		//hide password
		if(currIp.length() < 7){
			// The password is masked only when the engine's IP string is shorter than 7
			// characters.
			adr = adr.replace(Settings.getInstance().getPassword(), "******");
		}
		pool_url.setText(adr);
		
		String pool_result_string = Settings.getInstance().getPollingResult();
		if(pool_result_string.indexOf("devices") == -1){
			pool_response.setText(pool_result_string);
		} else {
			// Only the part before the first "devices" is shown; without that word the whole
			// result is shown.
			pool_response.setText(pool_result_string.substring(0, pool_result_string.indexOf("devices")));
		}
		
		String tmp = "Is running: ";
		if(PollLoop.getInstance().isRunning()){
			tmp+="yes \n";
		} else {
			tmp+="no \n";
		}
		
		tmp +="Is paused: ";
		if(PollLoop.getInstance().isPaused()){
			tmp+="yes \n";
		} else {
			tmp+="no \n";
		}
		action_response.setText(tmp);
		box_state.setText(""+PollLoop.getInstance().GetEngine().getState());
        }
	}

	/**
	 * Returns the first non-loopback address of the first interface that has one, which may be
	 * IPv4 or IPv6, or null when there is none or the lookup fails.
	 */
	public String getLocalIpAddress() {
	    try {
	        for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = (NetworkInterface) en.nextElement();
	            for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    return inetAddress.getHostAddress().toString();
	                }
	            }
	        }
	    } catch(SocketException ex) {
	        Log.e("IP", "No connection found");
	    }
	    return null;
	}
}
