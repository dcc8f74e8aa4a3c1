/*
 * Shows meeting search settings as an expandable list driven by MeetingsSearchSettingsAdapter,
 * with at most one group open at a time. onCreateView inflates the layout, publishes the root
 * through UserHomeActivity.currentInflatedRoot, binds an adapter given this fragment, and tracks
 * the last expanded group to collapse it when another opens.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import ru.beltabex.adapter.MeetingsSearchSettingsAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

public class MeetingsSearchSettingsFragment extends BaseFragment {
	
	private FragmentActivity mActivity;
	/**
	 * -1 means no group has been expanded yet.
	 */
	private int lastExpandedPosition = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_meetings_search_settings, null);
		
		mActivity = getActivity();
		
		// Tapping empty background calls clearFocus on the root.
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.clearFocus();
			}
		});
		
		UserHomeActivity.currentInflatedRoot = root;

		final ExpandableListView meetingSearchSettingList = (ExpandableListView) root.findViewById(R.id.meeting_search_settings_list);
		
		final MeetingsSearchSettingsAdapter settingsAdapter = new MeetingsSearchSettingsAdapter(getActivity(), this);
		meetingSearchSettingList.setAdapter(settingsAdapter);
		// Removes the default group arrow.
		meetingSearchSettingList.setGroupIndicator(null);
		
		// only one group stays expanded at a time
		meetingSearchSettingList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// For example, with group 2 open, expanding group 4 collapses 2 and records 4;
				// expanding the already recorded group collapses nothing.
				if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
					meetingSearchSettingList.collapseGroup(lastExpandedPosition);
				}
				lastExpandedPosition = groupPosition;
			}
		});

		ChocoApplication.sendGoogleAnalyticsScreenView("Edit meetings search settings");
		
		return root;
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void cleanUp() {

	}

	@Override
	public String getActionBarTitle() {
		// Returns null when detached, since getString needs an activity.
		return getActivity() != null ? getString(R.string.str_search_settings_title) : null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
}
