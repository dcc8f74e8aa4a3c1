/*
 * Feeds a staggered grid of other users' avatars, where null entries in the backing list stand for
 * full-width premium promo rows. addData appends users and, while the current user is not premium,
 * inserts a null after each run of twelve users. getItemViewType, getItemId and onBindViewHolder
 * all branch on whether an entry is null. Binding decides per avatar whether to blur it, based on
 * the current user's gender and premium flag, and records that on the OtherUser; the click handler
 * then reads it to either offer a paid unblur or add a profile fragment. A promo row's button
 * starts a VIP purchase through the shared callback, which on success strips every null from the
 * list and marks the user premium.
 */
package ru.beltabex.adapter.search.meetings;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.callback.OnPurchaseCallback;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.backend.image.ImageLoadingListener;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.activity.UserHomeActivity;
import ru.beltabex.ui.fragment.BaseFragment;
import ru.beltabex.ui.fragment.premium.SubscriptionsVIPFragment;
import ru.beltabex.ui.fragment.premium.SubscriptionsVIPFragmentOld;
import ru.beltabex.ui.fragment.premium.trial.TrialVIPFragment;
import ru.beltabex.ui.fragment.user.other.OtherUserProfileFragment;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;

public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.ViewHolder> implements IAddData<OtherUser> {

  /**
   * Pixel sizes are resolved once when the class loads, from a dimension resource and from 70 and
   * 94 dp. The larger promo size is for the current user's avatar in the middle of a promo row.
   */
  private static int avatarSize;
  private static int promoAvatarSize1;
  private static int promoAvatarSize2;

  static {
    avatarSize = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_search_list_avatar_size);
    promoAvatarSize1 = ChocoApplication.getInstance().convertDPtoPX(70);
    promoAvatarSize2 = ChocoApplication.getInstance().convertDPtoPX(94);
  }

  private final int ITEM_TYPE_AVATAR = 0;
  private final int ITEM_TYPE_PREMIUM_PROMO = 1;
  private final int ITEM_TYPE_SMILE_PROMO = 2;

  private final LayoutInflater mInflater;
  /**
   * The constructor stores the caller's list rather than a copy. A null entry marks a promo slot,
   * and the purchase callback removes these in place.
   */
  private ArrayList<OtherUser> userList;

  /**
   * Held weakly, so get() can return null once the fragment is collected; every click handler
   * checks for that.
   */
  private WeakReference<BaseFragment> parentFragment;

  private int cellWidth;
  private int columnNumber;

  /**
   * Current account, read once in the constructor. Its isStar flag drives blur choices and promo
   * insertion, and the purchase callback sets it.
   */
  private User user;

  /**
   * One purchase callback shared by every promo row's button.
   */
  private OnPurchaseCallback cb;

  private WeakReference<RecyclerView> parentRecyclerView;
  private HashSet<String> alreadyLoaded = new HashSet<>();

  public SearchListAdapter(final ArrayList<OtherUser> users, final BaseFragment fragment, final RecyclerView parentRecyclerView) {
    userList = users;
    parentFragment = new WeakReference<>(fragment);
    this.parentRecyclerView = new WeakReference<>(parentRecyclerView);

    // The fragment must be attached here, since getActivity() supplies the inflater service.
    mInflater = (LayoutInflater) fragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    // getItemId serves the stable ids, keying avatar rows by uid.
    setHasStableIds(true);

    user = ChocoApplication.getInstance().getAccountService().getUser();

    cb = new OnPurchaseCallback() {
      @Override
      public void onSuccess() {
        Log.v("TEST", "buy premium onSuccess");

        // If a subscription or trial screen is on top, it is closed before the list is refreshed.
        if (UserHomeActivity.getInstance() != null && (UserHomeActivity.fragment instanceof SubscriptionsVIPFragment || UserHomeActivity.fragment instanceof SubscriptionsVIPFragmentOld || UserHomeActivity.fragment instanceof TrialVIPFragment)) {
          UserHomeActivity.getInstance().onBackPressed();
        }

        // Each pass removes the first null and restarts the scan, so index shifts from remove()
        // never skip a neighbour; the loop ends after a pass that finds none. Example: [a, null,
        // b, null] takes three passes to become [a, b].
        boolean deleted = true;

        while (deleted) { //удаляем все контейнеры из промо
          deleted = false;
          for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i) == null) {
              userList.remove(i);
              deleted = true;
              break;
            }
          }
        }

        // Marking the user premium stops addData from inserting new promo slots. The full refresh
        // is needed because every position after a removed slot has shifted.
        user.isStar = true;
        user.saveUser();
        notifyDataSetChanged();
      }

      @Override
      public void onFailed() {
        Log.v("TEST", "buy premium onFailed");
      }
    };
  }

  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = null;

    // getItemViewType only yields these two types.
    if (viewType == ITEM_TYPE_AVATAR) {
      view = mInflater.inflate(R.layout.view_row_search_list_item, parent, false);
    } else if (viewType == ITEM_TYPE_PREMIUM_PROMO) {
      view = mInflater.inflate(R.layout.view_row_search_list_premium_promo_item, parent, false);
    }

    return new ViewHolder(view);
  }


  @Override
  public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

    // The cast requires the RecyclerView to use a StaggeredGridLayoutManager.
    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

    if (getItemViewType(position) == ITEM_TYPE_AVATAR) {
      // Cancels any load still pending for the user this reused holder showed before, so a late
      // image cannot land on this row.
      Glide.with(holder.viewPhoto.getContext()).clear(holder.viewPhoto);

      layoutParams.setFullSpan(false);
      final OtherUser otherUser = getItem(position);

      holder.viewName.setText(otherUser.name);
      holder.viewOnlineIcon.setVisibility(otherUser.online ? View.VISIBLE : View.GONE);


      View parent = (View) holder.viewPhoto.getParent();
      parent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // isAllowItemClick gates repeated taps. Clearing it here blocks further item clicks
          // until the fragment allows them again.
          if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
            parentFragment.get().setAllowItemClick(false);
            // makeBlur was set by this row's most recent bind, further below.
            if (otherUser.makeBlur) {
              AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.ENCOUNTERS_SEARCH_ACTION, "blurprofile");
              OnPurchaseCallback cb = new OnPurchaseCallback() {
                @Override
                public void onSuccess() {
                  Log.v("TEST", "unblur onSuccess user.isStar:" + user.isStar);
                  otherUser.makeBlur = false;
                  ChocoApplication.unBluredUserList.add(otherUser.uid);
                  // Only premium users get the icon animation; it runs for 1000 ms and then
                  // rebinds the row.
                  if (user.isStar) {
                    unblurAnimation(position, holder.viewPhoto, holder.unblurIcon);
                  }


                  // The hidden preload starts after 950 ms for premium users, close to the end of
                  // the animation, and after 5 ms otherwise. It fetches the large avatar,
                  // circle-cropped at cellWidth by cellWidth pixels, into hiddenImage.
                  final Handler h = new Handler();
                  h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      MultiTransformation multiTransformTmp = new MultiTransformation<>(new CropCircleTransformation());

                      ImageLoaderHelper.getInstance().loadAndDisplayImage(otherUser.getBigAvatar(), holder.hiddenImage, 0, true, 0, multiTransformTmp, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Drawable loadedImage) {
                          // The holder may show another user by now, and rows may have moved.
                          int current = userList.indexOf(otherUser);
                          if (current >= 0 && holder.getAdapterPosition() == current) {
                            holder.viewPhoto.setImageDrawable(loadedImage);
                          }
                          // Non-premium users get a rebind of the row, so bind recomputes the blur
                          // for this user.
                          if (!user.isStar && current >= 0) {
                            notifyItemChanged(current);
                          }
                        }
                      }, 5, cellWidth, cellWidth);

                    }
                  }, user.isStar ? 950 : 5);
                }

                @Override
                public void onFailed() {
                  Log.v("TEST", "unblur onFailed");
                }
              };
              // The purchase window receives the callback above; nothing in the row changes until
              // onSuccess runs.
              UserHomeActivity.getInstance().showBuyUnblurWindow(otherUser, cb);

            } else {
              AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.ENCOUNTERS_SEARCH_ACTION, "profile");
              OtherUserProfileFragment frag = new OtherUserProfileFragment();
              frag.setUser(otherUser);
              UserHomeActivity.addFragment(frag, "OtherUserProfileFragment", false);
            }
          }
        }
      });

      // Blur applies only when the current user's gender is "M". Because && binds tighter than ||,
      // a non-premium viewer blurs every user not yet deblured, while a premium viewer blurs one
      // only if its smileRatingIn exceeds 0.4: 0.5 blurs, 0.4 does not. The result is stored in
      // makeBlur for the click handler.
      MultiTransformation multiTransform = new MultiTransformation<>(new CropCircleTransformation());

      if ("M".equals(user.gender)) {
        if (!user.isStar && !otherUser.isDeblured() || user.isStar && otherUser.smileRatingIn > 0.4f && !otherUser.isDeblured()) {
          multiTransform = new MultiTransformation<>(new BlurTransformation(25), new CropCircleTransformation());
          otherUser.makeBlur = true;
        } else {
          otherUser.makeBlur = false;
        }
      } else {
        otherUser.makeBlur = false;
      }
      // The placeholder follows the other user's gender while the avatar loads.
      Glide.with(holder.viewPhoto.getContext()).load(otherUser.getBigAvatar()).placeholder("M".equals(otherUser.gender) ? R.drawable.stub_default_user_male_circle : R.drawable.stub_default_user_female_circle).transform(multiTransform).into(holder.viewPhoto);

      // The unblur badge is shown only to premium viewers, and only on a blurred avatar.
      holder.unblurIcon.setVisibility(user.isStar && otherUser.makeBlur ? View.VISIBLE : View.GONE);

    } else {

      // Promo rows span every column of the grid.
      layoutParams.setFullSpan(true);

      // promo row shows two earlier users from the list around the current user's avatar
      ImageLoaderHelper.getInstance().setCircleAvatar(getItem(position - 8), holder.viewPhoto1, false, promoAvatarSize1, promoAvatarSize1, null, true, 300, null, null, true, true);
      // The current user sits in the middle at the larger size. When slots come from addData they
      // land at 12, 25, 38 and so on, so the row at 12 shows the users at 4 and 8, and the row at
      // 25 those at 17 and 21.
      ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.viewPhoto2, true, promoAvatarSize2, promoAvatarSize2, null, true, 300, null, null, true, true);
      ImageLoaderHelper.getInstance().setCircleAvatar(getItem(position - 4), holder.viewPhoto3, false, promoAvatarSize1, promoAvatarSize1, null, true, 300, null, null, true, true);

      holder.promoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
            // Uses the shared callback, so a successful purchase clears all promo rows at once.
            ChocoApplication.getInstance().getAccountService().requestBuyVip(cb, true, false);
            parentFragment.get().setAllowItemClick(false);
          }
        }
      });

    }
  }


  /**
   * Plays the unblur icon effect on cork, sized from core, then rebinds the row. Timeline: a 0.9
   * scale pulse over 0–400 ms, a shift left and down by a fifth of core's size over 400–800 ms, a
   * 4x growth from the left-bottom corner over 600–1000 ms, and a fade-out over 700–1000 ms. The
   * shift uses integer division, so a core 203 px wide shifts the icon 40 px left.
   */
  private void unblurAnimation(final int position, View core, View cork) {
    AnimationSet icon = new AnimationSet(true);

    ScaleAnimation fade = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    fade.setDuration(200);
    fade.setRepeatMode(Animation.REVERSE);
    fade.setRepeatCount(1);
    icon.addAnimation(fade);

    TranslateAnimation shift = new TranslateAnimation(0, core.getWidth() / 5 * -1f, 0, core.getHeight() / 5);
    shift.setDuration(400);
    shift.setStartOffset(400);
    shift.setInterpolator(new AccelerateInterpolator());
    icon.addAnimation(shift);

    ScaleAnimation fade2 = new ScaleAnimation(1f, 4, 1f, 4f, ScaleAnimation.RELATIVE_TO_SELF, 0f, ScaleAnimation.RELATIVE_TO_SELF, 1f);
    fade2.setDuration(400);
    fade2.setStartOffset(600);
    fade2.setInterpolator(new AccelerateInterpolator());
    icon.addAnimation(fade2);

    Animation alpha = new AlphaAnimation(1.0f, 0.0f);
    alpha.setInterpolator(new AccelerateInterpolator());
    alpha.setStartOffset(700);
    alpha.setDuration(300);
    icon.addAnimation(alpha);

    // Without fill-after, the icon returns to its resting state when the set ends; the rebind then
    // sets its visibility afresh.
    icon.setFillAfter(false);

    cork.startAnimation(icon);
    Handler hand = new Handler();
    // The rebind uses the position captured at click time, and fires after the 1000 ms the
    // animations take.
    hand.postDelayed(new Runnable() {
      public void run() {
        notifyItemChanged(position);
      }
    }, 1000);
  }

  @Override
  public boolean onFailedToRecycleView(@NonNull ViewHolder holder) {
    Log.v("TEST", "onFailedToRecycleView:" + holder);
    // Returning true lets RecyclerView recycle a holder that still has transient state, such as a
    // running animation.
    return true;
  }

  @Override
  public void onViewRecycled(@NonNull ViewHolder holder) {
    Log.v("TEST", "onViewRecycled:" + holder);
    // Promo rows have no viewPhoto; the avatar bitmap belongs to Glide, which releases it on clear.
    if (holder.viewPhoto != null) {
      Glide.with(holder.viewPhoto.getContext()).clear(holder.viewPhoto);
    }
  }


  @Override
  public int getItemViewType(int position) {
    // Null entries, and any position past the end, become promo rows.
    if (getItem(position) == null) {
      return ITEM_TYPE_PREMIUM_PROMO;
    }
    return ITEM_TYPE_AVATAR;
  }

  @Override
  public int getItemCount() {
    return userList != null ? userList.size() : 0;
  }

  public OtherUser getItem(final int position) {
    // Returns null when the list is missing or the position is at or past the end; callers treat
    // null as a promo slot.
    return userList != null && position < userList.size() ? userList.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Stable ids follow the user; promo slots, which hold no user, take negative ids.
    OtherUser item = getItem(position);
    // Example: a promo slot at position 12 gets id -13.
    return item != null ? item.uid : -1 - position;
  }


  /**
   * Returns how many entries were appended, placeholders included. It notifies the adapter of
   * nothing, so the caller must.
   */
  @Override
  public int addData(Collection<? extends OtherUser> data) {
    int total = 0;

    final boolean premium = user.isStar;

    int count = getItemCount();
    // pos is the index within the current 13-entry block (twelve users plus one slot), so slots
    // keep landing at 12, 25, 38 across calls. The check count != 0 keeps a slot off index 0.
    // Example: 30 users added to an empty list for a non-premium viewer give slots at 12 and 25
    // and a return value of 32.
    int pos = count % 13;

    // non-premium users get a null placeholder (premium promo row) inserted between users
    for (OtherUser item : data) {
      if (!premium && count != 0) {
        if (pos % 12 == 0) {
          userList.add(null);
          total += 1;
        }
      }
      pos++;
      userList.add(item);
      total += 1;
      count++;
    }

    return total;
  }


  public void clearData() {
    // Does not notify the adapter.
    userList.clear();
  }


  public void setCellWidth(int cellWidth) {
    // Used as the target width and height of the hidden avatar preload.
    this.cellWidth = cellWidth;
  }

  public void setColumnNumber(int columnNumber) {
    this.columnNumber = columnNumber;
  }


  /**
   * One holder class serves both layouts. findViewById returns null for ids absent from the
   * inflated layout, so avatar holders have null promo views and promo holders have a null
   * viewPhoto.
   */
  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ImageView viewPhoto;
    TextView viewName;
    ImageView unblurIcon;
    ImageView viewOnlineIcon;
    Target<Drawable> glideTarget;
    ImageView hiddenImage;

    ImageView viewPhoto1;
    ImageView viewPhoto2;
    ImageView viewPhoto3;
    ImageView viewPromoImage;
    TextView viewPromoText1;
    TextView viewPromoText2;

    Button promoButton;

    public ViewHolder(final View v) {
      super(v);

      viewPhoto = (ImageView) v.findViewById(R.id.search_grid_section_row_photo);
      viewName = (TextView) v.findViewById(R.id.search_grid_section_row_name);
      unblurIcon = (ImageView) v.findViewById(R.id.search_grid_section_row_unblur_icon);
      viewOnlineIcon = (ImageView) v.findViewById(R.id.search_grid_section_online_icon);
      hiddenImage = (ImageView) v.findViewById(R.id.search_grid_section_row_hidden_load);

      viewPhoto1 = (ImageView) v.findViewById(R.id.promo_avatar_1);
      viewPhoto2 = (ImageView) v.findViewById(R.id.promo_avatar_2);
      viewPhoto3 = (ImageView) v.findViewById(R.id.promo_avatar_3);
      viewPromoImage = (ImageView) v.findViewById(R.id.promo_image);
      viewPromoText1 = (TextView) v.findViewById(R.id.promo_desc_1);
      viewPromoText2 = (TextView) v.findViewById(R.id.promo_desc_2);
      promoButton = (Button) v.findViewById(R.id.promo_action_btn);
    }

    @Override
    public void onClick(final View view) {

    }
  }
}
