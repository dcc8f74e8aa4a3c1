/*
 * Shows the game search settings as an expandable list backed by SearchSettingsAdapter, where
 * expanding a group collapses the one opened before it. onCreateView inflates the layout,
 * publishes it to UserHomeActivity, attaches the adapter and the expand listener, and reports the
 * screen view. Nothing is loaded from the server on this screen.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import ru.beltabex.adapter.SearchSettingsAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

public class SearchSettingsFragment extends BaseFragment {

    private FragmentActivity mActivity;
    /**
     * -1 means no group has been expanded yet.
     */
    private int lastExpandedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Null parent: container layout params are ignored, and the view is stored in the root
        // field that getRoot returns.
        root = inflater.inflate(R.layout.fragment_search_settings, null);
        mActivity = getActivity();

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus();
            }
        });

        // Overwrites the static root shared with UserHomeActivity, replacing whichever screen set
        // it before.
        UserHomeActivity.currentInflatedRoot = root;

        final ExpandableListView myProfilePersonalList = (ExpandableListView) root
                .findViewById(R.id.my_profile_personal_list);
        final SearchSettingsAdapter settingsAdapter = new SearchSettingsAdapter(
                getActivity(), this);
        myProfilePersonalList.setAdapter(settingsAdapter);

        myProfilePersonalList.setGroupIndicator(null);

        myProfilePersonalList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                /** if not first click and click new category then
                 * collapse the last expanded category. */
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    myProfilePersonalList
                            .collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
        ChocoApplication.sendGoogleAnalyticsScreenView("Edit game search settings");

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
        // Returns null while the fragment is detached, since getString needs an attached activity.
        return getActivity() != null ? getString(R.string.str_search_settings_title) : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
