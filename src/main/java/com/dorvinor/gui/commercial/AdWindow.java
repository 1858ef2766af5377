/*
 * Builds the Specials offer dialog from four string resources and two click handlers: Buy calls
 * openMarketWindow on the owner, and Later runs no code of its own.
 */
package com.dorvinor.gui.commercial;

import android.content.Context;
import android.view.View;

import com.dorvinor.R;
import com.dorvinor.global.CustomDialog;
import com.dorvinor.gui.main.MainActivity;

/**
 * Offers the paid Specials stream: Buy goes to MainActivity's purchase flow, Later only closes.
 */
public class AdWindow extends CustomDialog {

	/**
	 * owner must be a MainActivity because the Buy handler casts it. Any other Context builds the
	 * dialog but throws ClassCastException when Buy is tapped.
	 */
	public AdWindow(final Context owner) {
		super(owner, owner.getResources().getString(R.string.specials_title),
				owner.getResources().getString(R.string.ad_window_text),
				owner.getResources().getString(R.string.ad_window_buy),
				owner.getResources().getString(R.string.later_button),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((MainActivity) owner).openMarketWindow();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
	}
}
