/*
 * Shows the profile settings as an expandable list backed by ProfileSettingsAdapter and loads the
 * account's settings from the server in the background. onCreateView inflates the layout,
 * publishes it to UserHomeActivity and sets up the list so that expanding one group collapses the
 * group opened before it. It then starts a task that marks the adapter as waiting and, once the
 * response is ok, clears that mark and redraws the list. The action bar title comes from a string
 * resource.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import ru.beltabex.adapter.ProfileSettingsAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.LPAsyncTask;

public class ProfileSettingsFragment extends BaseFragment {

    private FragmentActivity mActivity;
    /**
     * Position of the currently open group, or -1 before any group has been expanded; only the
     * expand listener reads and updates it.
     */
    private int lastExpandedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the container's layout params are not applied; the view
        // goes into the root field that getRoot returns.
        root = inflater.inflate(R.layout.fragment_profile_settings, null);
        mActivity = getActivity();

        // Tapping empty space in the layout clears focus held by any child view inside it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus();
            }
        });

        // Static field shared with UserHomeActivity; each fragment created later overwrites it.
        UserHomeActivity.currentInflatedRoot = root;

        final ExpandableListView settingsList = (ExpandableListView) root
                .findViewById(R.id.profile_settings_list);

        final ProfileSettingsAdapter profileSettingsAdapter = new ProfileSettingsAdapter(
                getActivity(), this);
        settingsList.setAdapter(profileSettingsAdapter);

        settingsList.setGroupIndicator(null);
        settingsList
                .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        /** if not first click and click new category then
                         * collapse the last expanded category. */
                        if (lastExpandedPosition != -1
                                && groupPosition != lastExpandedPosition) {
                            settingsList
                                    .collapseGroup(lastExpandedPosition);
                        }
                        lastExpandedPosition = groupPosition;
                    }
                });
        ChocoApplication.sendGoogleAnalyticsScreenView("Edit profile settings");

        // onPreExecute sets the waiting flag before the request starts; on a failed response the
        // flag stays set and the server's error text is shown as a long toast.
        new LPAsyncTask<Void, Void, ChocoResponse>(null) {

            @Override
            protected void onPreExecute() {
                profileSettingsAdapter.waitForGettingNotifySettings = true;
            };

            @Override
            protected ChocoResponse doInBackground(Void... params) {

                // Runs off the main thread; the ok field of this response picks the branch in
                // onPostExecute.
                return ChocoApplication.getInstance().getAccountService().getSettings();
            }

            @Override
            protected void onPostExecute(ChocoResponse result) {
                super.onPostExecute(result);
                if (!result.ok) {
                    ChocoApplication.getInstance().showToast(result.strErr.toString(),
                            Toast.LENGTH_LONG);
                } else {
                    profileSettingsAdapter.waitForGettingNotifySettings = false;

                    profileSettingsAdapter.notifyDataSetChanged();
                }
            }
        }.executeInThreadPool();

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
        // getString needs an attached activity, so a detached fragment returns a null title.
        return getActivity() != null ? getString(R.string.str_profile_settings) : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
