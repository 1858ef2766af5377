/*
 * Shows a title, a message and up to two buttons in a custom layout; the texts and click callbacks
 * are passed to the constructor and bound in onCreate. Both buttons report to this dialog's
 * onClick, which forwards the click to the matching callback and then dismisses the dialog.
 */
package com.dorvinor.global;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvinor.R;

public class CustomDialog extends Dialog implements View.OnClickListener{
	private View.OnClickListener mYesListener = null;
	private View.OnClickListener mNoListener = null;
	private String mTitle;
	private String mText;
	private String mPos_tx;
	private String mNeg_tx;
	
	private RelativeLayout yesBt, noBt;
	
	public CustomDialog(Context owner,String title, String text,String pos_tx,
			String neg_tx,View.OnClickListener yesListener,View.OnClickListener noListener) {
		super(owner);
		mTitle = title;
		mText = text;
		mPos_tx = pos_tx;
		mNeg_tx = neg_tx;
		mYesListener = yesListener;
		mNoListener = noListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_lay);
		
		yesBt = (RelativeLayout) findViewById(R.id.custom_dialog_positive_bt);
		noBt = (RelativeLayout) findViewById(R.id.custom_dialog_negative_bt);

		//we set the click listener for the two button
		yesBt.setOnClickListener(this);
		noBt.setOnClickListener(this);

		// A null listener hides its button and the shared divider; the button texts below are
		// still set even when hidden.
		if(mYesListener == null){
			yesBt.setVisibility(View.GONE);
			findViewById(R.id.custom_dialog_div).setVisibility(View.GONE);
		}
		if(mNoListener == null){
			noBt.setVisibility(View.GONE);
			findViewById(R.id.custom_dialog_div).setVisibility(View.GONE);
		}
		
		TextView titleTv = (TextView) findViewById(R.id.custom_dialog_title_text);
		titleTv.setText(mTitle);
		
		TextView mainTv = (TextView) findViewById(R.id.custom_dialog_main_text);
		mainTv.setText(mText);
		
		TextView yesTv = (TextView) findViewById(R.id.custom_dialog_positive_text);
		yesTv.setText(mPos_tx);
		
		TextView noTv = (TextView) findViewById(R.id.custom_dialog_negative_text);
		noTv.setText(mNeg_tx);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.custom_dialog_positive_bt) {
			if(mYesListener!= null)	mYesListener.onClick(v);
		}else{
			if (v.getId() == R.id.custom_dialog_negative_bt) {
				if(mNoListener != null) mNoListener.onClick(v);
			}
		}
		// Reached on every click, including any view whose id matches neither button.
		dismiss();
	}
}
