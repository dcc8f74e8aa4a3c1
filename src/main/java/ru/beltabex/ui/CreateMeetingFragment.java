/*
 * Builds the create-or-edit meeting form as a hand-filled accordion: CreateMeetingAdapter supplies
 * group and child views, which are added one by one into a LinearLayout. Tapping a group collapses
 * the others and toggles its own child. mode and meetingToEdit must be set through setMode and
 * setMeetingToEdit before the view is created, because the adapter receives them there. In edit
 * mode, a delete menu item removes the meeting on the server and leaves the screen on success.
 */
package ru.beltabex.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.beltabex.adapter.CreateMeetingAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.util.LPAsyncTask;

public class CreateMeetingFragment extends BaseFragment {
	
	private int mode;
	private Meeting meetingToEdit;
	
	public static final int MENU_ID_DELETE_PHOTO = 1;
	
	private FragmentActivity mActivity;
	
	public int lastExpandedPosition = -1;
	
	/**
	 * True while a delete request runs, so further taps on the delete item are ignored.
	 */
	private boolean busyNow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		root = inflater.inflate(R.layout.fragment_create_meeting, null);
		
		mActivity = getActivity();
		
		// Tapping empty space clears focus from the root view.
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.clearFocus();
			}
		});
		
		UserHomeActivity.currentInflatedRoot = root;
		
		ChocoApplication.sendGoogleAnalyticsEvent("event", "application", "Create meeting", null);
		
		final LinearLayout meetingList = (LinearLayout)root.findViewById(R.id.create_meeting_list);
		
		final CreateMeetingAdapter settingsAdapter = new CreateMeetingAdapter(getActivity(), this, mode, meetingToEdit);
		settingsAdapter.notifyDataSetChanged();
		// Each group view is added, followed directly by its child view, so groups and children
		// alternate in the layout; groups without children get no click handler and no child.
		for(int i = 0; i < settingsAdapter.getGroupCount(); i++) {
			final View group = settingsAdapter.getGroupView(i, false, null, meetingList);
			meetingList.addView(group);
			if (settingsAdapter.getChildrenCount(i)>0) {
		        final View child = settingsAdapter.getChildView(i, 1, true, null, meetingList);
		        child.setVisibility(View.GONE);
		        group.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v)
		            {
		                // Visibility is read before collapseGroups runs, so a child that was GONE
		                // before the tap means this tap expands it.
		                boolean isExpanded = child.getVisibility() == View.GONE;
		                settingsAdapter.collapseGroups(meetingList);
		                ImageView groupIndicator = (ImageView) group.findViewById(R.id.group_indicator);
		                groupIndicator.setImageResource(isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
		                child.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		                
		                // Both delayed tasks run after the toggle: the keyboard is hidden after 50
		                // ms and focus moves to the list after 500 ms.
		                new Handler().postDelayed(new Runnable() {
		    				
		    				@Override
		    				public void run() {
		    					ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
		    				}
		    			}, 50);
		                
		                new Handler().postDelayed(new Runnable() {
		    				
		    				@Override
		    				public void run() {
		    					meetingList.requestFocus();
		    				}
		    			}, 500);
		            }
		        });
		        meetingList.addView(child);
		        // Registered with the adapter after being added to the layout, together with the
		        // collapseGroups(meetingList) call above.
		        settingsAdapter.addChildView(child);
			}
		}
		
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
		String ret = null;
		if (getActivity()!=null) {
			ret = getString(mode == CreateMeetingAdapter.MODE_CREATE_MEETING ? R.string.str_create_meetings_title : R.string.str_create_edit_meetings_title);
		}
		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setMeetingToEdit(Meeting meetingToEdit) {
		this.meetingToEdit = meetingToEdit;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete item appears only in edit mode and only while the drawer is closed; edit mode
		// returns true even when the item is left out.
		if (mode == CreateMeetingAdapter.MODE_EDIT_MEETING) {
			if (getActivity()!=null && !UserHomeActivity.getInstance().isDrawerIsOpened())
				menu.add(0, MENU_ID_DELETE_PHOTO, 0, getString(R.string.str_meetins_delete_meeting))
						.setIcon(R.drawable.icon_delete_photo)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dims the item's icon to alpha 50 while the delete runs and restores 255 afterwards. On
		// success, if the fragment is still attached, the screen is left through onBackPressed;
		// otherwise the response's strErr is shown in a toast.
		if (item.getItemId() == MENU_ID_DELETE_PHOTO && !busyNow) {
			final Drawable busyIcon = item.getIcon();
			busyIcon.setAlpha(50);
			new LPAsyncTask<Void, Void, ChocoResponse> (mActivity) {
				
				@Override
				protected void onPreExecute() {
					showDialog = false;
					setCancelable(false);
					super.onPreExecute();
					busyNow = true;
				};
				
				@Override
				protected ChocoResponse doInBackground(Void... params) {
					return ChocoApplication.getInstance().getAccountService().deleteMeeting(meetingToEdit);
				}
				
				@Override
				protected void onPostExecute(ChocoResponse result) {
					super.onPostExecute(result);
					if (isAdded() && result.ok) {
						getActivity().onBackPressed();
					} else {
						ChocoApplication.getInstance().showToast(result.strErr.toString(),Toast.LENGTH_SHORT);
					}
					busyIcon.setAlpha(255);
					busyNow = false;
				}
			}.executeInThreadPool();
			return true;
		} else {
			return false;
		}
	}

}
