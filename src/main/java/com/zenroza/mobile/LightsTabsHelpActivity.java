/*
 * Shows the static help layout for the lights tabs and nothing else.
 */
package com.zenroza.mobile;

import android.os.Bundle;

import com.zenroza.android.R;

public class LightsTabsHelpActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_lights);
	}
}
