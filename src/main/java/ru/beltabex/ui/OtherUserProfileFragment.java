/*
 * Shows another user's profile: a full-height photo pager, a sliding panel with the user's details
 * and meetings, and like and chat buttons. onCreateView takes the user from setOtherUser or
 * reloads it from the database by the id saved in onSaveInstanceState, builds the views, wires the
 * panel listener and fills the screen once. onResume reloads the user and their meetings on a
 * worker thread, then sets profileIsReady and refreshes the screen; that flag is what lets the
 * like button appear. State shared between the UI thread and the tasks is otherUser, busyNow,
 * profileIsReady and mode.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.adapter.ProfilePhotoViewPagerAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.view.LPViewPager;

/**
 * Screen for one OtherUser; the user must be set through setOtherUser before the view is created,
 * or be restorable from the saved id, otherwise the fragment backs out at once.
 */
public class OtherUserProfileFragment extends BaseFragment {
    /**
     * mode equal to MODE_FROM_CHAT hides the chat button in initButtons; any other value shows it.
     */
    public final static int MODE_FROM_MEETINGS = 0;
    public final static int MODE_FROM_CHAT = 1;

    private LPViewPager photoPager;
    private ProfilePhotoViewPagerAdapter userAlbumPhotoAdapter;
    private ImageButton btnLike;
    private ImageView btnLikeIcon;
    private OtherUser otherUser;
    private ImageView pullArrowVectorImage;
    private ImageView pullArrowVectorFlatImage;
    private View arrowContainer;
    private View buttonsContainer;
    /**
     * True while a like request is running; initButtons does nothing and both click handlers
     * ignore clicks while it is set.
     */
    private boolean busyNow;
    /**
     * Saved in onSaveInstanceState and read back in onCreateView, so it survives recreation.
     */
    protected int mode = MODE_FROM_MEETINGS;
    /**
     * Set to true only in onResume's onPostExecute; until then initButtons keeps the like button
     * hidden.
     */
    private boolean profileIsReady = false;
    private View photoCountContainer;
    private View distanceContainer;
    private View heightContainer;
    private View hasPlaceContainer;
    private View hasCarContainer;

    private WeakReference<Fragment> currentFragment = new WeakReference<Fragment>(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ChocoApplication.sendGoogleAnalyticsScreenView("Other user profile");
        // The bundle is used only when no user was set directly, so a user from setOtherUser wins
        // over the saved id. If Model.load finds no row, otherUser stays null and the null check
        // below backs out.
        if (null != savedInstanceState &&
                savedInstanceState.containsKey("other_user_id") && otherUser == null) {
            OtherUser storedUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (storedUser != null) {
                storedUser.initORMData();
                otherUser = storedUser;
            }
            // The current mode is the fallback when the key is absent.
            mode = savedInstanceState.getInt("mode", mode);
        }

        // The inflated root is kept in the base class field and also published on
        // UserHomeActivity.
        this.root = inflater.inflate(R.layout.fragment_other_user_profile, null);
        UserHomeActivity.currentInflatedRoot = this.root;
        this.photoPager = (LPViewPager) this.root.findViewById(R.id.otheruser_photoalbum_view_pager);
        // The adapter is created before the null check, so the pager has an adapter even when the
        // fragment backs out; the stub resource is chosen from otherUser, which may still be null
        // here.
        this.userAlbumPhotoAdapter = new ProfilePhotoViewPagerAdapter(getActivity(),
                this.root, this, this.photoPager, ChocoApplication.getInstance().getDefaultBigPhotoStubResId(otherUser));
        this.photoPager.setAdapter(this.userAlbumPhotoAdapter);
        this.userAlbumPhotoAdapter.setPhotoStubResId(ChocoApplication.getInstance().getDefaultBigPhotoStubResId(otherUser));
        // Without a user nothing else is wired and refreshAndUpdateUi is never called; the root is
        // still returned because onCreateView must return a view.
        if (otherUser == null) {
            UserHomeActivity.getInstance().onBackPressed();
            return this.root;
        }

        this.userAlbumPhotoAdapter.setPhotos(otherUser.photos);
        this.userAlbumPhotoAdapter.notifyDataSetChanged();
        photoPager.setCurrentItem(0);

        // Reads the theme's action bar height; getDimension falls back to 0 if the attribute is
        // missing, and the TypedArray must be recycled after use.
        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        View photoContainer = this.root.findViewById(
                R.id.otheruser_photoalbum_container);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)photoContainer.getLayoutParams();
        // The photo area fills the screen below the action bar and status bar, e.g. 1920 px
        // screen, 168 px action bar and 63 px status bar give 1920 - (168 + 63) = 1689 px.
        layoutParams.height = ChocoApplication.displayMetrics.heightPixels -
                ( actionBarHeight + ChocoApplication.getStatusBarHeight(getActivity()));
        arrowContainer = this.root.findViewById(R.id.arrowContainer);
        buttonsContainer = this.root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
        photoCountContainer = this.root.findViewById(R.id.photo_count_container);
        distanceContainer = this.root.findViewById(R.id.distance_container);
        heightContainer = this.root.findViewById(R.id.height_container);
        hasPlaceContainer = this.root.findViewById(R.id.has_place_container);
        hasCarContainer = this.root.findViewById(R.id.has_car_container);

        pullArrowVectorImage = (ImageView) root.findViewById(R.id.pullArrowVector);
        pullArrowVectorFlatImage = (ImageView) root.findViewById(R.id.pullArrowVectorFlat);


        // The listener fades the overlays and switches the pull arrow between its pointed and flat
        // images as the panel moves.
        final SlidingUpPanelLayout sliderLayout = (SlidingUpPanelLayout)this.root.findViewById(R.id.sliding_layout);
        sliderLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            // direction is 1 after the flat arrow was shown and 0 after the pointed one;
            // lastOffset is the previous offset, used to tell upward from downward drags.
            int direction = 0;
            float lastOffset = 0;
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Overlays fade from alpha 1 when collapsed to 0 when expanded, e.g. offset 0.25
                // gives alpha 0.75.
                buttonsContainer.setAlpha(1 - slideOffset);
                photoCountContainer.setAlpha(1 - slideOffset);
                distanceContainer.setAlpha(1 - slideOffset);
                heightContainer.setAlpha(1 - slideOffset);
                hasPlaceContainer.setAlpha(1 - slideOffset);
                hasCarContainer.setAlpha(1 - slideOffset);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)arrowContainer.getLayoutParams();
                // The arrow area shrinks from 70 dp at offset 0 to 30 dp at offset 1; the cast
                // truncates, so offset 0.33 gives 40 * 0.33 = 13.2, then 13, then 57 dp.
                layoutParams.height = ChocoApplication.getInstance().convertDPtoPX(70 - ((int)(40 * slideOffset)));
                arrowContainer.requestLayout();

                // Flat arrow when collapsed, or when dragging with a growing offset; the direction
                // check keeps this from firing again on every frame of the same drag.
                if((sliderLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) ||
                        (direction != 1 && (sliderLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) && (slideOffset > lastOffset))) {
                    pullArrowVectorImage.setVisibility(View.GONE);
                    pullArrowVectorFlatImage.setVisibility(View.VISIBLE);
                    direction = 1;
                }

                // Pointed arrow when expanded, or when dragging with a shrinking offset after a
                // switch to flat; this runs after the first check, so it wins when both match.
                if(sliderLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED  ||
                        ((direction != 0) && (sliderLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) && (slideOffset < lastOffset   ))) {
                    pullArrowVectorImage.setVisibility(View.VISIBLE);
                    pullArrowVectorFlatImage.setVisibility(View.GONE);
                    direction = 0;
                }
                // Must come after both checks, which compare the new offset with the previous one.
                lastOffset = slideOffset;
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i("BaseFragment", "onPanelStateChanged " + newState + " oldstate:" + previousState);
                // Switches the arrow as soon as a drag starts from a resting state, before any
                // offset comparison is possible; direction is not changed here.
                if(previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    pullArrowVectorImage.setVisibility(View.GONE);
                    pullArrowVectorFlatImage.setVisibility(View.VISIBLE);
                }

                if(previousState == SlidingUpPanelLayout.PanelState.EXPANDED && newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    pullArrowVectorImage.setVisibility(View.VISIBLE);
                    pullArrowVectorFlatImage.setVisibility(View.GONE);
                }
            }
        });
        // First fill of the screen; profileIsReady is still false here, so the like button stays
        // hidden until onResume's load completes.
        refreshAndUpdateUi();
        return this.root;
    }

    /**
     * Rebuilds the like and chat buttons from the current state; it is skipped entirely while
     * busyNow is set, so callers clear that flag first.
     */
    private void initButtons() {
        if (!this.busyNow) {
            btnLike = ((ImageButton) this.root.findViewById(R.id.do_like_button));
            btnLikeIcon = ((ImageView) this.root.findViewById(R.id.do_like_button_icon));
            // The like button shows only after the profile load and only when voted is exactly
            // "false"; any other value, including "like" after a successful request or null, hides
            // it and removes its listener.
            if (!profileIsReady || !"false".equals(otherUser.voted)) {
                this.btnLike.setVisibility(View.INVISIBLE);
                btnLikeIcon.setVisibility(View.INVISIBLE);
                if (this.btnLike.hasOnClickListeners()) {
                    this.btnLike.setOnClickListener(null);
                }
            } else {
                this.btnLike.setVisibility(View.VISIBLE);
                btnLikeIcon.setVisibility(View.VISIBLE);
                // Sets the like button's image to the active circle drawable.
                setButtonActive(btnLikeIcon, btnLike, R.drawable.circle_red_button_active, otherUser.isLike());
                this.btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // busyNow and the shared allow-click flag together stop a second request;
                        // the flag is cleared here and set back in doLike's onPostExecute.
                        if (!busyNow && null != otherUser) {
                            if (isAllowItemClick()) {
                                doLike(1);
                                setAllowItemClick(false);
                            }
                        }
                    }
                });
            }

            ViewGroup btnChatContainer = (ViewGroup) this.root.findViewById(R.id.btn_chat_container);
            // INVISIBLE rather than GONE keeps the chat container's space in the layout.
            if (mode != MODE_FROM_CHAT) {
                btnChatContainer.setVisibility(View.VISIBLE);
                this.root.findViewById(R.id.chat_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!busyNow) {
                            if (isAllowItemClick()) {
                                // The chat fragment gets the same OtherUser instance, not a copy
                                // made here.
                                CurrentChatFragment chat = new CurrentChatFragment();
                                chat.setOtherUser(otherUser);
                                UserHomeActivity.addFragment(chat, UserHomeActivity.CHAT_TAG, false);
                                setAllowItemClick(false);
                            }
                        }
                    }
                });
            } else {
                btnChatContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sends a like for otherUser on a background AsyncTask, with the spinner shown and busyNow
     * set; on completion it records the vote or handles the missing-photo error, then hides the
     * spinner, rebuilds the buttons and re-enables clicks.
     */
    private void doLike(final int likeNum) {
        Log.e("BaseFragment", "start like:"+likeNum);
        if (this.otherUser != null) {
            final View roundLike = this.root.findViewById(R.id.loading_round_do_like_button);
            // Set before the task starts so initButtons and both click handlers stay inert until
            // onPostExecute.
            busyNow = true;
            roundLike.setVisibility(View.VISIBLE);
            Log.e("BaseFragment", "start like, likeNum " + likeNum + " user.voted:" + otherUser.voted);

            new AsyncTask<Void, Void, ChocoResponse>() {
                @Override
                protected ChocoResponse doInBackground(Void... params) {
                    // Runs off the UI thread; likeNum is passed to setLike unchanged.
                    return ChocoApplication
                            .getInstance()
                            .getAccountService()
                            .setLike(otherUser.uid,
                                    likeNum);
                }

                @Override
                protected void onPostExecute(ChocoResponse result) {
                    super.onPostExecute(result);
                    busyNow = false;
                    if (result.ok) {
                        // voted "like" makes the following initButtons call hide the like button.
                        otherUser.voted = "like";
                    } else {
                        // Only the missing-profile-photo error gets handling: a toast and the
                        // user's own profile opened in photo-upload mode; other errors leave voted
                        // unchanged, so the button reappears.
                        if (result.errno == ChocoResponse.ERR_CODE_PROFILE_PHOTO_IS_ABSENT) {
                            ChocoApplication
                                    .getInstance()
                                    .showToast(
                                            ChocoApplication
                                                    .getInstance()
                                                    .getString(R.string.err_dating_need_profile_photo),
                                            Toast.LENGTH_LONG);
                            MyProfileFragment f = new MyProfileFragment();
                            f.setStartMode(MyProfileFragment.START_MODE_SHOW_UPLOAD_PHOTO_MENU);
                            UserHomeActivity.addFragment(f, UserHomeActivity.MY_PROFILE_TAG, false);
                        }
                    }
                    // busyNow has to be false before initButtons, which returns without doing
                    // anything while busy.
                    busyNow = false;
                    hideLoadingProgress(roundLike);
                    initButtons();
                    setAllowItemClick(true);
                }
            }.execute();
        }
    }

    /**
     * Only btn and resBtnActive are read; a null btn is skipped.
     */
    private void setButtonActive(
            ImageView btnIcon,
            ImageButton btn,
            int resBtnActive,
            boolean setActive) {
        if (btn != null) {
            btn.setImageResource(resBtnActive);
        }
    }

    private void setLike() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Hides the spinner on the UI thread, posted to the view's queue so it runs after work already
     * pending there; when getActivity() returns null nothing is hidden.
     */
    private void hideLoadingProgress(final View roundLike) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    roundLike.post(new Runnable() {
                        @Override
                        public void run() {
                            roundLike.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Needs both an attached activity and a user, else it does nothing. initButtons runs on the
     * calling thread; the text fill goes through runOnUiThread, which runs at once when already on
     * the UI thread.
     */
    private void refreshAndUpdateUi() {
        if (getActivity() != null && null != otherUser) {
            initButtons();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) root.findViewById(R.id.drag_profile_name)).setText(otherUser.name);
                    ((TextView) root.findViewById(R.id.drag_profile_birthday)).setText(String.valueOf(otherUser.age));
                    ((TextView) root.findViewById(R.id.drag_profile_height)).setText(String.format(
                            ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value),
                            otherUser.height));

                    ((TextView) root.findViewById(R.id.drag_profile_has_place)).setText(otherUser.hasPlaceForMeet == 2 ? R.string.str_has : R.string.str_hasnt);
                    ((TextView) root.findViewById(R.id.drag_profile_has_car)).setText(otherUser.hasCar == 3 ? R.string.str_has : R.string.str_hasnt);

                    // Shows the "city not set" text when cityName is empty, otherwise the city
                    // plus ", country" when a country is present, e.g. "Paris" and "France" give
                    // "Paris, France" and an empty country gives "Paris".
                    final String cityNameFull = otherUser.cityName.isEmpty() ? getResources().getString(R.string.str_my_profile_city_not_set) : otherUser.cityName + ( otherUser.countryName.isEmpty() ? "" : (", " + otherUser.countryName));
                    ((TextView) root.findViewById(R.id.drag_profile_city)).setText(cityNameFull);

                    ((TextView) root.findViewById(R.id.my_profile_height)).setText(String.format(
                            ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value),
                            otherUser.height));

                    ((TextView) root.findViewById(R.id.my_profile_has_place)).setText(otherUser.hasPlaceForMeet == 2 ? R.string.str_has : R.string.str_hasnt);
                    ((TextView) root.findViewById(R.id.my_profile_has_car)).setText(otherUser.hasCar == 3 ? R.string.str_has : R.string.str_hasnt);

                    ((TextView) root.findViewById(R.id.profile_photo_count)).setText(String.valueOf(otherUser.photos.size()));
                    // A negative distance hides the distance container; INVISIBLE keeps its space.
                    final float distance = otherUser.getDistanceBetweenMeeting(ChocoApplication.getInstance().getAccountService().getUser());
                    if(distance >= 0) {
                        ((TextView) root.findViewById(R.id.profile_distance_icon)).setText(ChocoApplication.getInstance().getDistanceText(distance));
                    } else {
                        distanceContainer.setVisibility(View.INVISIBLE);
                    }

                    final View dragContainer = root.findViewById(R.id.dragView);
                    ViewGroup meetingContainer = ((ViewGroup) root.findViewById(R.id.meeting_container));
                    // keep the first child (header), drop previously added meeting items
                    meetingContainer.removeViews(1, meetingContainer.getChildCount() - 1);

                    // With no meetings the drag view is made visible; with meetings its visibility
                    // is left as it is.
                    if(otherUser.meetings.size() > 0){
                        LayoutInflater inflater = (LayoutInflater) ChocoApplication.getInstance()
                                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                        for(Meeting currentMeeting : otherUser.meetings) {
                            // A meeting is shown only if sexType is non-empty and both ageFrom and
                            // ageTo are non-zero.
                            if(!(currentMeeting.sexType != null && !currentMeeting.sexType.isEmpty() && currentMeeting.ageFrom != 0 && currentMeeting.ageTo != 0)) {
                                continue;
                            }
                            // The item is inflated unattached and then added, so the lookups
                            // below find this item's own views.
                            View meetingItem = inflater.inflate(R.layout.view_meeting_item, meetingContainer, false);
                            meetingContainer.addView(meetingItem);
                            // The search line fills its format string with four values in order:
                            // the lowercased gender word ("M" selects male, any other value
                            // female), ageFrom, ageTo and the option name for wants.
                            TextView descr = ((TextView)meetingItem.findViewById(R.id.meeting_description));
                            TextView searchFor = ((TextView)meetingItem.findViewById(R.id.search_for));
                            // The sought gender text comes from currentMeeting.
                            searchFor.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_other_user_profile_search_for),
                                    ChocoApplication.getInstance().getString(
                                            "M".equals(currentMeeting.sexType)
                                            ? R.string.str_other_user_profile_search_for_male
                                            : R.string.str_other_user_profile_search_for_female).toLowerCase(),
                                    currentMeeting.ageFrom,
                                    currentMeeting.ageTo,
                                    ChocoApplication.getInstance().getProfileDictionaryOptionNameByID(
                                            "party_about_list",
                                            currentMeeting.wants,
                                            otherUser.gender,
                                            true)
                                    )
                            );
                            // String.valueOf turns a null description into the text "null".
                            descr.setText(String.valueOf(currentMeeting.description));
                        }
                    } else {
                        dragContainer.setVisibility(View.VISIBLE);
                    }
                    // Runs last so the pager matches photos that onResume may have reloaded.
                    updatePhotoUI();
                }
            });
        }
    }

    /**
     * Resets the pager only when the adapter's photos differ from the user's: first by count, then
     * by URL at each position. For example, three photos each with the second URL changed triggers
     * setPhotos, notifyDataSetChanged and a jump back to page 0.
     */
    public synchronized void updatePhotoUI() {
        boolean need_update = false;
        if (otherUser.photos.size() != userAlbumPhotoAdapter.getItems().size()) {
            need_update = true;
        }

        if (!need_update) {
            for (int i = 0; i < otherUser.photos.size(); i++) {
                Photo photo = otherUser.photos.get(i);
                Photo photo_current = userAlbumPhotoAdapter.getItems().get(i);
                // Compares URLs from the user's photo side, so its mUrl is the one dereferenced.
                if (!photo.mUrl.equals(photo_current.mUrl)) {
                    need_update = true;
                    break;
                }
            }
        }

        if (need_update) {
            userAlbumPhotoAdapter.setPhotos(otherUser.photos);
            userAlbumPhotoAdapter.notifyDataSetChanged();
            photoPager.setCurrentItem(0);
        }
    }

    @Override
    public String getActionBarTitle() {
        // Returns null when detached, since getString needs an attached context.
        return getActivity() != null ? getString(R.string.str_other_user_profile_title) : null;
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void onBackEvent() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the profile on every resume on a pool thread, so returning to this screen
        // refreshes the data.
        new LPAsyncTask<Void, Void, ChocoResponse>(null) {
            @Override
            protected ChocoResponse doInBackground(Void... params) {
                // Meetings are loaded only if the user reload succeeded; resp is then replaced by
                // the meetings response, and onPostExecute does not read it either way.
                ChocoResponse resp = ChocoApplication.getInstance().getAccountService().initOtherUser(otherUser, false);
                if (resp.ok && OtherUserProfileFragment.this.otherUser != null) {
                    resp = ChocoApplication.getInstance().getAccountService().loadOtherUserMeetings(OtherUserProfileFragment.this.otherUser.uid);
                    // If the answer has no "spotlight" array, the existing meetings are kept and
                    // the user is not saved.
                    JSONArray jsArrayUsers = resp.jsResponse.optJSONArray("spotlight");
                    if(jsArrayUsers != null) {
                        int length = jsArrayUsers.length();
                        // The list is cleared once before the loop, so every valid meeting of
                        // the answer is kept; the user is saved after the loop.
                        OtherUserProfileFragment.this.otherUser.meetings.clear();
                        for (int i = 0; i < length; ++i) {
                            JSONObject meetingData = jsArrayUsers.optJSONObject(i);
                            // Null entries in the array are skipped.
                            if(meetingData != null){
                                Meeting meeting = new Meeting();
                                meeting.initMeeting(meetingData);
                                // Each meeting is linked back to its owner before being added.
                                meeting.parentUser = OtherUserProfileFragment.this.otherUser;
                                OtherUserProfileFragment.this.otherUser.meetings.add(meeting);
                            }
                        }
                        OtherUserProfileFragment.this.otherUser.saveUser();
                    }
                }
                return resp;
            }

            @Override
            protected void onPostExecute(ChocoResponse result) {
                super.onPostExecute(result);
                // Set whatever the result, so a failed reload still marks the profile ready and
                // can show the like button.
                profileIsReady = true;
                OtherUserProfileFragment.this.refreshAndUpdateUi();
            }
        }.executeInThreadPool();
    }

    /**
     * Must be called before the view is created; onCreateView reads otherUser only from here or
     * from the saved id.
     */
    public void setOtherUser(OtherUser otherUser) {
        this.otherUser = otherUser;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved only for a user with a database id; without it, a recreated fragment
        // finds no key and backs out.
        if (otherUser != null && otherUser.getId() != null) {
            outState.putLong("other_user_id", otherUser.getId());
        }
        outState.putInt("mode", mode);
    }
}
