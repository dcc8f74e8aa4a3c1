/*
 * Binds meetings into RecyclerView rows in one of two layouts chosen by mode. Mode 1 shows a photo
 * pager with chat and wink buttons. Any other mode shows a video-call row: it plays a bundled
 * looping video for users with a positive fakeId, and otherwise offers a video call and a
 * user-management menu. Maps keyed by meeting id keep each meeting's selected photo page and wink
 * state across rebinds, and a map keyed by position keeps the video views so checkVideoPlaying can
 * restart them. Every click handler first checks the fragment's isAllowItemClick flag, and most
 * clear it after acting.
 */
package ru.beltabex.adapter.search.meetings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.commit451.modalbottomsheetdialogfragment.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.adapter.photo.ProfilePhotoViewPagerAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.ChocoResponse;
import ru.beltabex.backend.callback.OnPurchaseCallback;
import ru.beltabex.backend.callback.OnUserManageCallback;
import ru.beltabex.data.meeting.Meeting;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.activity.UserHomeActivity;
import ru.beltabex.ui.fragment.chat.CurrentChatFragment;
import ru.beltabex.ui.fragment.search.meetings.MeetingsFragment;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.beltabex.util.http.LPAsyncTask;
import ru.beltabex.view.CustomVideoView;
import ru.beltabex.view.LPViewPager;
import ru.beltabex.viewmodels.meeting.MeetingListDiffUtilCallback;
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class MeetingsAdapter extends RecyclerView.Adapter<MeetingsAdapter.ViewHolder> implements IAddData<Meeting> {
	private static final String TAG = MeetingsAdapter.class.getSimpleName();
	private final LayoutInflater mInflater;
	/**
	 * Side length in pixels of the square photo pager and video view, computed once in the
	 * constructor.
	 */
	private int avatarSize;
	private int paddingSize;
	
	/**
	 * addData swaps in a new list object, so a reference taken from getItems before that call no
	 * longer reflects the adapter.
	 */
	private ArrayList<Meeting> meetingsList;
	private int mode;
	private MeetingsFragment parentFragment;
	/**
	 * Holds the user last passed to the user-management menu by an abuse button.
	 */
	public OtherUser abuseUser;

	/**
	 * Keyed by meeting id rather than position, so a saved photo page follows its meeting when
	 * rows move; written by each row's page listener.
	 */
	private Map<String, Integer> currentFrameIndex = new HashMap<>();
	/**
	 * Set true when a wink request starts and back to false if it fails; a true entry keeps the
	 * wink button disabled whenever the row is rebound.
	 */
	private Map<String, Boolean> currentWinkedIndex = new HashMap<>();

	/**
	 * Keyed by the adapter position at bind time; reinitFakeUsers shifts the keys after a
	 * blocked-user removal so checkVideoPlaying still finds the right view.
	 */
	private Map<Integer, CustomVideoView> videoViewList = new HashMap<>();

	public ArrayList<Meeting> getItems() {
		return meetingsList;
	}

	public MeetingsAdapter(ArrayList<Meeting> newList, MeetingsFragment parentFragment, int mode) {
		this.meetingsList = newList;
		this.parentFragment = parentFragment;
		this.mode = mode;
		// The fragment must already be attached to an activity here, because the inflater comes
		// from getActivity().
		mInflater = (LayoutInflater) parentFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// In mode 1 the side is the screen width minus 30dp, e.g. 1080 - 90 = 990px if 30dp
		// converts to 90px; other modes use the full width.
		avatarSize = ChocoApplication.displayMetrics.widthPixels - (mode == 1 ? ChocoApplication.getInstance().convertDPtoPX(30) : 0);
		// Padding is 5dp in mode 1 and 10dp otherwise; onBindViewHolder doubles it above the first
		// row and below the last.
		paddingSize = ChocoApplication.getInstance().convertDPtoPX(mode == 1 ? 5 : 10);
	}

	@Override
	public int getItemCount() {
		return meetingsList.size();
	}

	public Meeting getItem(int position) {
		// Returns null for an empty list or a position at or past the end, which lets
		// onBindViewHolder skip the row.
		if (getItemCount() == 0) {
			return null;
		}

        return (position < getItemCount()) ? meetingsList.get(position) : null;
	}
	
	@SuppressLint("WrongViewCast")
	@NonNull
	@Override
	public MeetingsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		final View view;
		// Mode 1 inflates the meetings row and every other mode the video-call row; views one
		// layout lacks stay null in the ViewHolder.
		if (mode == 1) {
			view = mInflater.inflate(R.layout.view_row_meetings_list, parent, false);
		} else {
			view = mInflater.inflate(R.layout.view_row_video_call_list, parent, false);
		}

		return new ViewHolder(view);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onBindViewHolder(@NonNull final MeetingsAdapter.ViewHolder holder, int i) {
		final int position = holder.getAdapterPosition();
		final Meeting meeting = getItem(holder.getAdapterPosition());
		// Nothing is bound when no meeting exists at the holder's position.
		if (meeting == null) return;

		// Cleared for fake users, whose row shows a video and always starts the pager at page 0
		// instead of a saved page.
		boolean isFrameList = true;

		// The holder is reused, so the indicator and the previous listener are removed first;
		// otherwise page changes would still be stored under the earlier meeting's id.
		holder.dotsLayout.detachFromPager();
		holder.photoPager.removeOnPageChangeListener(holder.listener);
		holder.listener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentFrameIndex.put(meeting.id, position);
			}
		};
		holder.photoPager.addOnPageChangeListener(holder.listener);

		// Example: name "Anna" with age 25 gives "Anna, 25"; a null or empty name gives "-".
		String s = (meeting.parentUser.name != null && !meeting.parentUser.name.isEmpty()) ? meeting.parentUser.name + ((meeting.parentUser.age > 0) ? (", " + meeting.parentUser.age) : meeting.parentUser.age) : "-";
		holder.userName.setText(s);
		// The first row gets double top padding and the last row double bottom padding; a
		// single-row list gets both.
		holder.container.setPadding(0, (position == 0) ? paddingSize * 2 : paddingSize, 0, (position == getItemCount() - 1) ? paddingSize * 2 : paddingSize);
		
		if (mode == 1) {
			// Opens a chat with the meeting's user and clears the click flag so a second tap can't
			// add another chat fragment.
			holder.openChatBtn.setOnClickListener(view -> {
				if (parentFragment != null && parentFragment.isAllowItemClick()) {
					CurrentChatFragment chatFragment = new CurrentChatFragment();
					chatFragment.setOtherUser((OtherUser) meeting.parentUser);
					UserHomeActivity.addFragment(chatFragment, UserHomeActivity.CHAT_TAG, false);
					parentFragment.setAllowItemClick(false);
					AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.ENCOUNTERS_MEETINGS_ACTION, "chat");
				}
			});
		
			// The progress bar is hidden on every bind; the button's state comes only from
			// currentWinkedIndex.
			holder.sendWinkProgressBar.setVisibility(View.GONE);
			// containsKey is checked first so get never returns null into the boolean test.
			if (currentWinkedIndex.containsKey(meeting.id) && currentWinkedIndex.get(meeting.id)) {
				holder.sendWinkBtn.setEnabled(false);
				holder.sendWinkBtn.setAlpha((float) 0.5);
			} else {
				holder.sendWinkBtn.setEnabled(true);
				holder.sendWinkBtn.setAlpha((float) 1);
			}

			holder.sendWinkBtn.setOnClickListener(view -> {
				if (parentFragment != null && parentFragment.isAllowItemClick()) {
					// The task keeps a reference to itself as buyWinkInner so a successful
					// purchase can post the same task again and repeat the wink request.
					Runnable buyWinkTask = new Runnable() {
						@Override
						public void run() {
							AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.ENCOUNTERS_MEETINGS_ACTION, "wink");
							final Runnable buyWinkInner = this;
							new LPAsyncTask<Void, Void, ChocoResponse>(ChocoApplication.getInstance()) {
								protected void onPreExecute() {
									showDialog = false;
									super.onPreExecute();
									
									// The meeting is marked winked before the request runs, so a
									// rebind during the request still shows the button disabled.
									currentWinkedIndex.put(meeting.id, true);
									holder.sendWinkBtn.setEnabled(false);
									holder.sendWinkBtn.setAlpha((float) 0.5);
									holder.sendWinkProgressBar.setVisibility(View.VISIBLE);
								}
							
								@Override
								protected ChocoResponse doInBackground(Void... arg0) {
									// Runs off the main thread; the result is handled in
									// onPostExecute.
									return ChocoApplication.getInstance().getAccountService().sendWink(meeting.parentUser.uid);
								}
							
								@Override
								protected void onPostExecute(ChocoResponse response) {
									super.onPostExecute(response);
									// On failure, errno 12 leads to a VIP purchase request, errno
									// 18 to the buy-contact window, and any other code to a toast
									// of strErr; in every failure case the button is re-enabled
									// and the wink flag cleared.
									if (!response.ok) {
										// retries the wink once the purchase succeeds
										OnPurchaseCallback callback = new OnPurchaseCallback() {
											@Override public void onSuccess() {
												Log.v("TEST", "onSuccess wink");
												ChocoApplication.handler.postDelayed(buyWinkInner, 200);
											}
											@Override public void onFailed() {
												Log.v("TEST", "onFailed wink");
											}
										};
										if (response.errno == 12) {
											ChocoApplication.getInstance().getAccountService().requestBuyVip(callback, false, false, false);
										} else if (response.errno == 18) {
											UserHomeActivity.getInstance().showBuyContactWindow((OtherUser) meeting.parentUser, callback, AnalyticsEvent.ENCOUNTERS_MEETINGS_BY_CREDITS_ACTION);
										} else {
											ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
										}
										
										holder.sendWinkBtn.setEnabled(true);
										holder.sendWinkBtn.setAlpha((float) 1);
										currentWinkedIndex.put(meeting.id, false);
									} else {
										// The snack bar icon depends on gender: "M" selects the
										// female wink icon, anything else the male one.
										ChocoApplication.getInstance().showSnackBar(ChocoApplication.getInstance().getResources().getString(R.string.str_encounters_you_winked), ChocoApplication.getInstance().getUriToDrawable("M".equals(meeting.parentUser.gender) ? R.drawable.icon_wink_female : R.drawable.icon_wink_male), null, null, 0, true);
									}
									// Hidden after both success and failure.
									holder.sendWinkProgressBar.setVisibility(View.GONE);
								}
							}.executeInThreadPool();
						}
					};

					// The task runs later on the main thread; the click flag is cleared right
					// away, before the task starts.
					ChocoApplication.handler.post(buyWinkTask);
					parentFragment.setAllowItemClick(false);
				}

			});

		} else {
			final OtherUser user = (OtherUser) meeting.parentUser;
			holder.userAlbumPhotoAdapter.setMode(ProfilePhotoViewPagerAdapter.SHOW_MODE_NORMAL);
			holder.dotsLayout.setVisibility(View.VISIBLE);
			// A positive fakeId turns the row into a looping video with a VIP upsell instead of a
			// photo pager.
			if (user.fakeId > 0) {
				isFrameList = false;
				holder.dotsLayout.setVisibility(View.GONE);

				// Playback is stopped before the new URI is set because the holder may still be
				// playing a video from its previous binding.
				holder.fakeUserVideoView.stopPlayback();
				// fakeId 1 selects the first raw video; any other positive value selects the
				// second.
				String uriPath = "android.resource://" + ChocoApplication.getInstance().getResources().getString(R.string.package_name_for_resources) + "/" + (user.fakeId == 1 ? R.raw.video_call_fake_girl_1 : R.raw.video_call_fake_girl_2);
				holder.fakeUserVideoView.setVideoURI(Uri.parse(uriPath));
				holder.fakeUserVideoView.start();
				// Restarting on completion makes the video loop.
				holder.fakeUserVideoView.setOnCompletionListener(mediaPlayer -> holder.fakeUserVideoView.start());
				// Locked on the same map as checkVideoPlaying and reinitFakeUsers.
				synchronized (videoViewList) {
					videoViewList.put(position, holder.fakeUserVideoView);
				}
				holder.fakeUserContainer.setVisibility(View.VISIBLE);
				// On a fake row, the call button only requests a VIP purchase.
				holder.startVideoCallBtn.setOnClickListener(view -> {
					if (parentFragment != null && parentFragment.isAllowItemClick()) {
						OnPurchaseCallback o = new OnPurchaseCallback() {
							@Override public void onSuccess() {
								Log.v("TEST", "onSuccess");
								ChocoApplication.handler.postDelayed(new Runnable() {
									@Override public void run() {
									}
								}, 200);
							}
							@Override public void onFailed() {
								Log.v("TEST", "onFailed");
							}
						};
						ChocoApplication.getInstance().getAccountService().requestBuyVip(o, false, false, false);
					}
				});

				holder.removeFakeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (parentFragment != null && parentFragment.isAllowItemClick()) {
							OnPurchaseCallback o = new OnPurchaseCallback() {
								@Override public void onSuccess() {
									Log.v("TEST", "onSuccess");
									// After the purchase succeeds, removeFakeUsers runs 10ms later
									// on the handler and drops every fake meeting from the list.
									ChocoApplication.handler.postDelayed(() -> removeFakeUsers(), 10);
								}
								@Override public void onFailed() {
									Log.v("TEST", "onFailed");
								}
							};
							UserHomeActivity.getInstance().showBuyVideoVipFromFakeWindow(o);
						}
					}
				});
			} else {
				holder.fakeUserContainer.setVisibility(View.GONE);
				holder.startVideoCallBtn.setOnClickListener(view -> {
					if (parentFragment != null && parentFragment.isAllowItemClick()) {
						// The user is the one of the meeting bound to this row, which stays right
						// when rows move after the bind.
						OtherUser user1 = (OtherUser) meeting.parentUser;
						// user is captured when the row is bound and user1 when it is clicked;
						// both come from the same meeting.
						parentFragment.startVideoCall(user, user1);
						parentFragment.setAllowItemClick(false);
					}
				});

				holder.abuseUserBtn.setOnClickListener(new View.OnClickListener() {
					// The user is read once when the listener is created, not when it is clicked.
					final OtherUser abuseUserSave = (OtherUser) getItem(position).parentUser;

					@Override
					public void onClick(View v) {
						if (!parentFragment.isAllowItemClick()) {
							return;
						}

						MeetingsAdapter.this.abuseUser = abuseUserSave;
						OnUserManageCallback onCallback = new OnUserManageCallback() {
							@Override
							public void onUserManageSucess(OtherUser user, Option option) {
								// Removes the first blocked meeting from the list.
								removeBlockedUsers();
							}

							@Override
							public void onUserManageFailed(OtherUser user, Option option) {
							}
						};
						ChocoApplication.getInstance().getManageUserMenu(MeetingsAdapter.this.abuseUser, false, onCallback).show(parentFragment.getChildFragmentManager(), "user_menu");
						parentFragment.setAllowItemClick(false);
					}
				});
			}
		}

		holder.userAlbumPhotoAdapter.setMeeting(meeting);
		holder.userAlbumPhotoAdapter.setUser((OtherUser) meeting.parentUser);
		// The photo adapter is refilled on every bind because the holder may have shown another
		// meeting before.
		holder.userAlbumPhotoAdapter.setPhotos(meeting.parentUser.getSortedPhotoList());
		if (isFrameList) {
			Integer defPhotoIndex = currentFrameIndex.get(meeting.id);
			// A saved page is reset to 0 when missing or out of range, e.g. saved page 3 with only
			// 2 photos gives 0.
			defPhotoIndex = (defPhotoIndex == null || defPhotoIndex >= holder.userAlbumPhotoAdapter.getCount()) ? 0 : defPhotoIndex;
			holder.photoPager.setCurrentItem(defPhotoIndex, false);
			holder.userAlbumPhotoAdapter.notifyDataSetChanged();
			// The indicator is reattached only for photo rows; fake rows keep it detached and
			// hidden.
			holder.dotsLayout.attachToPager(holder.photoPager);
			holder.dotsLayout.setCurrentPosition(defPhotoIndex);
		} else {
			// Fake rows always reset to the first page without restoring a saved index.
			holder.photoPager.setCurrentItem(0, false);
			holder.dotsLayout.setCurrentPosition(0);
			holder.userAlbumPhotoAdapter.notifyDataSetChanged();
		}
	}
	
	private void removeFakeUsers() {
		Iterator<Meeting> iterator = meetingsList.iterator();
		// i is the index in the list as it shrinks: after a removal the next item slides into the
		// same index, so i is decremented to cancel the increment. For [real, fake, fake, real]
		// this notifies removal at 1, then at 1 again.
		int i = 0;
		while (iterator.hasNext()) {
			Meeting currentMeeting = iterator.next();
			OtherUser user = (OtherUser) currentMeeting.parentUser;
			if (user.fakeId > 0) {
				iterator.remove();
				notifyItemRemoved(i);
				i--;
			}
			i++;
		}
	}
	
	private void removeBlockedUsers() {
		// Only the first blocked meeting is removed, because of the break; its video keys are
		// shifted before it leaves the list.
		synchronized (meetingsList) {
			Iterator<Meeting> iterator = meetingsList.iterator();
			int i = 0;
			while (iterator.hasNext()) {
				Meeting currentMeeting = iterator.next();
				OtherUser user = (OtherUser) currentMeeting.parentUser;
				if (user.isBlocked) {
					reinitFakeUsers(i);
					iterator.remove();
					notifyItemRemoved(i);
					break;
				}
				i++;
			}
		}
	}
	
	// shifts the stored video views after a removed position one slot down, in ascending order
	// over a copy so the map can change while it is walked
	private synchronized void reinitFakeUsers(int removedPosition) {
		try {
			synchronized (videoViewList) {
				for (Map.Entry<Integer, CustomVideoView> videoViewItem : new TreeMap<>(videoViewList).entrySet()) {
					Integer index = videoViewItem.getKey();
					// Example: removing position 2 with keys {1, 3, 4} moves 3 to 2, then 4 to 3,
					// giving {1, 2, 3}; key 1 stays.
					if (index > removedPosition) {
						CustomVideoView videoView = videoViewList.get(index);
						videoViewList.remove(index);
						videoViewList.put(index - 1, videoView);
					}
				}
			}
		} catch (ConcurrentModificationException err) {

		}
	}

	@Override
	public void onViewRecycled(ViewHolder holder) {
		// Playback stops when a row is recycled or detached so off-screen rows don't keep playing;
		// checkVideoPlaying can start a stored view again.
		if (holder.fakeUserVideoView != null) {
			holder.fakeUserVideoView.stopPlayback();
		}
		super.onViewRecycled(holder);
	}

	@Override
	public void onViewDetachedFromWindow(ViewHolder holder) {
		Log.d(TAG, "onViewDetachedFromWindow");
		if (holder.fakeUserVideoView != null) {
			holder.fakeUserVideoView.stopPlayback();
		}

		super.onViewDetachedFromWindow(holder);
	}
	
	@Override
	public long getItemId(int i) {
		// Item ids are just positions.
		return (long)i;
	}
	
	/**
	 * Inner class, so it reads avatarSize and parentFragment from the adapter when built.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		View container;
		LPViewPager photoPager;
		TextView userName;
		Button openChatBtn;
		Button sendWinkBtn;
		ProgressBar sendWinkProgressBar;
		ProfilePhotoViewPagerAdapter userAlbumPhotoAdapter;
		ScrollingPagerIndicator dotsLayout;
		
		View startVideoCallBtn;
		View fakeUserContainer;
		CustomVideoView fakeUserVideoView;
		View removeFakeBtn;
		View abuseUserBtn;
		/**
		 * Kept so onBindViewHolder can remove this listener before adding the next one.
		 */
		ViewPager.OnPageChangeListener listener;
		
		public ViewHolder(View itemView) {
			super(itemView);

			container = itemView.findViewById(R.id.msg_list_element_root);
			photoPager = itemView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
			userName = itemView.findViewById(R.id.view_row_chat_users_list_tv_name);
			openChatBtn = itemView.findViewById(R.id.start_chat_btn);
			sendWinkBtn = itemView.findViewById(R.id.wink_btn);
			sendWinkProgressBar = itemView.findViewById(R.id.wink_progress_bar);
			// Each holder owns one photo adapter tied to its own pager; the adapter is filled on
			// each bind.
			userAlbumPhotoAdapter = new ProfilePhotoViewPagerAdapter(parentFragment, photoPager);
			dotsLayout = itemView.findViewById(R.id.layoutDots);
			startVideoCallBtn = itemView.findViewById(R.id.start_video_call_btn);
			fakeUserContainer = itemView.findViewById(R.id.fake_user_container);
			fakeUserVideoView = itemView.findViewById(R.id.video_call_fake_view);
			removeFakeBtn = itemView.findViewById(R.id.close_fake_btn);
			abuseUserBtn = itemView.findViewById(R.id.abuse_btn);

			// The pager is sized as a square of avatarSize, and the video view too when the layout
			// has one.
			photoPager.getLayoutParams().width = avatarSize;
			photoPager.getLayoutParams().height = avatarSize;
			if (fakeUserVideoView != null) {
				fakeUserVideoView.getLayoutParams().width = avatarSize;
				fakeUserVideoView.getLayoutParams().height = avatarSize;
			}

			photoPager.setAdapter(userAlbumPhotoAdapter);
		}
	}

	/**
	 * Builds a new list, either empty or a copy of the current list, then appends data and diffs
	 * old against new. Example: 10 items plus 5 gives 15, or 5 when isClearList is true. Returns
	 * the number of items passed in.
	 */
	public int addData(ArrayList<Meeting> data, boolean isClearList) {
		synchronized (meetingsList) {
			ArrayList<Meeting> list = new ArrayList<>(isClearList ? new ArrayList<>() : meetingsList);
			list.addAll(data);
			DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MeetingListDiffUtilCallback(meetingsList, list));
			// The field is replaced before dispatch so getItemCount already reports the new size
			// when the updates arrive.
			meetingsList = list;
			diffResult.dispatchUpdatesTo(this);
		}
		return data.size();
	}

	@Override
	public int addData(@NonNull Collection<? extends Meeting> data) {
		// The collection must be an ArrayList, or the cast throws ClassCastException.
		addData((ArrayList<Meeting>)data, false);
        return data.size();
	}

	public void checkVideoPlaying(int position) {
		synchronized (videoViewList) {
			// Only a stored view at this position whose meeting has a positive fakeId and isn't
			// playing is started; real users and positions with no stored view are left alone.
			if (getItem(position) != null && ((OtherUser) getItem(position).parentUser).fakeId > 0 && videoViewList.containsKey(position) && !videoViewList.get(position).isPlaying()) {
				videoViewList.get(position).start();
			}
		}
	}
}
