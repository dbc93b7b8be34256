/*
 * Lists three category names in a ListView and opens CameraActivity when the first one is tapped;
 * the other two rows match no case and do nothing.
 */
package com.zenroza.mobile;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenroza.android.R;

public class CameraListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cameras);
		
		ListView listviewCameras = (ListView)findViewById(R.id.listview_cameras);
		Resources res = getResources();	
		String[] categories = {res.getString(R.string.camera), res.getString(R.string.lock), res.getString(R.string.security)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories);
		listviewCameras.setAdapter(adapter);
		
		listviewCameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {				
				Intent intent = null;
				// Only position 0 sets an intent, so taps on the lock or security rows leave it
				// null and are ignored.
				switch(position){
				case 0:
					intent = new Intent(CameraListActivity.this, CameraActivity.class);
					break;
				}
			    if (intent != null){
			        startActivity(intent);
			    }				
			}
			
		});
	}
	
}
