/*
 * Hosts a search box with three tabs (people, photos, tags) and forwards each submitted query to
 * the owner callback that matches the selected tab. onCreateView binds the views.
 * onActivityCreated then restores state or starts a query, and wires the click handlers. search()
 * reads the box text and dispatches it through mOwner. The owner must be set with setOwner before
 * the activity-created step, because a fresh start searches at once. The selected tab index and
 * the last submitted query are the shared state, and the saved bundle carries them across
 * recreation.
 */
package com.dorvinor.gui.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvinor.R;
import com.dorvinor.gui.main.BaseFragment;

import java.util.Map;

public class SearchFragment extends BaseFragment {

	/**
	 * Callbacks the host implements; each search() call invokes exactly one of them, passing the
	 * box text as it stood when the query was submitted.
	 */
	public interface ActivityForSearchFragment {
		public void showSearchPeoples(String searchText);
		public void showSearchPhotos(String searchText);
		public void showSearchTags(String searchText);
	}

	/**
	 * Tab indices are stored in tabSelected and in the saved bundle; a restored bundle that lacks
	 * the key yields 0, which is the people tab.
	 */
	private static final int PEOPLES_TAB = 0;
	private static final int PHOTOS_TAB = 1;
	private static final int TAGS_TAB = 2;

	private static final String BUNDLE_TAB_INDEX = "bdl_tab_i";
	private static final String BUNDLE_SEARCH_STR = "bdl_search_str";

	private RelativeLayout mPeoplesTab;
	private RelativeLayout mPhotosTab;
	private RelativeLayout mTagsTab;
	private RelativeLayout mSearchBt;

	private EditText mSearchText;

	private ActivityForSearchFragment mOwner;

	/**
	 * Last submitted query, not the live box text; each search takes the box text into it.
	 */
	private String searchStr = "";
	/**
	 * Photos is the starting tab on a fresh start, so the first automatic search goes to
	 * showSearchPhotos.
	 */
	private int tabSelected = PHOTOS_TAB;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_frame, null);
		mSearchBt = (RelativeLayout)v.findViewById(R.id.search_button);
		mPeoplesTab = (RelativeLayout)v.findViewById(R.id.search_peoples);
		mPhotosTab = (RelativeLayout)v.findViewById(R.id.search_photos);
		mTagsTab = (RelativeLayout)v.findViewById(R.id.search_tags);
		mSearchText = (EditText)v.findViewById(R.id.search_body);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putInt(BUNDLE_TAB_INDEX, tabSelected);
	    outState.putString(BUNDLE_SEARCH_STR, searchStr);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Restore last state for checked position.
		if (savedInstanceState != null) {
			tabSelected = savedInstanceState.getInt(BUNDLE_TAB_INDEX);
			searchStr = savedInstanceState.getString(BUNDLE_SEARCH_STR);
			// Restoring puts the last submitted query back in the box but does not run it again;
			// only a fresh start searches here.
			mSearchText.setText(searchStr);
		} else {
			// On a fresh start this submits whatever the box holds, usually an empty string, on
			// the photos tab.
			search();
		}
		setSelection(tabSelected);

		mPeoplesTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder
				.createEvent("Clicks", // category
						"Search clicks", // action
						"SF: People tab click", // label
						null) // value
						.build();
				EasyTracker.getInstance(getActivity()).send(hitParameters);
				String tmpStr = mSearchText.getText().toString();
				// Searches again only when the tab changes or the box text differs from the last
				// submitted query. For example, after searching "cat" on the people tab, clicking
				// people again with "cat" does nothing, but clicking it with "dog" searches.
				if (tabSelected != PEOPLES_TAB
						|| !tmpStr.equals(searchStr)) {
					setSelection(PEOPLES_TAB);
					search();
				}
			}
		});

		mPhotosTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder
				.createEvent("Clicks", // category
						"Search clicks", // action
						"SF: Photos tab click", // label
						null) // value
						.build();
				EasyTracker.getInstance(getActivity()).send(hitParameters);
				String tmpStr = mSearchText.getText().toString();
				if (tabSelected != PHOTOS_TAB
						|| !tmpStr.equals(searchStr)) {
					setSelection(PHOTOS_TAB);
					search();
				}
			}
		});

		mTagsTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder
				.createEvent("Clicks", // category
						"Search clicks", // action
						"SF: Tags tab click", // label
						null) // value
						.build();
				EasyTracker.getInstance(getActivity()).send(hitParameters);
				String tmpStr = mSearchText.getText().toString();
				if (tabSelected != TAGS_TAB
						|| !tmpStr.equals(searchStr)) {
					setSelection(TAGS_TAB);
					search();
				}
			}
		});

		mSearchBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder
				.createEvent("Clicks", // category
						"Search clicks", // action
						"SF: Search button click", // label
						null) // value
						.build();
				EasyTracker.getInstance(getActivity()).send(hitParameters);

				// The owner is cast to Activity to reach the input method service, so the owner
				// passed to setOwner must be an Activity.
				InputMethodManager imm = (InputMethodManager) ((Activity)mOwner).getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

				// The button always searches, even when neither the text nor the tab has changed.
				search();
			}
		});
		super.onActivityCreated(savedInstanceState);
	}

	public void setOwner(ActivityForSearchFragment owner) {
		mOwner = owner;
	}

	private void search() {
		// Commits the box text as the last submitted query, which the tab handlers compare
		// against.
		searchStr = mSearchText.getText().toString();
		if (searchStr.equals("sampledev.dorvinor"))
			Toast.makeText(getActivity(), "Hello! I'm developer :)", Toast.LENGTH_LONG).show();
		switch (tabSelected) {
		case PEOPLES_TAB:
			mOwner.showSearchPeoples(searchStr);
			break;
		case PHOTOS_TAB:
			mOwner.showSearchPhotos(searchStr);
			break;
		case TAGS_TAB:
			mOwner.showSearchTags(searchStr);
			break;
		// An index outside the three tabs falls back to the photos search.
		default:
			mOwner.showSearchPhotos(searchStr);
			break;
		}
	}

	private void setSelection(int index) {
		unselectAll();
		// The index is stored even when it matches no tab; in that case no tab view stays
		// selected.
		tabSelected = index;
		switch (index) {
		case PEOPLES_TAB:
			mPeoplesTab.setSelected(true);
			break;
		case PHOTOS_TAB:
			mPhotosTab.setSelected(true);
			break;
		case TAGS_TAB:
			mTagsTab.setSelected(true);
			break;
		default:
			break;
		}
	}

	private void unselectAll() {
		mPeoplesTab.setSelected(false);
		mPhotosTab.setSelected(false);
		mTagsTab.setSelected(false);
	}
}
