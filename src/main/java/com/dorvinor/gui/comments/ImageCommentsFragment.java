/*
 * Shows the comments for one image as a paged list and, for a logged-in user, a box to post a new
 * one. The image id travels in the fragment arguments from newInstance to getImageID, which both
 * the loader and the uploader read. CommentsLoader fetches a page when the view is built and again
 * whenever the adapter reports its last row, and the pageIsDownloading flag stops a second request
 * while one is pending. A successful or failed upload empties the list and reloads it through
 * refresh.
 */
package com.dorvinor.gui.comments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.fullscreen.FullScreenActivity;
import com.dorvinor.gui.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as listener for three sources: page loads from CommentsLoader, last-row events from the
 * adapter and upload results from CommentsUploader.
 */
public class ImageCommentsFragment extends SherlockFragment implements CommentsLoader.CommentsLoaderListener, ImageCommentsAdapter.ImageCommentsAdapterListener,
		CommentsUploader.CommentsUploaderListener {
	/**
	 * Rows asked for per request; passed to CommentsLoader as its page size.
	 */
	public static final int		LIST_PAGE_SIZE			= 10;
	private static final String	EXTRA_IMAGE_ID			= "info_id";

	private CommentsLoader mCommentsLoader;

	/**
	 * Set when a page request starts; cleared when a page with data arrives or a request fails.
	 * After a page reported as last it stays true, so onLastElement stops asking for more.
	 */
	private Boolean				pageIsDownloading		= false;

	/**
	 * Reads the id stored by newInstance, so the fragment must be created through newInstance to
	 * have arguments.
	 */
	public String getImageID() {
		return this.getArguments().getString(EXTRA_IMAGE_ID);
	}

	public static final ImageCommentsFragment newInstance(final String imageId) {
		if (Logger.LOGGER_CLASS_TYPE_FRAGMENT_IMAGE_COMMENTS) {
			Logger.v("ImageCommentsFragment", "Create new instance. ID = " + imageId);
		}
		final ImageCommentsFragment f = new ImageCommentsFragment();
		final Bundle bdl = new Bundle();
		bdl.putString(EXTRA_IMAGE_ID, imageId);
		f.setArguments(bdl);
		return f;
	}

	private ListView				mListView;
	private RelativeLayout			mProgressBar;
	private RelativeLayout			mSendLay;
	private TextView				mComment;
	private RelativeLayout			mSendBt;

	private RelativeLayout			mMustLoggedLay;

	private RelativeLayout			mInfoLay;
	private TextView				mInfoText;

	private ImageCommentsAdapter	mImageCommentsAdapter;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.comments_lay, null);
		mListView = (ListView) v.findViewById(R.id.comm_listview);
		mProgressBar = (RelativeLayout) v.findViewById(R.id.comm_ProgressBar);

		mSendLay = (RelativeLayout) v.findViewById(R.id.comm_my_comment_lay);
		mComment = (TextView) v.findViewById(R.id.comm_my_comm_text);
		mSendBt = (RelativeLayout) v.findViewById(R.id.comm_send_bt);

		mInfoLay = (RelativeLayout) v.findViewById(R.id.comm_InfoLay);
		mInfoText = (TextView) v.findViewById(R.id.comm_InfoText);

		mMustLoggedLay = (RelativeLayout) v.findViewById(R.id.comm_login_lay);

		// Must come after mInfoText is found, since it writes to it; the no-comments notice starts
		// hidden.
		hideInfoLay();

		mImageCommentsAdapter = new ImageCommentsAdapter(getActivity(), new ArrayList<Map<String, String>>(), this);
		mListView.setAdapter(mImageCommentsAdapter);

		// The loader is built before downloadNewPage, so the first page starts loading while the
		// view is being created.
		mCommentsLoader = new CommentsLoader(getImageID(), LIST_PAGE_SIZE, this, getActivity());

		mCommentsLoader.downloadNewPage();

		// Hidden by default and shown below only for a logged-in user; otherwise the login notice
		// takes its place.
		mSendLay.setVisibility(View.INVISIBLE);

		final GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(getActivity());
		if (gs.isLogin()) {
			mMustLoggedLay.setVisibility(View.GONE);
			mSendLay.setVisibility(View.VISIBLE);

			final CommentsUploader cu = new CommentsUploader(getImageID(), this, getActivity());

			mSendBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					final Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Fullscreen clicks", "FS: Send comment", null)
							.build();
					EasyTracker.getInstance(ImageCommentsFragment.this.getActivity()).send(hitParameters);

					final String commText = mComment.getText().toString();
					// Three or more characters are sent after the keyboard is closed. Empty text
					// and one or two characters get different messages; for example, "ok" (length
					// 2) gets the at-least-characters toast.
					if (commText.length() >= 3) {
						final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
						cu.uploadNewComment(commText);
					} else if (commText.length() == 0) {
						Toast.makeText(getActivity(), getResources().getString(R.string.error_add_text_to_comment), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.error_provide_least_char), Toast.LENGTH_SHORT).show();
					}

				}
			});

		} else {
			mMustLoggedLay.setVisibility(View.VISIBLE);
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				// The clicked row's map's "u_id" value picks the profile to open.
				final Map<String, String> commInfo = mImageCommentsAdapter.getItem(position);

				final String userId = commInfo.get("u_id");

				final Bundle bdl = new Bundle();
				ProfileActivity.setParams(userId, bdl);
				final Intent i = new Intent(getActivity(), ProfileActivity.class);
				i.putExtra("start_id_profile", bdl);
				getActivity().startActivity(i);

			}
		});

		return v;
	}

	private void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void showInfoLay(final String info) {
		mInfoText.setText(info);
		mInfoLay.setVisibility(View.VISIBLE);
	}

	private void hideInfoLay() {
		mInfoText.setText("");
		mInfoLay.setVisibility(View.INVISIBLE);
	}

	public void refresh() {
		((FullScreenActivity) getActivity()).refreshInfoInHandle();
		// Emptied before the loader starts over, so rows from before the refresh are not kept
		// alongside the reloaded ones.
		mImageCommentsAdapter.setNewDataList(new ArrayList<Map<String, String>>());
		mCommentsLoader.refresh();
	}

	@Override
	public void onLastElement() {
		// Ignored while a page is pending or after the last page has been reported.
		if (!pageIsDownloading) {
			mCommentsLoader.downloadNewPage();
		}
	}

	@Override
	public void onDownloadPageStart() {
		pageIsDownloading = true;
		showProgressBar();
	}

	@Override
	public void onDownloadPageDone(final List<Map<String, String>> list, final Boolean lastPage) {
		hideProgressBar();
		if (Logger.LOGGER_CLASS_TYPE_FRAGMENT_IMAGE_COMMENTS) {
			Logger.v("ImageCommentsFragment", "onDownloadPageDone size data = " + list.size());
		}

		// A last page adds no rows and leaves pageIsDownloading true, which ends paging.
		if (!lastPage) {
			hideInfoLay();
			pageIsDownloading = false;
			mImageCommentsAdapter.addDataToList(list);
		}

		// Checked after any new rows are added, so the notice appears only when nothing at all has
		// loaded.
		if (mImageCommentsAdapter.getCount() == 0) {
			showInfoLay(getResources().getString(R.string.image_no_comments));
		}

	}

	@Override
	public void onDownloadPageError(final String errorMessage) {
		// Cleared so the next last-row event can retry the page.
		pageIsDownloading = false;
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		hideProgressBar();

	}

	// CommentsUploaderListener
	@Override
	public void onUploadCommentStart() {
		showProgressBar();
		// Both stay unclickable until the upload reports done or error.
		mSendBt.setClickable(false);
		mComment.setClickable(false);

	}

	@Override
	public void onUploadCommentDone() {
		mComment.setText("");
		mSendBt.setClickable(true);
		mComment.setClickable(true);
		// Reloads from the first page so the new comment shows up.
		refresh();

	}

	@Override
	public void onUploadCommentError(final String errorMessage) {
		mSendBt.setClickable(true);
		mComment.setClickable(true);
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
		// The list is reloaded after a failure as well.
		refresh();
	}
}
