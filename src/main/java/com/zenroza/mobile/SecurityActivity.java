/*
 * A tab host with two image-only tabs. The first runs SecurityTabsSensorsActivity and the second
 * CameraActivity, each started by its own Intent.
 */
package com.zenroza.mobile;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.zenroza.android.R;

/**
 * The Security tab: security and weather sensors, and cameras.
 */
public class SecurityActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lights);
		TabHost tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("securityTab1")
				.setIndicator(createADVANCEDTabIndicator(R.drawable.sensors))
				.setContent(new Intent(this, SecurityTabsSensorsActivity.class)));

		tabHost.addTab(tabHost.newTabSpec("securityTab2")
				.setIndicator(createADVANCEDTabIndicator(R.drawable.device_camera))
				.setContent(new Intent(this, CameraActivity.class)));
	}

	/**
	 * Inflates the icon-only indicator and sets the image. bringToFront raises the image above its
	 * siblings in that layout.
	 */
	private View createADVANCEDTabIndicator(int imageId) {
		View indicator = getLayoutInflater().inflate(R.layout.toptab_image_indicator, null);
		ImageView tabImageView = (ImageView) indicator.findViewById(R.id.iconTopTab);
		tabImageView.setImageResource(imageId);
		tabImageView.bringToFront();
		return indicator;
	}
}
