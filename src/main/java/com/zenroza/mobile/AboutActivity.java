/*
 * Displays the about_company layout as its whole content, adding no behaviour beyond
 * BaseActivity's.
 */
package com.zenroza.mobile;

import android.os.Bundle;

import com.zenroza.android.R;

public class AboutActivity extends BaseActivity{

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_company);

	}
	
}
