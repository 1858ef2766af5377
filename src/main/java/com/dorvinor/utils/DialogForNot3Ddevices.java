/*
 * Shows a warning that the device lacks native 3D support, on a schedule of launches kept in the
 * SharedPreferences file appDorvinorNative. app_launched reads and advances launch_count and calls
 * showWaringDialog when the count is 0, handing it the same editor so a click can later store
 * dontshowagain. Once that flag is true, every launch returns early.
 */
package com.dorvinor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.dorvinor.R;
import com.dorvinor.global.CustomDialog;

public class DialogForNot3Ddevices {
	private static final int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(Context mContext) {
		if (!Utils.checkAvailableNative3D(mContext)) {
			SharedPreferences prefs = mContext.getSharedPreferences(
					"appDorvinorNative", 0);
			if (prefs.getBoolean("dontshowagain", false)) {
				return;
			}

			SharedPreferences.Editor editor = prefs.edit();

			// подсчет количества запусков приложения
			long launch_count = prefs.getLong("launch_count", 0);
			// Counts cycle 0,1,2,3,4,5,0, so the dialog appears on the first launch and then on
			// every sixth one, for example launches 1 and 7.
			if (launch_count == 0) {
				// кол-во запусков 0, показываем диалоговое окно
				showWaringDialog(mContext, editor);
				// увеличиваем счетчик на 1
				editor.putLong("launch_count", launch_count + 1);

			} else if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
				// кол-во запусков достигло LAUNCHES_UNTIL_PROMPT, сбрасываем
				// счетчик в 0
				editor.putLong("launch_count", 0);
			} else {
				// увеличиваем счетчик на 1
				editor.putLong("launch_count", launch_count + 1);
			}
			editor.commit();
		}
	}

	public static void showWaringDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		CustomDialog cDialog = new CustomDialog(mContext, mContext
				.getResources().getString(R.string.warning_title), mContext
				.getResources().getString(R.string.device_not_support_3d), "OK",
				mContext.getResources().getString(R.string.later_button),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The null check lets callers pass no editor; then the click stores
						// nothing and the warning keeps its schedule.
						if (editor != null) {

							editor.putBoolean("dontshowagain", true);
							editor.commit();

						}

					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});

		cDialog.setCancelable(false);
		cDialog.show();
	}
}
