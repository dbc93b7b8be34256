/*
 * Shows the help screen by loading the company-about layout as this activity's content.
 */
package com.zenroza.mobile;

import android.os.Bundle;

import com.zenroza.android.R;

/**
 * Show help for the user.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_company);
	}

}
