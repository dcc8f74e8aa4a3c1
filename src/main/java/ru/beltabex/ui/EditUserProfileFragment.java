/*
 * Builds the profile editing screen as an accordion made by hand. For each group from
 * EditUserProfileAdapter it adds the group view and, if the group has children, a single child
 * view that starts hidden. Clicking a group asks the adapter to collapse groups, then toggles that
 * group's child and flips its indicator. When a group tagged for the keyboard opens, a posted task
 * waits for the location spinner's adapter to finish loading and then selects its stored item.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ru.beltabex.adapter.EditUserProfileAdapter;
import ru.beltabex.adapter.LocationByStepAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

public class EditUserProfileFragment extends BaseFragment {
	
	private FragmentActivity mActivity;
    private int lastExpandedPosition = -1;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    	root = inflater.inflate(R.layout.fragment_edit_user_profile, null);

    	mActivity = getActivity();

    	// clean focus on screen click
    	root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.clearFocus();
			}
		});

        UserHomeActivity.currentInflatedRoot = root;
        
        // accordion list data
        LinearLayout my_profile_data_list = (LinearLayout) root.findViewById(R.id.my_profile_data_list);
        // The adapter receives this fragment and is notified before its group count is read.
        final EditUserProfileAdapter profileAdapter = new EditUserProfileAdapter(getActivity(), this);
        profileAdapter.notifyDataSetChanged();
        for (int i = 0; i < profileAdapter.getGroupCount(); i++) {
        	final View group = profileAdapter.getGroupView(i, false, null, my_profile_data_list);
        	my_profile_data_list.addView(group);
        	if (profileAdapter.getChildrenCount(i) > 0) { // skip adding empty groups
	        	// Only the child at position 1 is built, flagged as the last child, so each group
	        	// gets exactly one child view.
	        	final View child = profileAdapter.getChildView(i, 1, true, null, my_profile_data_list);
	            child.setVisibility(View.GONE);
	            final int groupIndex = i;
	        	group.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			// Read before collapsing: true when the child was hidden, so this click
	        			// opens it and a click on an open group closes it.
	        			boolean isExpanded = child.getVisibility() == View.GONE;
	        			// The collapse runs before the toggle, so the toggle below sets the final
	        			// state of this group's child.
	        			profileAdapter.collapseGroups(my_profile_data_list);
	        			ImageView groupIndicator = (ImageView) group.findViewById(R.id.group_indicator);
                        groupIndicator.setImageResource(isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
	        			child.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                        // The tags must match this group's index: for group 2 the group needs the
                        // tag "showkeyboard_2" and the spinner is found by "locationView_2".
                        if (isExpanded && (("showkeyboard_" + groupIndex).equals(group.getTag()))) {
                            new Handler().post(new Runnable(){
                                @Override
                                public void run() {
                                    View v = child.findViewWithTag("locationView_" + groupIndex);
                                    if (v instanceof Spinner) {
                                        Spinner spinner = (Spinner) v;
                                        LocationByStepAdapter adapter = (LocationByStepAdapter) spinner.getAdapter();
                                        if (adapter != null) {
                                            // if data for adapter not loaded - check again in 30 milliseconds, leaving the main thread free to finish loading
                                            if (!adapter.isDataIsReady()) {
                                                new Handler().postDelayed(this, 30);
                                                return;
                                            }
                                            // The spinner gets the adapter's selected item as its
                                            // position once the data is ready.
                                            spinner.setSelection(adapter.getSelectedItem());
                                        }
                                    }
                                }
                            });
                        }
	        		}
	        	});
	        	my_profile_data_list.addView(child);
	        	profileAdapter.addChildView(child);
        	}
        }
        
        ChocoApplication.sendGoogleAnalyticsScreenView("Edit user profile");
        
        return root;
    }
	
	/**
	 * Returns current fragment root.
	 * @return current fragment root.
	 */
	public View getRoot() {
		return this.root;
	}


	@Override
	public void cleanUp() {
		
	}

	@Override
	public String getActionBarTitle() {
		return getActivity() != null ? getString(R.string.str_edit_user_profile) : null;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
