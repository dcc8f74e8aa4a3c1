/*
 * Binds a list of other users into rows whose layout depends on the adapter's mode (0, 1 or 2),
 * and lets the user open a profile or chat, or vote like/dislike from a row. Each bind fills name,
 * online state, city and avatar, then attaches click listeners that capture that row's user. Vote
 * clicks go through runVoteTask, which disables the row's vote buttons, calls the account service
 * on a background thread, then updates the user's voted state, drops disliked users from the
 * shared list and refreshes the list. Clicks are gated by the parent fragment's allow-item-click
 * flag, which each accepted action clears. The busy flag gates the vote path as well.
 */
package ru.beltabex.adapter.search.meetings;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.ChocoResponse;
import ru.beltabex.backend.callback.OnPurchaseCallback;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.activity.UserHomeActivity;
import ru.beltabex.ui.fragment.BaseFragment;
import ru.beltabex.ui.fragment.chat.CurrentChatFragment;
import ru.beltabex.ui.fragment.user.me.EditMyProfileFragment;
import ru.beltabex.ui.fragment.user.other.OtherUserProfileFragment;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;

public class SearchPageAdapter extends RecyclerView.Adapter<SearchPageAdapter.ViewHolder> implements IAddData<OtherUser> {

    /**
     * Held weakly so the adapter does not keep the fragment alive; every click handler checks for
     * null before acting.
     */
    private WeakReference<BaseFragment> parentFragment;
    private WeakReference<RecyclerView> parentRecyclerView;
    private final LayoutInflater mInflater;

    private ArrayList<OtherUser> userList;
    private int cellWidth;
    private int mode;

    private int avatarSize;

    /**
     * True while a vote request is in flight; runVoteTask returns at once while it is set, so at
     * most one vote runs at a time across all rows.
     */
    private boolean busy = false;

    /**
     * Account user read once at construction; its isStar flag decides whether the like button
     * votes or starts a VIP purchase.
     */
    private User user;
    private OnPurchaseCallback cb;

    public SearchPageAdapter(ArrayList<OtherUser> userList, int mode, BaseFragment parentFragment, RecyclerView parentRecyclerView) {
        this.userList = userList;
        this.parentFragment = new WeakReference<>(parentFragment);
        this.parentRecyclerView = new WeakReference<>(parentRecyclerView);
        mInflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService("layout_inflater");
        // Stable ids come from getItemId, which returns each user's uid.
        setHasStableIds(true);

        User user = ChocoApplication.getInstance().getAccountService().getUser();
        this.user = user;

        // On a successful purchase the cached user is marked as a star, so the next like click
        // runs the vote instead of asking to buy again.
        cb = new OnPurchaseCallback() {
            @Override
            public void onSuccess() {
                Log.v("TEST", "onSuccess");
                user.isStar = true;
            }

            @Override
            public void onFailed() {
                Log.v("TEST", "onFailed");
            }
        };
    }

    @Override
    public SearchPageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is always the current mode (see getItemViewType), so the layout follows
        // setMode: 0 big rows, 1 small rows, 2 mutual rows.
        View v = null;
        switch (viewType){
            case 0:
                v = mInflater.inflate(R.layout.view_row_sympathy_page_item_big_size, parent, false);
                break;
            case 1:
                v = mInflater.inflate(R.layout.view_row_sympathy_page_item_small_size, parent, false);
                break;
            case 2:
                v = mInflater.inflate(R.layout.view_row_sympathy_mutual, parent, false);
                break;
        }
        return new SearchPageAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SearchPageAdapter.ViewHolder holder, int position) {


        // getItem returns null past the end of the list or when there is no list; such a row is
        // left unbound.
        OtherUser otherUser = getItem(position);
        if (otherUser == null) {
            return;
        }

        // A null name shows a fixed placeholder; otherwise the name is trimmed and ", age" is
        // appended only when age is above 0, so age 25 gives "name, 25" and age 0 gives just the
        // name.
        String name = otherUser.name == null ? "имя неизвестно" : otherUser.name.trim() + (otherUser.age > 0 ? ", " + otherUser.age : "");
        holder.viewName.setText(name);

        if(holder.viewOnline != null){
            if(otherUser.online){
                holder.viewOnline.setText(R.string.str_greetings_list_online);
                holder.viewOnline.setTextColor(0xFF21EB59);
            }else{
                holder.viewOnline.setText(R.string.str_greetings_list_offline);
                holder.viewOnline.setTextColor(0xFFFC4847);
            }
        }

        // Only layouts that have a city container reach this block. With no city the container
        // turns INVISIBLE, keeping its space, while the name text is GONE.
        if(holder.viewCityContainer != null){
            if(otherUser.cityName == null || otherUser.cityName.isEmpty()){
                holder.viewCityName.setVisibility(View.GONE);
                holder.viewCityContainer.setVisibility(View.INVISIBLE);
            }else{
                holder.viewCityContainer.setVisibility(View.VISIBLE);
                holder.viewCityName.setText(otherUser.countryName+", "+otherUser.cityName);
                holder.viewCityName.setVisibility(View.VISIBLE);
            }
        }

        // Created on each bind so it captures this bind's user; setting it again replaces the
        // listener left by a recycled row.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment parent = SearchPageAdapter.this.parentFragment.get();

                if (parent != null && parent.isAllowItemClick()) {
                    OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                    fragment.setUser(otherUser);
                    UserHomeActivity.addFragment(fragment, "OtherUserProfileFragment", false);
                    // Cleared here to block further row clicks; whatever opens next must set it
                    // back, since this adapter never does.
                    parent.setAllowItemClick(false);

                    AnalyticsDataCollector.sendEventToAll(mode == 0 ? AnalyticsEvent.PEOPLENEARBY_SHOW_LIKEDME_ACTION : AnalyticsEvent.PEOPLENEARBY_SHOW_ILIKE_ACTION, "profile");
                }
            }
        };

        // item click listener
        ((View)holder.viewPhoto.getParent()).setOnClickListener(clickListener);
        holder.viewName.setOnClickListener(clickListener);

        // Opens a chat with the row's user; it is attached only outside mode 2, and only to the
        // chat buttons the layout actually has.
        View.OnClickListener clickListenerChat = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment parent = SearchPageAdapter.this.parentFragment.get();

                if (parent != null && parent.isAllowItemClick()) {
                    CurrentChatFragment fragment = new CurrentChatFragment();
                    fragment.setOtherUser(otherUser);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.CHAT_TAG, false);
                    parent.setAllowItemClick(false);

                    AnalyticsDataCollector.sendEventToAll(mode == 0 ? AnalyticsEvent.PEOPLENEARBY_SHOW_LIKEDME_ACTION : AnalyticsEvent.PEOPLENEARBY_SHOW_ILIKE_ACTION, "chat");
                }
            }
        };

        // chat button click listener
        if(mode != 2) {

            if (holder.viewOpenChatBtn != null) {
                holder.viewOpenChatBtn.setOnClickListener(clickListenerChat);
            }
            if (holder.viewOpenChatBtnRect != null) {
                holder.viewOpenChatBtnRect.setOnClickListener(clickListenerChat);
            }
        }

        if(mode == 0) {
            // Vote buttons appear only while voted is exactly "false"; after a successful vote it
            // becomes "like" or "dislike" and the rebind hides them.
            if ("false".equals(otherUser.voted)) {

                holder.viewLikeBtn.setVisibility(View.VISIBLE);
                holder.viewDislikeBtn.setVisibility(View.VISIBLE);
                holder.viewDisikeBtnSmall.setVisibility(View.VISIBLE);

                holder.viewLikeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseFragment parent = SearchPageAdapter.this.parentFragment.get();

                        if (parent != null && parent.isAllowItemClick()) {
                            // A non-star user gets a VIP purchase request instead of a vote, and
                            // the click flag stays set, so the row remains clickable.
                            if(!user.isStar) {
                                ChocoApplication.getInstance().getAccountService().requestBuyVip(cb, true, false);

                                AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PEOPLENEARBY_SHOW_LIKEDME_ACTION,"like");
                            }else {
                                runVoteTask(otherUser, 1, holder, position);
                                parent.setAllowItemClick(false);
                            }
                        }
                    }
                });
                holder.viewDisikeBtnSmall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseFragment parent = SearchPageAdapter.this.parentFragment.get();

                        if (parent != null && parent.isAllowItemClick()) {
                            runVoteTask(otherUser, 0, holder, position);
                            parent.setAllowItemClick(false);
                        }
                    }
                });
                holder.viewDislikeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseFragment parent = SearchPageAdapter.this.parentFragment.get();

                        if (parent != null && parent.isAllowItemClick()) {
                            runVoteTask(otherUser, 0, holder, position);
                            parent.setAllowItemClick(false);
                        }
                    }
                });
            }else{
                // These three views are used without null checks, so the mode 0 layout must
                // contain all of them.
                holder.viewLikeBtn.setVisibility(View.GONE);
                holder.viewDislikeBtn.setVisibility(View.GONE);
                holder.viewDisikeBtnSmall.setVisibility(View.GONE);
            }

            // The heart icon is shown only in mode 0 and follows otherUser.isLike().
            holder.likeIcon.setVisibility(otherUser.isLike() ? View.VISIBLE : View.GONE);

        }else if(mode == 1){
            // In mode 1 only the small dislike button is wired; its visibility is left as the
            // layout sets it.
            holder.viewDisikeBtnSmall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFragment parent = SearchPageAdapter.this.parentFragment.get();

                    if (parent != null && parent.isAllowItemClick()) {
                        runVoteTask(otherUser, 0, holder, position);
                        parent.setAllowItemClick(false);
                    }
                }
            });
        }

        // Loads the user's big avatar into the photo view at avatarSize in both dimensions.
        ImageLoaderHelper.getInstance().setCircleAvatar(otherUser,holder.viewPhoto, true, avatarSize,avatarSize, null, false, 300,otherUser.getBigAvatar(),null, true);

        // avatarSize is set only in setMode, so it is 0 until setMode has been called.
        holder.viewPhoto.getLayoutParams().width = avatarSize;
        holder.viewPhoto.getLayoutParams().height = avatarSize;

        if(mode != 2) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rowRoot.getLayoutParams();

            // Vertical modes add a bottom margin at the end of the list, and mode 1 also to the
            // row before it. With 10 items, mode 0 marks position 9, mode 1 marks 8 and 9; other
            // rows are reset to 0 because recycled views keep old margins.
            if (position == getItemCount() - 1 || (mode == 1 && position == getItemCount() - 2)) {
                layoutParams.bottomMargin = ChocoApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.default_margin_small);
            } else {
                layoutParams.bottomMargin = 0;
            }
        }else{
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rowRoot.getLayoutParams();
            // Horizontal mutual list: margins go on the first row's left and the last row's right.
            // The opposite margin is reset, since a recycled view keeps its old margins.
            if(position == 0){
                layoutParams.leftMargin = ChocoApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.default_margin_less_small_2);
                layoutParams.rightMargin = 0;
            }else if(position == getItemCount()-1){
                layoutParams.rightMargin= ChocoApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.default_margin_less_small_2);
                layoutParams.leftMargin = 0;
            }else{
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            }
        }
    }

    @Override
    public boolean onFailedToRecycleView(ViewHolder holder) {
        // Returning true makes RecyclerView recycle the holder even though its view reports
        // transient state.
        Log.v("TEST", "onFailedToRecycleView:"+holder);
        return true;
    }

    /**
     * like is 1 for a like and 0 for a dislike or skip. The synchronized busy check drops a second
     * vote while one is running.
     */
    private synchronized void runVoteTask(OtherUser otherUser, int like, ViewHolder rowView, int position){
        if(busy) return;

        busy = true;

        // Disables and dims every vote button the row has so the same row cannot vote twice;
        // onPostExecute restores them.
        if(rowView.viewDisikeBtnSmall != null) {
            rowView.viewDisikeBtnSmall.setEnabled(false);
            rowView.viewDisikeBtnSmall.setAlpha(0.05F);
        }
        if(rowView.viewLikeBtn != null) {
            rowView.viewLikeBtn.setEnabled(false);
            rowView.viewLikeBtn.setAlpha(0.5F);
        }
        if(rowView.viewDislikeBtn != null) {
            rowView.viewDislikeBtn.setEnabled(false);
            rowView.viewDislikeBtn.setAlpha(0.5F);
        }

        // The label for like 0 depends on mode: "dislike" in mode 0, "skip" in mode 1; mode 2
        // sends no event.
        if(mode == 0) {
            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PEOPLENEARBY_SHOW_LIKEDME_ACTION, like ==1 ? "like" : "dislike");
        }else if(mode == 1) {
            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PEOPLENEARBY_SHOW_ILIKE_ACTION, like ==1 ? "like" : "skip");
        }

        new AsyncTask<String, Void, ChocoResponse>() {

            @Override
            protected ChocoResponse doInBackground(String... params) {
                // Runs off the main thread. A like calls setLike with the uid; anything else calls
                // hideLike.
                if (like == 1) {
                    return ChocoApplication.getInstance().getAccountService().setLike(otherUser.uid, like);
                } else {
                    return ChocoApplication.getInstance().getAccountService().hideLike(otherUser.uid);
                }
            }

            @Override
            protected void onPostExecute(ChocoResponse chocoResponse) {
                super.onPostExecute(chocoResponse);

                // Restores the alphas set at bind time (0.2 for the small dislike button, 1 for
                // the others) whether or not the request succeeded.
                if(rowView.viewDisikeBtnSmall != null) {
                    rowView.viewDisikeBtnSmall.setEnabled(true);
                    rowView.viewDisikeBtnSmall.setAlpha(0.2F);
                }
                if(rowView.viewLikeBtn != null) {
                    rowView.viewLikeBtn.setEnabled(true);
                    rowView.viewLikeBtn.setAlpha(1F);
                }
                if(rowView.viewDislikeBtn != null) {
                    rowView.viewDislikeBtn.setEnabled(true);
                    rowView.viewDislikeBtn.setAlpha(1F);
                }

                // On failure with errno 26, a message is shown and the profile editor opens in
                // start mode 3.
                if (!chocoResponse.ok) {
                    if (chocoResponse.errno == 26) {
                        ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().getString(R.string.err_dating_need_profile_photo), 1);
                        EditMyProfileFragment changeDescFragment = new EditMyProfileFragment();
                        changeDescFragment.setStartMode(3);
                        UserHomeActivity.addFragment(changeDescFragment, UserHomeActivity.MY_PROFILE_TAG, false);
                    }
                    // Any failure resets voted to "false" so the vote buttons show again for this
                    // user.
                    otherUser.voted = "false";
                } else {
                    if (like == 1) {
                        otherUser.voted = "like";
                    } else {
                        otherUser.voted = "dislike";
                        // Only a dislike removes the user; it is looked up by object, since the
                        // list may have changed since the bind.
                        userList.remove(otherUser);
                    }
                    // The list is refreshed only on success; a failure leaves the rows as they are
                    // apart from the restored buttons.
                    notifyDataSetChanged();
                }
                // Cleared on the main thread when the request finishes, whatever the outcome, so
                // the next vote can run.
                busy = false;
            }
        }.execute();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        Log.v("TEST", "onViewRecycled:"+holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so all rows use one layout, and changing the mode
        // changes it for the whole list.
        return mode;
    }

    @Override
    public int getItemCount() {
        return userList != null ? userList.size() : 0;
    }

    public OtherUser getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return userList != null && position < userList.size() ? userList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The uid serves as the stable id; positions past the end give 0.
        return userList != null && position < userList.size() ? userList.get(position).uid : 0;
    }

    @Override
    public int addData(Collection<? extends OtherUser> items) {
        // Appends to the shared list and returns the number of items added; it does not notify, so
        // the caller must refresh the adapter.
        userList.addAll(items);
        return items.size();
    }

    public void clearData() {
        // Empties the shared list without notifying the adapter.
        userList.clear();
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setMode(int mode){
        this.mode = mode;


        // Picks the avatar dimension for the mode: 0 and 1 each have their own size, and any other
        // mode uses the mutual size.
        avatarSize = ChocoApplication.getInstance().getResources().getDimensionPixelSize(
                mode == 0 ?
                        R.dimen.sympathy_user_avatar_size_liked_me :
                        mode == 1 ?
                                R.dimen.sympathy_user_avatar_size_i_like :
                                R.dimen.sympathy_user_avatar_size_mutual);
    }

    /**
     * Caches the row's child views once per inflated row, so binding does no lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        View rowRoot;
        ImageView viewPhoto;
        ImageView likeIcon;
        TextView viewName;
        ViewGroup viewCityContainer;
        TextView viewCityName;
        TextView viewOnline;


        ImageButton viewOpenChatBtn;
        Button viewOpenChatBtnRect;
        ImageButton viewDislikeBtn;
        ImageButton viewLikeBtn;

        ImageView viewDisikeBtnSmall;

        public ViewHolder(View v) {
            super(v);

            // The three layouts hold different subsets of these ids, and findViewById returns null
            // for ids a layout lacks; that is why several views are null-checked when bound.
            rowRoot = v.findViewById(R.id.sympathy_grid_item_row_root);
            viewPhoto = (ImageView) v.findViewById(R.id.sympathy_grid_section_row_photo);
            likeIcon = (ImageView) v.findViewById(R.id.sympathy_grid_section_row_photo_like_icon);
            viewName = (TextView) v.findViewById(R.id.sympathy_grid_section_row_name);
            viewCityContainer = (ViewGroup) v.findViewById(R.id.sympathy_grid_city_name_container);
            viewCityName = (TextView) v.findViewById(R.id.search_grid_section_row_city_name);
            viewOnline = (TextView) v.findViewById(R.id.search_grid_section_online);

            viewOpenChatBtn = (ImageButton) v.findViewById(R.id.open_chat_btn);
            viewOpenChatBtnRect =  (Button) v.findViewById(R.id.open_chat_btn_rect);
            viewDislikeBtn = (ImageButton) v.findViewById(R.id.dislike_btn);
            viewLikeBtn = (ImageButton) v.findViewById(R.id.like_btn);

            viewDisikeBtnSmall = (ImageView) v.findViewById(R.id.sympathy_grid_section_row_photo_dislike_btn_small);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
