package com.zenroza.mobile;

import android.os.Bundle;

import com.zenroza.android.R;

/**
 * A view showing the static layout for adding a Samsung TV.
 * 
 */
public class TVNewAddSamsungActivity extends BaseActivity {
	/**
	 * Android callback.
	 * 
	 * @see com.zenroza.mobile.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shows the layout as is. This activity attaches no listeners and reads no extras.
		setContentView(R.layout.tv_new_add_samsung);
	}
}
