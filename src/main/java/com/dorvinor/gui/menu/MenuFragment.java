/*
 * Builds the left navigation menu as a single-choice list of rows, each holding a title, an icon
 * and an item code. Clicks on rows or on the upload area are logged as analytics events, close the
 * menu via the host MainActivity's toggle() and hand it the chosen code through switchContent().
 * onCreateView must run first to find the views. onActivityCreated then wires the upload area for
 * the current login state, fills the adapter for the privacy mode and checks the Explore row.
 */
package com.dorvinor.gui.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.gui.upload.UploadActivity;

import java.util.Map;

public class MenuFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	private ListView mList;
	private SampleAdapter mAdapter;

	private RelativeLayout mUploadBt;

	/**
	 * These codes name destinations for switchContent and are stored in each row; they are not
	 * list positions, since rows are added in another order (Follow feed, code 6, sits at position
	 * 2).
	 */
	public static final int LEFT_MENU_ITEM_EXPLORE = 0;
	public static final int LEFT_MENU_ITEM_CATEGORIES = 1;
	public static final int LEFT_MENU_ITEM_PROFILE = 2;
	public static final int LEFT_MENU_ITEM_SETTINGS = 3;
	public static final int LEFT_MENU_ITEM_SEARCH = 4;
	public static final int LEFT_MENU_ITEM_SPECIALS = 5;
	public static final int LEFT_MENU_ITEM_FOLLOW_FEED = 6;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.left_menu_lay, null);
		mList = (ListView) v.findViewById(R.id.left_menu_list);
		mUploadBt = (RelativeLayout) v.findViewById(R.id.left_menu_add_lay);

		return v;
	}

	@Override
		public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The login state is read only here, so the upload listener stays as chosen until one of
		// the two public setters below is called again.
		if (GlobalSettings.getInstanceGlobalSettings(getActivity()).isLogin()) {
			setLoginingAddButton();
		} else {
			setUnloginingAddButton();
		}

		showAdultItem(GlobalSettings.getInstanceGlobalSettings(getActivity())
				.getPrivacyMode());

		mList.setOnItemClickListener(this);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Passing the Explore code as a position works only because Explore is the first row added
		// in both lists built by showAdultItem.
		mList.setItemChecked(LEFT_MENU_ITEM_EXPLORE, true);
	}

		
	/**
	 * Each call builds a new adapter and replaces the list's adapter. With show true there are
	 * seven rows, and Specials sits at position 3, pushing Profile to 4 and Search to 5; with
	 * false there are six rows. The Boolean is unboxed, so a null argument throws a
	 * NullPointerException.
	 */
	public void showAdultItem(Boolean show) {
		if (show) {
			mAdapter = new SampleAdapter(getActivity());
			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_explore),
					R.drawable.left_menu_explore_selector, LEFT_MENU_ITEM_EXPLORE));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_categories),
					R.drawable.left_menu_cathegories_selector, LEFT_MENU_ITEM_CATEGORIES));


			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_follow_feed),
					R.drawable.left_menu_follow_selector, LEFT_MENU_ITEM_FOLLOW_FEED));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_specials),
					R.drawable.left_menu_porn_selector, LEFT_MENU_ITEM_SPECIALS));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_profile),
					R.drawable.left_menu_profile_selector, LEFT_MENU_ITEM_PROFILE));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_search),
					R.drawable.left_menu_search_selector, LEFT_MENU_ITEM_SEARCH));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_settings),
					R.drawable.left_menu_settings_selector, LEFT_MENU_ITEM_SETTINGS));

			mList.setAdapter(mAdapter);
		} else {
			mAdapter = new SampleAdapter(getActivity());
			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_explore),
					R.drawable.left_menu_explore_selector, LEFT_MENU_ITEM_EXPLORE));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_categories),
					R.drawable.left_menu_cathegories_selector, LEFT_MENU_ITEM_CATEGORIES));


			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_follow_feed),
					R.drawable.left_menu_follow_selector, LEFT_MENU_ITEM_FOLLOW_FEED));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_profile),
					R.drawable.left_menu_profile_selector, LEFT_MENU_ITEM_PROFILE));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_search),
					R.drawable.left_menu_search_selector, LEFT_MENU_ITEM_SEARCH));

			mAdapter.add(new SampleItem(getResources().getString(
					R.string.menu_item_settings),
					R.drawable.left_menu_settings_selector, LEFT_MENU_ITEM_SETTINGS));

			mList.setAdapter(mAdapter);
		}
	}


	
	/**
	 * Row model: tag is the displayed title, iconRes a drawable resource id and itemCode one of
	 * the LEFT_MENU_ITEM constants.
	 */
	private class SampleItem {
		public String tag;
		public int iconRes;
		public int itemCode;

		public SampleItem(String tag, int iconRes, int itemCode) {
			this.tag = tag;
			this.iconRes = iconRes;
			this.itemCode = itemCode;
		}
	}

	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		public SampleAdapter(Context context) {
			// The layout resource is 0 because getView below inflates R.layout.row itself, so
			// ArrayAdapter's default view creation is never used.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, so both the icon and the title are set on
			// every call to avoid showing a previous row's data.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);

			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The event is sent before the login check, so a Follow feed click by a logged-out user is
		// still logged as "LM: Follow feed" even though Profile opens.
		Map<String, String> hitParameters = MapBuilder
				.createEvent("Clicks", "Left menu clicks", "LM: "
						+ getMenuItemName(mAdapter.getItem(position).itemCode),
						null).build();
		EasyTracker.getInstance(getActivity()).send(hitParameters);

		// A logged-out user who picks Follow feed is sent to the profile screen instead.
		if (!GlobalSettings.getInstanceGlobalSettings(getActivity()).isLogin()&&mAdapter.getItem(position).itemCode==LEFT_MENU_ITEM_FOLLOW_FEED){
			//Open profile
			if (getActivity() instanceof MainActivity) {				
				((MainActivity) getActivity()).toggle();				
				((MainActivity) getActivity()).switchContent(LEFT_MENU_ITEM_PROFILE);
			}			
			// The Profile row is at a different position from the clicked row, so it is found by
			// code rather than checked by position.
			this.setMenuSelection(LEFT_MENU_ITEM_PROFILE);			
		} else {
			if (getActivity() instanceof MainActivity) {				
				((MainActivity) getActivity()).toggle();
				((MainActivity) getActivity())
					.switchContent(mAdapter.getItem(position).itemCode);
			}				
			mList.setItemChecked(position, true);
		}
	}

	
	
	/**
	 * Maps an item code to its row position by scanning every row. If no row has the code
	 * (Specials when the list has six rows), position 0, Explore, is checked; if several rows
	 * match, the last one wins.
	 */
	public void setMenuSelection(int itemCode) {

		int numItem = 0;
		for (int i=0;i<mAdapter.getCount();i++){
			if (mAdapter.getItem(i).itemCode==itemCode){
				numItem=i;
			}
		}
		
		mList.setItemChecked(numItem, true);
	}

	/**
	 * For logged-in users the upload area shows the profile, checks its row, then starts
	 * UploadActivity on top. None of this runs unless the host is a MainActivity.
	 */
	public void setLoginingAddButton() {
		mUploadBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map<String, String> hitParameters = MapBuilder
						.createEvent("Clicks", "Left menu clicks",
								"LM: Upload new photo", null).build();
				EasyTracker.getInstance(getActivity())
						.send(hitParameters);

				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).toggle();
					((MainActivity) getActivity())
							.switchContent(LEFT_MENU_ITEM_PROFILE);
					setMenuSelection(LEFT_MENU_ITEM_PROFILE);
					
					Intent go_intent = new Intent();
					go_intent.setClass(getActivity(), UploadActivity.class);
					getActivity().startActivity(go_intent);
				}
			}
		});

	}

	/**
	 * For logged-out users the upload area only switches to the profile and checks its row, with
	 * no analytics event.
	 */
	public void setUnloginingAddButton() {
		mUploadBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).toggle();
					((MainActivity) getActivity())
							.switchContent(LEFT_MENU_ITEM_PROFILE);
					setMenuSelection(LEFT_MENU_ITEM_PROFILE);
				}
			}
		});
	}
	
	
	/**
	 * Gives the English label used in analytics events; any code outside the seven constants
	 * yields "undefined".
	 */
	private String getMenuItemName(int id)
	{
		String name;
		
		switch (id) {
		case LEFT_MENU_ITEM_EXPLORE:
			name = "Explore";
			break;
		case LEFT_MENU_ITEM_CATEGORIES:
			name = "Categories";
			break;
		case LEFT_MENU_ITEM_FOLLOW_FEED:
			name = "Follow feed";
			break;
		case LEFT_MENU_ITEM_PROFILE:
			name = "Profile";
			break;
		case LEFT_MENU_ITEM_SEARCH:
			name = "Search";
			break;
		case LEFT_MENU_ITEM_SETTINGS:
			name = "Settings";
			break;
		case LEFT_MENU_ITEM_SPECIALS:
			name = "Specials";
			break;
		default:
			name = "undefined";
		}
		
		return name;
	}
}
