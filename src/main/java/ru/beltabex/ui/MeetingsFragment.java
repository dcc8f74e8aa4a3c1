/*
 * Shows the user's meetings screen as two tabs: index 0 lists meetings near the user with a map
 * stripe above the list, and index 1 lists the user's own meetings. Each tab's ListView gets a
 * MeetingListEndlessAdapter that pages through a MeetingsManager. Loaded lists and page offsets
 * are kept in ChocoApplication's static maps keyed by manager type, so a recreated fragment starts
 * from the cached items. Pull-to-refresh, tab switches and returns from the settings or
 * create-meeting screens all go through resetData, which restarts loading from offset 0.
 * appendCachedData then fills the adapter, pushes markers to the map fragment, stops the spinner
 * and expands or collapses the map. The tab slots in swipeViewsArray and both adapter fields are
 * assigned in onCreateView, and most other methods dereference them, so they assume the view was
 * created first.
 */
package ru.beltabex.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.adapter.MeetingsAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.search.MeetingsManager;
import ru.beltabex.util.LPAsyncTask;

/**
 * Root screen of its section (isRootFragment); child screens are pushed through
 * UserHomeActivity.addFragment and hand control back through onBackEvent.
 */
public class MeetingsFragment extends BaseFragment {

    private static final String TAG = MeetingsFragment.class.getSimpleName();

    public static final int MENU_ID_SEARCH = Menu.FIRST;

    public static final int START_MODE_NORMAL = 0;          /** режим работы фрагмента(обычный)*/
    public static final int START_MODE_CREATE_MEETING = 1;  /** режим работы фрагмента(показ формы создания встречи)*/

    /**
     * Tab indices match slots in swipeViewsArray: 0 is the near-me list, 1 is my meetings.
     */
    private TabHost tabs;
    private View meetingsAbsentScreen;
    private View meetingsTab;
    private View mapViewContainer;

    /**
     * Both endless adapters are null until onCreateView runs addTabSpec.
     */
    public MeetingListEndlessAdapter searchNearMeAdapter;
    public MeetingListEndlessAdapter myMeetingsAdapter;

    private MeetingsMapFragment mapFragment;

    private Context mContext;

    /** array where store SwipeRefreshLayouts*/
    SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[2];

    /** link to the passed MapView */
    private MapView mapView;
    /**
     * Size of the MapView recorded by hideMap and written back by unHideMap.
     */
    private int mapWidth = 0;
    private int mapHeight = 0;

    private View.OnClickListener premiumListener;
    /**
     * Pixel height of the map stripe, used as the clamp for scroll shifting, the expand target and
     * the basis of the pull-spinner offsets.
     */
    private int MAP_HEIGHT_THRESHOLD;
    /** this value modifies on each frame of map expand/collapse animation */
    public int currentMapHeight;

    /**
     * Read only in onCreateView, so setMode has to be called before the view is created for
     * create-meeting mode to take effect.
     */
    private int mode = START_MODE_NORMAL;
    /**
     * One-shot flag: set by the reset button or setResetSettingsMode, then consumed and cleared by
     * the next onBackEvent.
     */
    private boolean resetSettingsMode = false;

    public MeetingsFragment() {
        super();
        isRootFragment = true;
        // Read through the application singleton because the constructor runs before the fragment
        // has a context.
        MAP_HEIGHT_THRESHOLD = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.meeting_list_map_height);
    }

    /**
     * Only tab 0 computes overlay data; tab 1 always hides the overlay. On tab 0 the overlay is
     * left untouched until the first load has finished (is1stCall false), so an empty list is not
     * reported before any data has arrived.
     */
    private void setUpSympathyBlock() {
        List<Meeting> tabListData = null;
        boolean showMeetingsAbsentScreen = true;
        switch (tabs.getCurrentTab()) {
            case 0:
                tabListData = searchNearMeAdapter.getMeetingsAdapter().getItems();
                showMeetingsAbsentScreen = !searchNearMeAdapter.is1stCall.get();
                break;
        }

        // hard-coded decision so far. TODO: add more dynamic way
        if (tabs.getCurrentTab() == 1) {
            meetingsAbsentScreen.setVisibility(View.GONE);
        } else if (showMeetingsAbsentScreen) {
            showSympathyBlock(tabListData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The BaseFragment call runs first; root, a base-class field, is assigned just below.
        super.onCreateView(inflater, container, savedInstanceState);

        // google analytics
        ChocoApplication.sendGoogleAnalyticsScreenView("Meetings list");

        root = inflater.inflate(R.layout.fragment_meetings, null);

        mContext = getActivity();
        // Publishes this root through a static on the activity, and the next line zeroes the
        // activity's static newsymp counter.
        UserHomeActivity.currentInflatedRoot = root;

        UserHomeActivity.newsymp = 0;

        tabs = (TabHost) root.findViewById(android.R.id.tabhost);
        // A TabHost taken from a layout must have setup() called before addTab, which addTabSpec
        // does below.
        tabs.setup();

        // The map fragment gets a reference to this fragment and is added as a child into
        // meetings_map_container. The container stays GONE until expandMapView, which acts only on
        // a GONE container.
        mapFragment = new MeetingsMapFragment(this);
        mapFragment.setUser(ChocoApplication.getInstance().getAccountService().getUser());
        mapFragment.setMapMode(MeetingsMapFragment.MAP_MODE_STRIPE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.meetings_map_container, mapFragment).commit();
        mapViewContainer = root.findViewById(R.id.meetings_map_container);
        mapViewContainer.setVisibility(View.GONE);

        // Call order matters: indices 0 and 1 become both the TabHost tab order and the
        // swipeViewsArray slots that getCurrentTab values index into.
        searchNearMeAdapter = addTabSpec(0, "search_near", R.id.meetings_list_search_near_me, R.id.search_near_me_container, R.string.str_meetins_want_meet, MeetingsManager.TYPE_NEAR_ME);

        myMeetingsAdapter = addTabSpec(1, "my_meetings", R.id.meetings_list_my_meetings, R.id.my_meetings_container, R.string.str_meetins_my_meetings, MeetingsManager.TYPE_MY_MEETINGS);

        /** shifting the map along with the list scroll */
        final ObservableListView meetingsList = (ObservableListView) root.findViewById(R.id.meetings_list_search_near_me);
        // Shifts the map stripe up as the near-me list scrolls, by giving the container a negative
        // top margin.
        meetingsList.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                // The margin moves at half the scroll speed and is clamped to
                // 0..MAP_HEIGHT_THRESHOLD. With a 200 px threshold, scrollY 300 gives a 150 px
                // shift and scrollY 600 gives 300, clamped to 200, so the stripe is fully pushed
                // up.
                final int MAGIC_LIST_SCROLL_DIFF = 2;

                int curHeight = scrollY / MAGIC_LIST_SCROLL_DIFF;
                if (curHeight < 0) {
                    curHeight = 0;
                }

                if (curHeight > MAP_HEIGHT_THRESHOLD) {
                    curHeight = MAP_HEIGHT_THRESHOLD;
                }
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mapViewContainer.getLayoutParams();
                layoutParams.setMargins(0, -curHeight, 0, 0);
                mapViewContainer.requestLayout();
            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {

            }
        });

        // Restores the tab saved under the same key in onSaveInstanceState. setCurrentTab runs
        // before the change listener is attached, so it triggers no reload.
        if (savedInstanceState == null
                || !savedInstanceState.containsKey("selected_tab_index")) {
            tabs.setCurrentTab(0);
        } else {
            tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index",
                    0));
        }

        ChocoApplication.getInstance().setUpTabsStyle(tabs);

        // GOODTODO: find a way how to do it with styles
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        // Pads every tab indicator and shrinks its title. The null check covers indicators that
        // have no android.R.id.title view.
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            tabs.getTabWidget().getChildAt(i)
                    .setPadding(padding, 0, padding, 0);
            TextView tv = (TextView) tabs.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);
            if (tv != null)
                tv.setTextSize(12f);
        }

        // On each switch the steps run in order: restyle the tabs, swap the visible list, update
        // the empty overlay, then rebuild the menu, since the search item exists only on tab 0.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                ChocoApplication.getInstance().setUpTabsStyle(tabs);
                setSwipeViewVisibility();
                setUpSympathyBlock();
                getActivity().supportInvalidateOptionsMenu();

                if ("search_near".equals(tabId)) {
                    // The delayed spinner is shown only when none is running, the adapter still
                    // has keepOnAppending set, and the list is empty.
                    if (!swipeViewsArray[0].isRefreshing() && searchNearMeAdapter.keepOnAppending.get() && searchNearMeAdapter.getMeetingsAdapter().getCount() == 0) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                swipeViewsArray[0].setRefreshing(true);
                            }
                        }, 100);
                    }

                    // After the first load has completed, an empty wrapper count on return to this
                    // tab forces a reload from page one.
                    if (!searchNearMeAdapter.is1stCall.get() && searchNearMeAdapter.getCount() == 0) {
                        resetData(searchNearMeAdapter);
                    }
                } else if ("my_meetings".equals(tabId)) {
                    // For my meetings a count of 1 is treated as empty, matching the "> 1" test
                    // addTabSpec uses for this type.
                    if (!swipeViewsArray[1].isRefreshing() && myMeetingsAdapter.keepOnAppending.get() && myMeetingsAdapter.getMeetingsAdapter().getCount() == 1) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                swipeViewsArray[1].setRefreshing(true);
                            }
                        }, 100);
                    }
                }
            }
        });

        // Must follow both addTabSpec calls, because it dereferences both swipeViewsArray slots.
        setSwipeViewVisibility();

        meetingsAbsentScreen = root
                .findViewById(R.id.overlay_meetings_is_absent);
        meetingsTab = root.findViewById(android.R.id.tabhost);

        // An empty cache for near-me triggers an immediate first-page load.
        if (searchNearMeAdapter.getMeetingsAdapter().getCount() == 0) {
            resetData(searchNearMeAdapter);
        }

        // Create-meeting mode opens on my meetings and pushes the creation form on top. Item
        // clicks are disabled while that form is on top.
        if (mode == START_MODE_CREATE_MEETING) {
            tabs.setCurrentTab(1);

            CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
            UserHomeActivity.addFragment(createMeetingFragment, UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG, false);
            setAllowItemClick(false);
        }

        // The settings screen is pushed under MEETINGS_SEARCH_SETTINGS_TAG. When it closes,
        // onBackEvent sees that tag as previousFragmentTAG and pushes the settings to the server,
        // then reloads.
        root.findViewById(R.id.go_settigngs_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    MeetingsSearchSettingsFragment sf = new MeetingsSearchSettingsFragment();
                    UserHomeActivity.addFragment(sf, UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        root.findViewById(R.id.reset_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    //TODO: ask server for default user search params
                    User user = ChocoApplication.getInstance().getAccountService().getUser();

                    // Overwrites the local user's search fields with fixed defaults. The gender
                    // searched for is the opposite of the user's: "M" gives "F", and any other
                    // value gives "M".
                    user.meetingsSearchForAgeFrom = 18;
                    user.meetingsSearchForAgeTo = 45;
                    user.meetingsSearchWants = 0;
                    user.searchForHeightFrom = 139;
                    user.searchForHeightTo = 219;
                    user.searchForGender = "M".equals(user.gender) ? "F" : "M";
                    user.searchForHasCar = 1;
                    user.searchForHasPlace = 1;
                    //TODO: запрос на сервер с обновлением настроек по умолчанию

                    resetSettingsMode = true;
                    // resetSettingsMode must be set before this call; onBackEvent consumes it to
                    // send the new settings through updateSearchSettings and reload near-me.
                    onBackEvent();

                    setAllowItemClick(false);
                }

            }
        });

        return root;
    }

    /**
     * Setting offset to 0 makes the next cacheInBackground mark is1stPage, so appendCachedData
     * replaces the list instead of appending to it. fromPull hides the pending row in
     * getPendingView, so the swipe spinner is the only progress shown.
     */
    public void resetData(MeetingListEndlessAdapter meetingListEndlessAdapter) {
        Log.e(TAG, "about to update (reset) data");

        meetingListEndlessAdapter.getManager().offset = 0;
        meetingListEndlessAdapter.manualUpdate.set(true);
        meetingListEndlessAdapter.fromPull.set(true);

        meetingListEndlessAdapter.prepareAppendTask();
        meetingListEndlessAdapter.restartAppending();
    }

    /**
     * Builds one tab and its data pipeline: manager, cached list, wrapped adapter, swipe listener
     * and click handler. It returns the endless adapter, which is kept in a field and used by the
     * rest of the fragment.
     */
    private MeetingListEndlessAdapter addTabSpec(int tabIndex, String tag, int listID, int swipeRefreshWrapperID, int idIndicator, int type) {
        TabHost.TabSpec spec = tabs.newTabSpec(tag);
        spec.setContent(listID);
        spec.setIndicator(getActivity().getString(idIndicator));

        tabs.addTab(spec);

        MeetingsManager manager = new MeetingsManager(type);

        // The per-type list in ChocoApplication.meetingsDataMap is passed to the new
        // MeetingsAdapter, and meeteingPageDataMap holds that type's page offset.
        ArrayList<Meeting> array = ChocoApplication.meetingsDataMap.get(type);
        if (array == null) {
            array = new ArrayList<Meeting>();
            ChocoApplication.meetingsDataMap.put(type, array);
            ChocoApplication.meeteingPageDataMap.put(type, 0);
        } else {
            // restore saved values to manager
            Integer curOffset = ChocoApplication.meeteingPageDataMap.get(type);
            if (curOffset != null) {
                // Resumes from the offset that cacheInBackground saved the last time this type
                // loaded.
                manager.offset = curOffset;
            } else {
                Log.e(TAG, "Sympathy fragment: no saved page number for type " + type);
            }
        }

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) root.findViewById(swipeRefreshWrapperID);

        if (type == MeetingsManager.TYPE_NEAR_ME) {

            // Places the pull spinner below the map stripe. With a 200 px threshold and a 40 px
            // circle it travels from 160 to 360.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    swipeLayout.setProgressViewOffset(false, MAP_HEIGHT_THRESHOLD - swipeLayout.getProgressCircleDiameter(), MAP_HEIGHT_THRESHOLD * 2 - swipeLayout.getProgressCircleDiameter());
                }
            }, 200);
        }

        MeetingsAdapter adapter = new MeetingsAdapter(getActivity(), type, array, this);

        final ListView listView = (ListView) root.findViewById(listID);
        MeetingListEndlessAdapter endlessAdapter = new MeetingListEndlessAdapter(getActivity(), adapter, manager, listView);

        // The list gets the endless wrapper only when a swipe layout exists; otherwise the bare
        // MeetingsAdapter is set and no paging happens.
        if (swipeLayout != null) {
            listView.setAdapter(endlessAdapter);
        } else {
            listView.setAdapter(adapter);
        }

        // When cached items exist, they are shown at once and a first-page refresh starts behind
        // them. For near-me, the spinner and the map expand are also scheduled.
        if (type == MeetingsManager.TYPE_NEAR_ME && endlessAdapter.getAdapter().getCount() > 0
                ||
                type == MeetingsManager.TYPE_MY_MEETINGS && endlessAdapter.getAdapter().getCount() > 1) {
            // synchronous loading (to make progress bar show)

            if (type == MeetingsManager.TYPE_NEAR_ME) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        swipeLayout.setRefreshing(true);

                        expandMapView(300);
                    }
                }, 100);
            }

            // Same flag setup as resetData, plus clearing is1stCall so that pull-to-refresh on
            // this tab reloads instead of only stopping the spinner.
            endlessAdapter.manualUpdate.set(true);
            endlessAdapter.fromPull.set(true);
            endlessAdapter.is1stCall.set(false);
            endlessAdapter.getManager().offset = 0;

            endlessAdapter.restartAppending();
            // A position past the end makes the endless wrapper build its pending row, which
            // starts the reload.
            endlessAdapter.getView(endlessAdapter.getCount() + 1, null, null); // show spinner icon below last item
        }

        // if data is empty and this is searchNearby tab - show the refresh indicator
        if (type == MeetingsManager.TYPE_NEAR_ME && endlessAdapter.getAdapter().getCount() == 0) {
            // Deferred onto the handler queue, so the spinner is turned on after onCreateView has
            // returned.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 100);
        }

        if (swipeLayout != null) {
            // Until the first load finishes (is1stCall true), a pull only stops the spinner; after
            // that, a pull reloads from page one.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.e(TAG, "about to pull to refresh");

                    // The list's adapter is the endless wrapper here, because this listener is
                    // attached only in the swipe-layout branch where that wrapper was set.
                    MeetingListEndlessAdapter meetingListEndlessAdapter = (MeetingListEndlessAdapter) listView.getAdapter();

                    if (meetingListEndlessAdapter.is1stCall.get()) {
                        if (swipeLayout.isRefreshing()) {
                            swipeLayout.setRefreshing(false);
                        }
                    } else {
                        resetData(meetingListEndlessAdapter);
                    }
                }
            });

            // Stores the layout in the slot matching the tab index, for setSwipeViewVisibility and
            // onBackEvent.
            swipeViewsArray[tabIndex] = swipeLayout;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                Adapter wrapper = parent.getAdapter();

                                                if (isAllowItemClick() && wrapper.getItem(position) != null) {
                                                }

                                            }
                                        }
        );

        return endlessAdapter;
    }

    /**
     * For tab 0 the swipe layout's parent is toggled, so anything sharing that parent shows and
     * hides with it. For tab 1 the swipe layout itself is toggled.
     */
    private void setSwipeViewVisibility() {
        for (int i = 0; i < swipeViewsArray.length; i++) {
            if (i == 0) {
                ((View) swipeViewsArray[i].getParent()).setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
            } else {
                swipeViewsArray[i].setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * function show sympathy block on center of screen and it overlay tabs
     *
     * @param data
     */
    private void showSympathyBlock(List<Meeting> data) {
        // The overlay appears only for an empty list. Its top margin is set to the tab bar height
        // so it sits below the tabs.
        boolean hasMeetings = data.size() > 0;
        meetingsAbsentScreen.setVisibility(hasMeetings ? View.GONE : View.VISIBLE);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) meetingsAbsentScreen.getLayoutParams();
        layoutParams.topMargin = tabs.getTabWidget().getHeight();
    }

    /**
     * After the delay, acts only on a GONE container, so repeated calls while the map is shown do
     * nothing. It animates the height from 0 to MAP_HEIGHT_THRESHOLD over 300 ms.
     */
    public void expandMapView(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mapViewContainer.getVisibility() == View.GONE) {
                    mapViewContainer.setVisibility(View.VISIBLE);

                    expand(mapViewContainer, 300, MAP_HEIGHT_THRESHOLD);
                }
            }
        }, delay);
    }

    /**
     * After the delay, acts only on a VISIBLE container; collapse hides it once its duration has
     * passed.
     */
    public void collapseMapView(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mapViewContainer.getVisibility() == View.VISIBLE) {
                    mapViewContainer.setVisibility(View.VISIBLE);

                    collapse(mapViewContainer, 300, 0);
                }
            }
        }, delay);
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void cleanUp() {
        //TODO:  remove listeners
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the tab under the key that onCreateView reads back.
        super.onSaveInstanceState(outState);

        if (tabs != null) {
            outState.putInt("selected_tab_index", tabs.getCurrentTab());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item is added only when the activity is attached, the drawer is closed, and
        // tab 0 is current (or the tabs do not exist yet).
        if (getActivity() != null && !UserHomeActivity.getInstance().isDrawerIsOpened() && (tabs == null || tabs.getCurrentTab() == 0)) {
            menu.add(Menu.NONE, MENU_ID_SEARCH, Menu.NONE, getString(R.string.str_action_bar_menu_title_search)).setIcon(R.drawable.action_bar_search_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public void onBackEvent() {
        // Three independent checks: after the settings screen or a reset, push the settings and
        // reload near-me; after create-meeting, reload my meetings; and restore the map if hideMap
        // shrank it.
        if (UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG.equals(previousFragmentTAG) || resetSettingsMode) {
            resetSettingsMode = false;

            // onPreExecute runs before the request and empties the near-me list and the map
            // markers, so stale results are not shown while the new settings are sent.
            new LPAsyncTask<String, Void, ChocoResponse>(null) {

                @Override
                protected void onPreExecute() {

                    swipeViewsArray[0].setRefreshing(true);
                    searchNearMeAdapter.keepOnAppending.set(false);
                    ((MeetingsAdapter) searchNearMeAdapter.getAdapter()).getItems().clear();

                    // Marker changes are serialized on MeetingsMapFragment.listLock, the same lock
                    // appendCachedData's delayed runnable holds while it adds markers.
                    synchronized (MeetingsMapFragment.listLock) {
                        mapFragment.clearMarkers();
                    }
                    searchNearMeAdapter.notifyDataSetChanged();
                    mapFragment.focusOnUser();
                }

                @Override
                protected ChocoResponse doInBackground(String... params) {
                    // The local user is updated and saved only when the response is ok and carries
                    // a "user" object. A failure while saving is printed and swallowed, so the
                    // response still reaches onPostExecute.
                    ChocoResponse response = ChocoApplication.getInstance().getAccountService().updateSearchSettings();

                    if (response.ok && response.jsResponse.has("user")) {
                        ChocoApplication.getInstance().setProfileIsChanged(false);

                        try {
                            User user = ChocoApplication.getInstance().getAccountService().getUser();
                            user.updateUserData(response.jsResponse);
                            // завершаем сохранение в бд
                            user.saveUser();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return response;
                }


                @Override
                protected void onPostExecute(ChocoResponse result) {
                    super.onPostExecute(result);
                    // The error is shown as a toast, but the reload still runs either way.
                    if (!result.ok) {
                        ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                    }

                    if (searchNearMeAdapter != null) {
                        resetData(searchNearMeAdapter);
                        // A position past the end builds the wrapper's pending row, which starts
                        // the reload, as in addTabSpec.
                        searchNearMeAdapter.getView(searchNearMeAdapter.getCount() + 1, null, null);
                    }
                }
            }.executeInThreadPool();
        }

        // новая встреча добавлена -> обновляем список встреч
        if (UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG.equals(previousFragmentTAG)) {
            refreshMyMeetingsList();
        }

        // unHideMap changes nothing unless hideMap has already stored a MapView.
        if (mapFragment != null && mapFragment.getMapView() != null) {
            unHideMap();
        }
    }

    /**
     * Same pattern as the settings reload: clear my meetings, re-fetch the user with
     * initUser(false) in the background, then restart paging from page one.
     */
    public void refreshMyMeetingsList() {

        new LPAsyncTask<String, Void, ChocoResponse>(null) {

            @Override
            protected void onPreExecute() {

                swipeViewsArray[1].setRefreshing(true);
                myMeetingsAdapter.keepOnAppending.set(false);
                ((MeetingsAdapter) myMeetingsAdapter.getAdapter()).getItems().clear();
                myMeetingsAdapter.notifyDataSetChanged();
            }

            @Override
            protected ChocoResponse doInBackground(String... params) {
                return ChocoApplication.getInstance().getAccountService().initUser(false);
            }


            @Override
            protected void onPostExecute(ChocoResponse result) {
                super.onPostExecute(result);
                if (!result.ok) {
                    ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                }

                if (myMeetingsAdapter != null) {
                    resetData(myMeetingsAdapter);
                    myMeetingsAdapter.getView(myMeetingsAdapter.getCount() + 1, null, null);
                }
            }
        }.executeInThreadPool();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item counts as handled even when clicks are currently blocked.
        boolean handled = true;

        switch (item.getItemId()) {
            case MENU_ID_SEARCH: {
                if (isAllowItemClick()) {
                    // Clicks are blocked before the fragment is pushed, so a second tap cannot
                    // open another settings screen.
                    setAllowItemClick(false);

                    MeetingsSearchSettingsFragment sf = new MeetingsSearchSettingsFragment();
                    UserHomeActivity.addFragment(sf, UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG, false);
                }
            }
            break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity, so the title is null when the fragment is
        // detached.
        return getActivity() != null ? getString(R.string.str_meetins_title) : null;
    }

    /**
     * Inner endless wrapper, one per tab. It uses list_loading as its pending row and reaches into
     * the fragment for the map, the map expand and collapse, and the overlay. The fromPull,
     * is1stCall, keepOnAppending and manualUpdate flags are inherited from LPEndlessAdapter.
     */
    public class MeetingListEndlessAdapter extends LPEndlessAdapter {
        private MeetingsManager manager;
        private ListView view;

        /**
         * Buffer between the background load and the append. The load callback replaces it, and
         * appendCachedData clears it.
         */
        private List<Meeting> data = new ArrayList<Meeting>();
        /**
         * Recorded in cacheInBackground and read in appendCachedData to choose between replacing
         * and appending.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public MeetingListEndlessAdapter(Context context, ListAdapter wrapped,
                                    MeetingsManager manager, ListView view) {
            super(context, wrapped, R.layout.list_loading);

            this.manager = manager;
            this.view = view;
        }

        public MeetingsManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        public MeetingsAdapter getMeetingsAdapter() {
            return (MeetingsAdapter) getWrappedAdapter();
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View view = super.getPendingView(parent);

            if (view != null) {
                // The loading row is visible only for scroll-driven page loads (no pull, not from
                // the top, first call done). Otherwise it is GONE and the swipe spinner indicates
                // progress.
                if (!fromPull.get() && !getFromTop() && !is1stCall.get()) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            return (view);
        }

        @Override
        public void prepareAppendTask() {
            setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            // An offset of 0, as set by resetData, marks this fetch as the first page.
            is1stPage.set(manager.offset == 0);

            // The callback stores a non-null result in data and returns its size. A null result
            // leaves the previous buffer in place, and errors are only logged.
            manager.loadMeetings(new IManagerUsersCallback() {

                @Override
                public int onFinish(List meetingsList) {
                    if (meetingsList != null) {
                        data = meetingsList;
                    }
                    Log.e(TAG, "loadMeetings: " + (meetingsList != null ? meetingsList.size() : 0) + " persons");

                    return data.size();
                }

                @Override
                public void onException(ChocoResponse lpResponse) {
                    Log.e(TAG, "loadMeetings error: " + lpResponse.strErr);
                }

            });

            // save current page number
            ChocoApplication.meeteingPageDataMap.put(manager.type, manager.offset);

            // The offset is saved after loadMeetings returns, so a recreated fragment resumes
            // here, and manager.isNext() is returned to the wrapper.
            return manager.isNext();
        }

        @Override
        protected void appendCachedData() {
            // Clearing is1stCall after the first append enables pull-to-refresh reloads, reloads
            // on tab switch, and the empty overlay.
            if (is1stCall.get()) {
                is1stCall.set(false);
            }

            // A first-page result replaces the list instead of adding to it.
            if (is1stPage.get()) {
                ((MeetingsAdapter) getWrappedAdapter()).getItems().clear();
            }

            if (manager.type == MeetingsManager.TYPE_NEAR_ME) {
                if (data.size() > 0) {

                    // The markers are added 1000 ms later from a copy, because data.clear() below
                    // empties the shared buffer before this runnable runs.
                    new Handler().postDelayed(new Runnable() {
                        final ArrayList<Meeting> dataClone = new ArrayList<>(data);

                        public void run() {
                            synchronized (MeetingsMapFragment.listLock) {
                                if (is1stPage.get()) {
                                    mapFragment.clearMarkers();
                                }

                                for (Meeting item : dataClone) {
                                    mapFragment.addNewMarker(item.parentUser);
                                }
                            }

                            mapFragment.focusOnUser();
                        }

                    }, 1000);
                } else if (is1stPage.get()) {
                    synchronized (MeetingsMapFragment.listLock) {
                        mapFragment.clearMarkers();
                    }
                }
            }

            // New rows reach the wrapped adapter through IAddData, and the buffer is then emptied
            // for the next page.
            if (data.size() > 0) {
                ((IAddData) getWrappedAdapter()).addData(data);
                data.clear();
            }

            // снимаем индикатор обновления страницы
            if (this.fromPull.get()) {
                this.fromPull.set(false);
            }
            // Relies on the list being a direct child of its SwipeRefreshLayout.
            if (((SwipeRefreshLayout) view.getParent()).isRefreshing()) {
                ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
            }

            // After the delay, the map is shown when near-me has items and collapsed when it is
            // empty.
            if (manager.type == MeetingsManager.TYPE_NEAR_ME) {
                if (this.getMeetingsAdapter().getCount() > 0) {
                    expandMapView(500);
                } else {
                    collapseMapView(500);
                }
            }

            // отрисовываем статус вкладки
            if (getActivity() != null) {
                setUpSympathyBlock();
            }

        }
    }

    /**
     * Forces the height to 0, then animates it to targetHeight. Each frame stores the height in
     * currentMapHeight and notifies the near-me adapter.
     */
    public void expand(final View v, int duration, int targetHeight) {

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentMapHeight = (Integer) animation.getAnimatedValue();
                v.getLayoutParams().height = currentMapHeight;
                v.requestLayout();
                searchNearMeAdapter.notifyDataSetChanged();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Runs the height animation, then sets the view to GONE after the same duration, so
     * expandMapView will act on it again.
     */
    public void collapse(final View v, int duration, int targetHeight) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, targetHeight);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentMapHeight = (Integer) animation.getAnimatedValue();
                v.getLayoutParams().height = currentMapHeight;
                v.requestLayout();

                searchNearMeAdapter.notifyDataSetChanged();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
            }
        }, duration);
    }

    /**
     * Shrinks the map view to 1×1 and remembers its size. 1 rather than 0 keeps the non-zero check
     * in unHideMap passing.
     */
    public void hideMap(MapView mapView) {
        if (mapView != null && mapView.getLayoutParams().width != 0 && mapView.getLayoutParams().height != 0) {
            this.mapView = mapView;
            mapWidth = mapView.getLayoutParams().width;
            mapHeight = mapView.getLayoutParams().height;

            mapView.getLayoutParams().height = 1;
            mapView.getLayoutParams().width = 1;
            mapView.invalidate();
            mapView.requestLayout();
        }
    }

    /**
     * Puts back the size recorded by hideMap; does nothing until a map view has been stored.
     */
    public void unHideMap() {
        if (mapView != null && mapView.getLayoutParams().width != 0 && mapView.getLayoutParams().height != 0) {
            mapView.getLayoutParams().height = mapHeight;
            mapView.getLayoutParams().width = mapWidth;
            mapView.invalidate();
            mapView.requestLayout();
        }
    }

    /**
     * Must be called before onCreateView, which reads mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Makes the next onBackEvent send the search settings and reload the near-me list.
     */
    public void setResetSettingsMode(boolean resetSettingsMode) {
        this.resetSettingsMode = resetSettingsMode;
    }
}
