/*
 * Lets the user report a photo. The image id comes from a bundle in the launching intent, and the
 * user picks one of five reason codes from a dialog and may add a comment. The send button hands
 * both to a background task that posts the report to the server. The chosen code and comment text
 * are kept across recreation through the saved instance state. The task closes the activity as
 * soon as it starts, then shows a toast with the server's outcome.
 */
package com.dorvinor.gui.abuse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;

/**
 * Activity for sending an abuse report about a photo
 *
 */
public class AbuseActivity extends SherlockActivity {

	/**
	 * Intent extra key for the bundle filled by setParams; getImageID reads the image id only from
	 * inside this bundle.
	 */
	public static final String PARAMS_BUNDLE_NAME = "par_abuse";
	public static final String EXTRA_IMAGE_ID = "im_id";
	private static final String SELECTED_TYPE = "sel_type";
	private static final String ABUSE_BODY = "ab_body";
    private ImageLoader imageLoader;

	private ImageView mThumb;
	private RelativeLayout resonBt;
	private RelativeLayout sendBt;
	private TextView resonStat;
	private EditText abuseComment;

	/**
	 * Reason code, 1 to 5 as offered by the dialog; it stays 2 until the user picks another or a
	 * saved state restores one.
	 */
	private int mAbuseType = 2;
	private String mAbuseBody = "";

	/**
	 * Callers put the id into a bundle here, then add that bundle to the intent under
	 * PARAMS_BUNDLE_NAME.
	 */
	public static void setParams(String imId, Bundle inputBundle) {
		inputBundle.putString(EXTRA_IMAGE_ID, imId);
	}

	private String getImageID() {
		return getIntent().getBundleExtra(PARAMS_BUNDLE_NAME).getString(EXTRA_IMAGE_ID);
	}

	@ Override
	protected void onCreate( Bundle savedInstanceState) {
		setContentView(R.layout.abuse_lay);
		
		resonBt = (RelativeLayout) findViewById(R.id.abuse_Reson_Button);
		resonStat = (TextView) findViewById(R.id.abuse_Reson);
		abuseComment = (EditText) findViewById(R.id.abuse_Text);
		sendBt = (RelativeLayout) findViewById(R.id.abuse_Button);
		mThumb = (ImageView) findViewById(R.id.abuse_thumb);

		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.abuse_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Adjust action bar here.
		Drawable background = getResources().getDrawable(R.drawable.action_bar_bg);
		getSupportActionBar().setBackgroundDrawable(background);

		// On recreation the saved reason and comment replace the defaults before they are shown.
		if (savedInstanceState != null) {
			this.mAbuseType = savedInstanceState.getInt(SELECTED_TYPE);
			this.mAbuseBody = savedInstanceState.getString(ABUSE_BODY);
		}

		// Set current abuse type
		resonStat.setText(ServerUtils.getNameResonByCode(this.mAbuseType, this));
		abuseComment.setText(mAbuseBody);

		final Context activity = this;

		// Set action for select reason
		resonBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v) {
				// Dialog rows are reason codes 1 to 5 in order, so a row index maps to code index
				// + 1.
				final CharSequence[] items = {
                        ServerUtils.getNameResonByCode(1,
                                activity),
                        ServerUtils.getNameResonByCode(2,
                                activity),
                        ServerUtils.getNameResonByCode(3,
                                activity),
                        ServerUtils.getNameResonByCode(4,
                                activity),
                        ServerUtils.getNameResonByCode(5,
                                activity) };

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getResources().getString(R.string.abuse_reason_title));
				builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int item) {
						resonStat.setText(
						        ServerUtils.getNameResonByCode(item + 1, activity));
                        // Example: tapping the third row gives item 2, which is stored as code 3
                        // and matches the label just set.
                        mAbuseType = item + 1;
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Send abuse on server
		sendBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v) {
				mAbuseBody = abuseComment.getText().toString();
				// Comments over 1000 characters are refused with a toast and nothing is sent; the
				// text stays in the field for editing.
				if (mAbuseBody.length() > 1000) {
					// If text is too long print special message
					Toast.makeText(activity, "Please shorten!", Toast.LENGTH_LONG).show();
				} else {
					// If all ok start upload
					SendAbuse sa = new SendAbuse(activity, getImageID(), mAbuseBody, mAbuseType);
					sa.execute();
				}
			}
		});
		
	     // Load thumbnail
        imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(ServerUtils.getImageUrlFromId(getImageID(), ServerUtils.IMAGE_TYPE_THUMB, 0, 0), mThumb);
	}

	@Override
	protected void onSaveInstanceState( Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_TYPE, mAbuseType);
		// Reads the field directly, so edits made since the last send click are saved as well.
		mAbuseBody = abuseComment.getText().toString();
		outState.putString(ABUSE_BODY, mAbuseBody);
	}

    @ Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	/**
	 * Carries one report: the image id, body and code captured at click time, plus any error
	 * message the server returns.
	 */
	private class SendAbuse extends AsyncTask<Void, Void, Boolean> {

		private Context mContext;
		private String mImageId;
		private int mType;
		private String mBody;

		private String mErrorMessage;

		public SendAbuse( Context ctx, String im_id, String body, int type) {
			mContext = ctx;
			mImageId = im_id;
			mBody = body;
			mType = type;
		}

		/**
		 * The toast is shown and the activity is finished before the request runs, so the user is
		 * back on the previous screen while the upload continues in the background.
		 */
		@ Override
		protected void onPreExecute() {

			// When abuse was started to sending close activity.
			Toast.makeText(mContext, getResources().getString(R.string.abuse_sending),
					Toast.LENGTH_LONG).show();
			// Finish activity here.

			((Activity) mContext).finish();
		}

		@ Override
		protected Boolean doInBackground( Void... params) {
			Boolean result;

			GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(mContext);
			ServerAPI server = ServerAPI.getInstance(mContext);
			ServerAPI.ServerData source = server.sendAbuseReport(gs.getUserUid(), gs.getUserKey(), mType,
					mImageId, mBody);

			// Any status other than "ERR" counts as success; on "ERR" the server's message is kept
			// for the failure toast.
			if (source.status.equals("ERR")) {
				mErrorMessage = source.message;
				result = false;
			} else {
				result = true;
			}

			return result;
		}

		@ Override
		protected void onPostExecute( Boolean result) {
			if (result) {
				Toast.makeText(mContext, getResources().getString(R.string.abuse_sended),
				        Toast.LENGTH_LONG).show();
			} else {
			    // The failure text is the fixed prefix string followed by the server's message.
			    Toast.makeText(
				        mContext,
				        getResources().getString(R.string.abuse_sending_fail)
				                + mErrorMessage, Toast.LENGTH_LONG).show();
			}
		}

	}
}
