/*
 * Shows the user's sympathy lists in two tabs ("liked" of type 0 and "mutual" of type 1). In each
 * tab, a ListView sits inside a SwipeRefreshLayout and is fed by an endless adapter that pages
 * users through a SympathyManager of that type. Loaded users and the last page offset are kept in
 * static maps on ChocoApplication, keyed by type, so a rebuilt view starts from the cached list
 * and then refreshes it from offset 0. Pull-to-refresh, tab switches and the first view of the
 * default tab all call resetData to restart paging. Each finished page stops the spinner and
 * updates the overlay shown when the current tab has no users.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.adapter.SympathyAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.SympathyManager;

public class SympathyFragment extends BaseFragment {
    private static final String TAG = "SympathyFragment";
    private TabHost mTabs;
    /**
     * Indexed by tab position, 0 for liked and 1 for mutual. addTabSpec fills it, and the tab
     * listener and setSwipeViewVisibility read it, so both addTabSpec calls must run before those.
     */
    SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[2];
    public SympathyListEndlessAdapter iLikedAdapter;
    public SympathyListEndlessAdapter mutualAdapter;
    private View mSympathyAbsentScreen;
    private View mSympathyTab;
    private Context mContext;

    public SympathyFragment() {
        super();
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ChocoApplication.sendGoogleAnalyticsScreenView("Sympathy list");

        root = inflater.inflate(R.layout.fragment_sympathy, null);
        mContext = getActivity();
        UserHomeActivity.currentInflatedRoot = root;

        // Clears the activity's static newsymp counter each time this list is opened.
        UserHomeActivity.newsymp = 0;
        mTabs = (TabHost) root.findViewById(android.R.id.tabhost);
        mTabs.setup();
        iLikedAdapter = addTabSpec(0, "liked", R.id.sympathy_list_liked, R.id.liked_container,
                                   R.string.str_sympathy_i_liked, 0);
        mutualAdapter = addTabSpec(1, "mutual", R.id.sympathy_list_mutual, R.id.mutual_container,
                                   R.string.str_sympathy_mutual, 1);
        // Restores the tab saved by onSaveInstanceState under the same key. This runs before the
        // change listener is attached, so the listener's per-tab logic does not run for this
        // initial selection.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            mTabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
        } else {
            mTabs.setCurrentTab(0);
        }
        ChocoApplication.getInstance().setUpTabsStyle(mTabs);
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        // Narrows each tab indicator; setTextSize(12) is in sp. Children without a title TextView
        // keep only the padding.
        for (int i = 0; i < mTabs.getTabWidget().getChildCount(); i++) {

            mTabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);
            TextView tv = (TextView) mTabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (tv == null) continue;
            tv.setTextSize(12);
        }
        mTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                ChocoApplication.getInstance().setUpTabsStyle(mTabs);
                setSwipeViewVisibility();
                setUpSympathyBlock();
                if ("liked".equals(tabId)) {
                    Log.v("TEST", "iLikedAdapter.keepOnAppending.get():" + iLikedAdapter.keepOnAppending.get() + " swipeViewsArray[0].isRefreshing():" + swipeViewsArray[0].isRefreshing());
                    // Schedules the spinner 100 ms later only for an empty tab that is still
                    // appending and not already refreshing, so an already spinning or exhausted
                    // tab is left alone.
                    if (!swipeViewsArray[0].isRefreshing() && iLikedAdapter.keepOnAppending.get() && iLikedAdapter.getSympathyAdapter().getCount() == 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeViewsArray[0].setRefreshing(true);
                            }
                        }, 100);
                    }
                    // Once the first load has finished, an empty endless adapter triggers a fresh
                    // load from offset 0.
                    if (!iLikedAdapter.is1stCall.get() && iLikedAdapter.getCount() == 0) {
                        resetData(iLikedAdapter);
                    }
                } else if ("mutual".equals(tabId)) {
                    Log.v("TEST", "mutualAdapter.keepOnAppending.get():" + mutualAdapter.keepOnAppending.get() + " swipeViewsArray[1].isRefreshing():" + swipeViewsArray[1].isRefreshing());
                    if (!swipeViewsArray[1].isRefreshing() && mutualAdapter.keepOnAppending.get() && mutualAdapter.getSympathyAdapter().getCount() == 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeViewsArray[1].setRefreshing(true);
                            }
                        }, 100);
                    }
                    if (!mutualAdapter.is1stCall.get() && mutualAdapter.getCount() == 0) {
                        resetData(mutualAdapter);
                    }
                }
            }
        });

        setSwipeViewVisibility();
        mSympathyAbsentScreen = root.findViewById(R.id.overlay_sympathy_is_absent);
        mSympathyTab = root.findViewById(android.R.id.tabhost);
        root.findViewById(R.id.play_game_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the click flag after adding the fragment, so a quick second tap does not
                // add another one.
                if (isAllowItemClick()) {
                    DatingsFragment datingFragment = new DatingsFragment();
                    UserHomeActivity.addFragment(datingFragment, UserHomeActivity.DATINGS_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });
        root.findViewById(R.id.create_meeting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    MeetingsFragment meetingFragment = new MeetingsFragment();
                    meetingFragment.setMode(MeetingsFragment.START_MODE_CREATE_MEETING);
                    UserHomeActivity.addFragment(meetingFragment, UserHomeActivity.MEETINGS_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });
        // Only the liked tab is started here; the mutual tab starts from addTabSpec when it has
        // cached users, or from the tab listener.
        if (iLikedAdapter.getSympathyAdapter().getCount() == 0) {
            //первая инициализация дефолтной вкладки
            resetData(iLikedAdapter);
        }
        return root;
    }
    /**
     * Updates the overlay only after the current tab's first load has finished (is1stCall false),
     * so the empty screen does not appear before any data has arrived.
     */
    private void setUpSympathyBlock(){
        List<? extends AbstractUser> tabListData = null;
        boolean showSympathyAbsentScreen = true;
        switch(mTabs.getCurrentTab()){
            case 0:
                tabListData = iLikedAdapter.getSympathyAdapter().getItems();
                if(iLikedAdapter.is1stCall.get()){
                    showSympathyAbsentScreen = false;
                }else{
                    showSympathyAbsentScreen = true;
                }
                break;
            case 1:
                tabListData = mutualAdapter.getSympathyAdapter().getItems();
                if(mutualAdapter.is1stCall.get()){
                    showSympathyAbsentScreen = false;
                }else{
                    showSympathyAbsentScreen = true;
                }
                break;
        }
        if(showSympathyAbsentScreen) showSympathyBlock(tabListData);
    }
    /**
     * Restarts paging from the first page. Offset 0 and hasMore 1 reset the manager, and fromPull
     * hides the pending row (see getPendingView). Because the offset is 0, the next
     * cacheInBackground marks is1stPage, so appendCachedData clears the old items first: with 20
     * old users and a fresh page of 10, the list ends with 10, not 30.
     */
    public void resetData(SympathyListEndlessAdapter sympathyListEndlessAdapter) {
        Log.e(TAG, "about to update (reset) data");
        sympathyListEndlessAdapter.getManager().offset = 0;
        sympathyListEndlessAdapter.getManager().hasMore = 1;
        sympathyListEndlessAdapter.manualUpdate.set(true);
        sympathyListEndlessAdapter.fromPull.set(true);
        sympathyListEndlessAdapter.prepareAppendTask();
        sympathyListEndlessAdapter.restartAppending();
        sympathyListEndlessAdapter.getSympathyAdapter().getView(0, null, null);
    }

    /**
     * Builds one tab. It adds the TabSpec, restores items and offset from the static maps for type
     * (creating an empty list and offset 0 on first use), wraps a SympathyAdapter in the endless
     * adapter, wires pull-to-refresh and stores the swipe layout at swipeViewsArray[tabIndex]. The
     * returned adapter becomes iLikedAdapter or mutualAdapter.
     */
    private SympathyListEndlessAdapter addTabSpec(int tabIndex, String tag, int listID, int swipeRefreshWrapperID,
                                                  int idIndicator, int type) {
        TabHost.TabSpec tabSpec = mTabs.newTabSpec(tag);
        tabSpec.setContent(listID);
        tabSpec.setIndicator(getActivity().getString(idIndicator));
        mTabs.addTab(tabSpec);
        final SympathyManager manager = new SympathyManager(type);
        ArrayList<AbstractUser> array = ChocoApplication.sympathyDataMap.get(type);
        if (array == null) {
            array = new ArrayList<AbstractUser>();
            ChocoApplication.sympathyDataMap.put(type, array);
            ChocoApplication.sympathyPageDataMap.put(type, 0);
        } else {
            Integer offset = ChocoApplication.sympathyPageDataMap.get(type);
            if(offset!=null){
                manager.offset = offset;
            }
            else {
                // When a list exists but no offset was saved, the manager keeps its own starting
                // offset.
                Log.e(TAG, "Sympathy fragment: no saved page number for type " + type);
            }
        }
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) root.findViewById(swipeRefreshWrapperID);
        SympathyAdapter adapter = new SympathyAdapter(SympathyFragment.this);
        adapter.setUsers(array);
        final ListView listView = (ListView) root.findViewById(listID);
        final SympathyListEndlessAdapter lpEndlessAdapter = new SympathyListEndlessAdapter(getActivity(), adapter, manager, listView);
        listView.setAdapter(lpEndlessAdapter);
        // When either type already has cached users, is1stCall is cleared so cacheInBackground
        // does not return early on the cached count. Paging then restarts at offset 0, so the
        // fresh first page replaces the cached list.
        if (((type == 0) && lpEndlessAdapter.getAdapter().getCount() > 0) ||((type == 1) && lpEndlessAdapter.getAdapter().getCount() > 0)) {
            Log.v("TEST","type:"+type+" endlessAdapter.getAdapter().getCount():"+lpEndlessAdapter.getAdapter().getCount());
            lpEndlessAdapter.manualUpdate.set(true);
            lpEndlessAdapter.fromPull.set(true);
            lpEndlessAdapter.is1stCall.set(false);
            lpEndlessAdapter.getManager().offset = 0;
            lpEndlessAdapter.restartAppending();
            lpEndlessAdapter.getSympathyAdapter().getView(0, null, null);
        }
        if ((type == 0) && lpEndlessAdapter.getAdapter().getCount() == 0) {
            // show the refresh indicator for the initially empty default tab
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 100);
        }
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // The adapter is read back from the ListView when the refresh fires. While the
                // first load is still pending, a pull only stops the spinner instead of starting a
                // second load.
                SympathyListEndlessAdapter sympathyListEndlessAdapter = (SympathyListEndlessAdapter) listView.getAdapter();
                Log.v("TEST","sympathyListEndlessAdapter.is1stCall.get():"+sympathyListEndlessAdapter.is1stCall.get());
                if(sympathyListEndlessAdapter.is1stCall.get()){
                    if (swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
                }
                else{
                    resetData(sympathyListEndlessAdapter);
                }
            }
        });
        swipeViewsArray[tabIndex] = swipeLayout;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                if (!isAllowItemClick()) return;
                if (adapter.getItem(position) == null) return;
            }
        });

        return lpEndlessAdapter;
    }

    /**
     * Shows only the current tab's swipe layout; both array entries must already be set.
     */
    private void setSwipeViewVisibility() {
        for (int i = 0; i < swipeViewsArray.length; i++) {
            swipeViewsArray[i].setVisibility(i == mTabs.getCurrentTab() ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * The overlay becomes visible when the collection is empty. Its top margin is set to the tab
     * widget's height so it sits below the tabs. data must be non-null, which holds for tab
     * indexes 0 and 1.
     */
    private void showSympathyBlock(Collection<? extends AbstractUser> data) {
        ChocoApplication.getInstance().getAccountService().getUser();
        boolean hasData = data.size() > 0;
        mSympathyAbsentScreen.setVisibility(hasData ? View.GONE : View.VISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSympathyAbsentScreen.getLayoutParams();
        params.topMargin = mTabs.getTabWidget().getHeight();
    }
    /**
     * Endless adapter for one tab. The page fetched by cacheInBackground is held in data until
     * appendCachedData merges it into the wrapped SympathyAdapter. is1stPage records whether that
     * fetch started at offset 0.
     */
    public class SympathyListEndlessAdapter extends LPEndlessAdapter {
        private List<OtherUser> data = new ArrayList<OtherUser>();
        private SympathyManager manager;
        private AtomicBoolean is1stPage = new AtomicBoolean(true);
        private ListView view;

        public SympathyListEndlessAdapter(Context context, ListAdapter wrapped, SympathyManager manager, ListView view) {
            super(context, wrapped, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public SympathyManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        public SympathyAdapter getSympathyAdapter() {
            return (SympathyAdapter) this.getWrappedAdapter();
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View view = super.getPendingView(parent);
            // Hides the loading row during a pull-from-top refresh or the first call, because the
            // swipe spinner already shows progress then.
            if (view != null && ((fromPull.get() && getFromTop()) || is1stCall.get())) {
                view.setVisibility(View.GONE);
            }
            return view;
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
            int count = getWrappedAdapter().getCount();
            // On the first call with users already in the list, it returns true without loading,
            // so cached users are shown as they are.
            if (is1stCall.get()) {
                Log.e(TAG, "is1stCall.get() count: " + count);
                if (count > 0) return true;
            }
            // Read before loadUsers, so it reflects the offset this fetch started from.
            is1stPage.set(manager.offset == 0);
            manager.loadUsers(new IManagerUsersCallback() {
                @Override
                public int onFinish(List users) {
                    // A null result leaves data unchanged; the size returned is the count of users
                    // kept.
                    if (users != null) data = users;
                    Log.e(TAG, "loadSympathy: " + (users != null ? users.size() : 0) + " persons");
                    return data.size();
                }

                @Override
                public void onException(ChocoResponse lpResponse) {
                    Log.e(TAG, "loadSympathy error: " + lpResponse.strErr);
                }
            });
            // addTabSpec restores this offset when the view is rebuilt.
            ChocoApplication.sympathyPageDataMap.put(manager.type, manager.offset);
            return manager.isNext();
        }

        @Override
        protected void appendCachedData() {
            if (is1stCall.get()) is1stCall.set(false);
            // A fetch from offset 0 replaces the list instead of appending to it.
            if (is1stPage.get()) ((SympathyAdapter) getWrappedAdapter()).getItems().clear();
            if (data.size() > 0) {
                ((IAddData) getWrappedAdapter()).addData(data);
                data.clear();
            }
            if(fromPull.get()){
                fromPull.set(false);
            }
            // The ListView's parent must be its SwipeRefreshLayout for this cast to hold.
            if(((SwipeRefreshLayout)view.getParent()).isRefreshing()){
                ((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
            }
            // The fragment may be detached by the time a page arrives, and setUpSympathyBlock
            // needs its views.
            if (getActivity() != null) setUpSympathyBlock();
        }
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key that onCreateView reads back to restore the selected tab.
        if (mTabs != null) outState.putInt("selected_tab_index", mTabs.getCurrentTab());
    }

    @Override
    public void onBackEvent() {

    }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity, so a detached fragment returns null.
        return getActivity() != null ? getString(R.string.str_sympathy_title) : null;
    }
}
