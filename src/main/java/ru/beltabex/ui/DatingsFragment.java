/*
 * Runs a swipe-to-vote dating deck. Users found by a search manager fill a card adapter shown in a
 * fling view. Each card flung left or right, or sent off by the yes and no buttons, removes the
 * top user and sends a like or dislike vote in the background. Only one load task runs at a time,
 * and it adds each batch to the adapter on the main thread. A weak batch or a failed search stops
 * automatic reloads until the search settings change. An empty deck brings up a dialog leading to
 * the settings screen, and coming back from that screen clears the deck, sends the settings and
 * reloads.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.FutureTask;

import ru.beltabex.adapter.DatingFlingViewAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.search.SearchManager;
import ru.beltabex.util.LPAsyncTask;

public class DatingsFragment extends BaseFragment {
    /**
     * Activity cached when the view is created; it inflates and shows the try-again dialog.
     */
    private Activity context;

    public static final String TAG = "DatingsFragment";

    /**
     * Passed to setLike as the vote value: a left fling sends dislike and a right fling sends
     * like.
     */
    public static final int VOTE_DISLIKE    = 0;
    public static final int VOTE_LIKE       = 1;

    /**
     * Item id of the action-bar search entry; selecting it opens the search settings screen.
     */
    public static final int MENU_ID_SEARCH  = 1;

    /**
     * Result codes of the load task; only a batch that adds more than 10 new users yields
     * HAVE_MORE.
     */
    private final int SEARCH_RESULT_NO_MORE_USERS = 0;
    private final int SEARCH_RESULT_HAVE_MORE_USERS = 1;

    private SearchManager searchManager;

    /**
     * Set by each vote and cleared 150 ms later, or by completeVote; while set, the yes and no
     * buttons and the search menu item do nothing.
     */
    private boolean busyNow = false;
    /**
     * True from the moment settings are sent until the server replies; it suppresses the load
     * normally triggered by a nearly empty deck.
     */
    private boolean savingSettingsInProgress = false;

    /**
     * Set when a search fails, returns null or adds 10 or fewer users, and cleared only by a batch
     * adding more; while set, a nearly empty deck does not trigger a load.
     */
    private boolean needToChangeSettings = false;

    private DatingFlingViewAdapter userFlingCardsAdapter;
    private SwipeFlingAdapterView flingContainer;

    /**
     * True when the deck came from saved state; no load runs then, so onResume updates the stub,
     * progress and buttons itself.
     */
    private boolean fromBackground = false;

    /**
     * Most recent load task; loadUsers will not start a second one while it is pending or running,
     * and voteByFling reads its status to pick the empty-deck UI.
     */
    private AsyncTask<Void, Void, Integer> loadPhotosTask;

    public DatingsFragment() {
        isRootFragment = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_datings, null);
        context = getActivity();
        UserHomeActivity.currentInflatedRoot = root;

        // The vote buttons are raised above the cards but hidden until users arrive;
        // switchBackButtonsVisibility shows them.
        root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).bringToFront();
        root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);

        // A new search manager is built for the current account user each time the view is
        // created.
        searchManager = new SearchManager(ChocoApplication.getInstance().getAccountService().getUser());

        flingContainer = (SwipeFlingAdapterView) root.findViewById(R.id.dating_fling_view_container);
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            // Left empty because voteByFling removes the top card itself through removeTop.
            @Override
            public void removeFirstObjectInAdapter() {
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                voteByFling(VOTE_DISLIKE);
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                // Both exit callbacks ignore the passed object and vote on the adapter's current
                // top user.
                voteByFling(VOTE_LIKE);
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // A load started here is also dropped by loadUsers if another is still active.
                if (!savingSettingsInProgress && !needToChangeSettings) {
                    loadUsers();
                }
            }

            @Override
            public void onScroll(float scrolledByXAxe) {
                userFlingCardsAdapter.updateLikes(scrolledByXAxe);
            }
        });
        flingContainer.bringToFront();

        // The deck starts empty and is filled either from saved state or by the first load below.
        userFlingCardsAdapter = new DatingFlingViewAdapter(getActivity(), new ArrayList<OtherUser>(), this);
        flingContainer.setAdapter(userFlingCardsAdapter);

        // Restore path: the saved list goes back into the adapter and no search runs; otherwise a
        // fresh load starts.
        if (savedInstanceState != null && savedInstanceState.containsKey("dating_users_list")) {
            userFlingCardsAdapter.addData((Collection) savedInstanceState.getSerializable("dating_users_list"));
            userFlingCardsAdapter.notifyDataSetChanged();
            fromBackground = true;
        } else {
            loadUsers();
        }

        ChocoApplication.sendGoogleAnalyticsScreenView("Game");

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Buttons are wired again on every resume, resetting their images and listeners against
        // the current root.
        initButtons();
        if (fromBackground) {
            switchBackButtonsVisibility();
        }
    }

    private void loadUsers() {
        // A pending or running task means this call is dropped; with no task or a finished one, a
        // new task starts.
        if (loadPhotosTask != null && (loadPhotosTask.getStatus() == AsyncTask.Status.RUNNING || loadPhotosTask.getStatus() == AsyncTask.Status.PENDING))
            return;
        loadPhotosTask = new LPAsyncTask<Void, Void, Integer>(null) {
            // Written by the search callback and returned by doInBackground with whatever value it
            // holds once searchUsers returns.
            int searchResult = SEARCH_RESULT_NO_MORE_USERS;

            @Override
            protected Integer doInBackground(Void... params) {
                searchManager.searchUsers(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(List otherUserList) {
                        // Value handed back to the search manager: the batch size when the batch
                        // counts as useful, otherwise zero.
                        int count = SEARCH_RESULT_NO_MORE_USERS;
                        if (otherUserList == null) {
                            needToChangeSettings = true;
                        } else {
                            // addData returns how many users of this batch were new to the
                            // deck, and the threshold below applies to that number. The deck
                            // is changed and notified on the main thread, where the fling view
                            // reads it; this thread waits for the count.
                            FutureTask<Integer> adding = new FutureTask<Integer>(() -> {
                                int added = userFlingCardsAdapter.addData(otherUserList);
                                userFlingCardsAdapter.notifyDataSetChanged();
                                return added;
                            });
                            // get blocks this background thread until the main thread has run the
                            // addition; an interrupt or an exception counts as zero new users, so
                            // the deck is marked exhausted.
                            new Handler(Looper.getMainLooper()).post(adding);
                            int usersCount;
                            try {
                                usersCount = adding.get();
                            } catch (Exception e) {
                                usersCount = 0;
                            }
                            Log.e(TAG, "2 mUsers size: " + usersCount);
                            // With 10 or fewer new cards, the deck is treated as exhausted and
                            // settings must change before more automatic loads.
                            if (usersCount <= 10) {
                                // Example: a batch of 20 where 15 are already in the deck adds 5,
                                // so this branch runs. With 12 new, the else branch sets count to
                                // 20, the batch size, not 12.
                                needToChangeSettings = true;
                            } else {
                                searchResult = SEARCH_RESULT_HAVE_MORE_USERS;
                                needToChangeSettings = false;
                                count = otherUserList.size();
                            }
                        }
                        return count;
                    }

                    @Override
                    public void onException(ChocoResponse response) {
                        // A search error also marks the deck exhausted, so only a settings change
                        // or a direct call to loadUsers loads again.
                        needToChangeSettings = true;
                    }
                });
                return searchResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The UI is touched only while the home activity exists, its current fragment is a
                // dating fragment and the root view is set; otherwise the result is dropped.
                if (UserHomeActivity.getInstance() != null && UserHomeActivity.fragment instanceof DatingsFragment) {
                    if (root == null) return;
                    switchBackButtonsVisibility();
                    userFlingCardsAdapter.notifyDataSetChanged();
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Hides the pre-load stub. An empty deck opens the try-again dialog with progress shown and
     * buttons hidden; a non-empty deck hides progress and shows the buttons.
     */
    private void switchBackButtonsVisibility() {
        root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);
        if (userFlingCardsAdapter.getCount() == 0) {
            showTryAgainDialog();
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.GONE);
            root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.VISIBLE);
        }
    }

    private void voteByFling(final int voteNum) {
        // A null top user ends the vote here without changing the deck or the busy flag.
        OtherUser user = userFlingCardsAdapter.getItem(0);
        if (user == null) {
            Log.e(TAG, "vote: user is null");
            return;
        }
        busyNow = true;
        // The uid is taken before the card is removed because the background vote still needs it
        // afterwards.
        final long uid = user.uid;
        userFlingCardsAdapter.removeTop();
        // If the deck is now empty and no load is active, the try-again dialog appears. If a load
        // is running, the stub and progress show while it fills the deck; a pending load changes
        // neither.
        if (userFlingCardsAdapter.getCount() == 0 && (loadPhotosTask == null || loadPhotosTask.getStatus() == AsyncTask.Status.FINISHED)) {
           showTryAgainDialog();
           root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
           root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        } else if (userFlingCardsAdapter.getCount() == 0 && loadPhotosTask != null && (loadPhotosTask.getStatus() == AsyncTask.Status.FINISHED || loadPhotosTask.getStatus() == AsyncTask.Status.RUNNING)) {
           root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
           root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
           root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        }
        userFlingCardsAdapter.notifyDataSetChanged();
        // This Handler is bound to the calling thread's looper and clears the busy flag 150 ms
        // after the vote.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                busyNow = false;
            }
        }, 150);


        // The vote goes out on the default AsyncTask executor. Only the missing-profile-photo
        // error is acted on; any other reply causes no UI change.
        new AsyncTask<String, Void, ChocoResponse>() {
            @Override
            protected ChocoResponse doInBackground(String... params) {
                return ChocoApplication.getInstance().getAccountService().setLike(uid, voteNum);
            }

            @Override
            protected void onPostExecute(ChocoResponse chocoResponse) {
                super.onPostExecute(chocoResponse);
                if (!chocoResponse.ok && chocoResponse.errno == ChocoResponse.ERR_CODE_PROFILE_PHOTO_IS_ABSENT) { // current user has no photo
                    // On that error, a toast explains the problem and the profile screen opens
                    // straight to its photo-upload menu.
                    ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().getString(R.string.err_dating_need_profile_photo), Toast.LENGTH_LONG);
                    MyProfileFragment myProfileFragment = new MyProfileFragment();
                    myProfileFragment.setStartMode(MyProfileFragment.START_MODE_SHOW_UPLOAD_PHOTO_MENU);
                    UserHomeActivity.addFragment(myProfileFragment, UserHomeActivity.MY_PROFILE_TAG, false);
                    return;
                }
            }
        }.execute();
    }
    /**
     * Shows dialog about user count end
     * Shows settings dialog
     */
    private void showTryAgainDialog() {
        // Both callers set the progress container visible again right after this method returns.
        root.findViewById(R.id.image_loader_progress_container).setVisibility(View.GONE);
        final View dlgView = context.getLayoutInflater().inflate(R.layout.dialog_dating_no_more_data, null);
        final TextView noMoreDataText = (TextView) dlgView.findViewById(R.id.no_more_data_text);
        noMoreDataText.setText(ChocoApplication.getInstance().getString(R.string.str_dating_no_data));

        UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setView(dlgView)
                        .setPositiveButton(ChocoApplication.getInstance().getString(R.string.str_dating_change),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // "Change" leads to the settings screen; "Cancel" only
                                        // closes the dialog, leaving the deck empty with progress
                                        // showing.
                                        showSettings();
                                    }
                                })
                        .setNegativeButton(ChocoApplication.getInstance().getString(R.string.str_dating_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        });
    }

    /**
     * Hides the vote circle and restores the button after a delay
     *
     * @param roundVote
     */
    private void completeVote(final View roundVote, final ImageView btnIcon, final ImageButton btnView, final int btnActiveResId) {
        // Without an attached activity nothing is scheduled and busyNow keeps its current value;
        // otherwise the work runs on the UI thread after 450 ms.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            roundVote.setVisibility(View.INVISIBLE);
                            busyNow = false;
                            setButtonActive(btnIcon, btnView, btnActiveResId, false);
                        }
                    }, 450);
                }
            });
    }

    /**
     * ImageView.setAlpha takes 0 to 255 here: 150 dims the icon when active and 255 makes it
     * opaque. The button image is replaced either way, and null views are skipped.
     */
    private void setButtonActive(ImageView view, ImageButton btn, int btnResId, boolean activate) {
        if (view != null) {
            if (activate) {
                view.setAlpha(150);
            } else {
                view.setAlpha(255);
            }
        }
        if (btn != null) {
            btn.setImageResource(btnResId);
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        if (getActivity() == null) return;
        if (newConfig != null) {
        }
    }

    private void showSettings() {
        if (getActivity() != null) {
            SearchSettingsFragment fragment = new SearchSettingsFragment();
            // Clears the search manager's settings-updated flag each time the settings screen is
            // opened from here.
            searchManager.isSearchSettingsUpdated = false;
            UserHomeActivity.addFragment(fragment, UserHomeActivity.SEARCH_SETTINGS_TAG, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getActivity() != null) {
            // The search item is added only while the navigation drawer is closed; the menu is
            // shown either way.
            if (!UserHomeActivity.getInstance().isDrawerIsOpened()) {
                menu.add(0, MENU_ID_SEARCH, 0, getString(R.string.str_action_bar_menu_title_search))
                        .setIcon(R.drawable.action_bar_search_icon)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        int itemId = item.getItemId();
        if (itemId == MENU_ID_SEARCH) {
            // Settings open only when item clicks are allowed and no vote is in progress; clicks
            // are disabled before opening to block repeat taps, and the item counts as handled in
            // every case.
            if (isAllowItemClick()) {
                if (!busyNow) {
                    setAllowItemClick(false);
                    showSettings();
                }
            }
            return true;
        }
        return handle;
    }

    @Override
    public String getActionBarTitle() {
        return getActivity() != null ? getString(R.string.str_dating_title) : null;
    }

    private void initButtons() {
        // Yes button: its red circle image is reset, and a click flings the top card right the way
        // a swipe would, then shows that card's like icon at full opacity.
        ImageButton btnYes = (ImageButton) root.findViewById(R.id.dating_game_yes);
        final ImageView btnYesIcon = (ImageView) root.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_yes_icon);
        setButtonActive(btnYesIcon, btnYes, R.drawable.circle_red_button, false);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!busyNow) {
                    if (userFlingCardsAdapter.getCount() > 0) {
                        flingContainer.getTopCardListener().selectRight();
                        userFlingCardsAdapter.getTopCard().likeIcon.setAlpha(1.f);
                    }
                }
            }
        });
        // No button mirrors the yes button with a blue circle, a left fling and the dislike icon.
        ImageButton btnNo = (ImageButton) root.findViewById(R.id.dating_game_no);
        final ImageView btnNoIcon = (ImageView) root.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_no_icon);
        setButtonActive(btnNoIcon, btnNo, R.drawable.circle_blue_button, false);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!busyNow) {
                    if (userFlingCardsAdapter.getCount() > 0) {
                        flingContainer.getTopCardListener().selectLeft();
                        userFlingCardsAdapter.getTopCard().dislikeIcon.setAlpha(1.f);
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (userFlingCardsAdapter != null) {
            // The whole deck is stored under the key onCreateView reads back, via putSerializable.
            outState.putSerializable("dating_users_list", userFlingCardsAdapter.getItems());
        }
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void onBackEvent() {
        // This runs only when coming back from the search settings screen.
        if (UserHomeActivity.SEARCH_SETTINGS_TAG.equals(previousFragmentTAG)) {
            savingSettingsInProgress = true;
            if (userFlingCardsAdapter != null) {
                // The adapter's list is cleared in place so the old deck disappears while the new
                // settings are sent.
                userFlingCardsAdapter.getItems().clear();
                root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
                root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
                root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
                userFlingCardsAdapter.notifyDataSetChanged();
            }
            new LPAsyncTask<Void, Void, ChocoResponse>(null) {
                @Override
                protected ChocoResponse doInBackground(Void... params) {
                    return ChocoApplication.getInstance().getAccountService().updateSearchSettings();
                }

                @Override
                protected void onPostExecute(ChocoResponse chocoResponse) {
                    super.onPostExecute(chocoResponse);
                    // The flag is cleared on either outcome. A failure shows the server's error
                    // text and leaves the deck empty; success resets the profile-changed flag and
                    // reloads regardless of needToChangeSettings.
                    savingSettingsInProgress = false;

                    if (!chocoResponse.ok) {
                        ChocoApplication.getInstance().showToast(chocoResponse.strErr.toString(), Toast.LENGTH_LONG);
                        return;
                    } else {
                        ChocoApplication.getInstance().setProfileIsChanged(false);
                        loadUsers();
                    }
                }
            }.executeInThreadPool();
        }

    }
}
