/*
 * Shows a fixed grid of 28 daily-gift cells, choosing each cell's layout from the user's streak
 * counter and whether today's reward is available. Days before the counter are taken; the counter
 * day is pending if today's reward is available and taken otherwise; later days are future days.
 * Tapping a cell selects it, asks the fragment to show a notice of the matching kind, rebinds all
 * cells, and scrolls so that the cell clears the fragment's notify container. Binding draws the
 * selection ring, auto-clicks the counter-day cell on the first show, and sets the bottom margin
 * of the last four cells. It does this according to whether the notify window is visible, using
 * the fragment's isBusy flag to mark ongoing transitions.
 */
package ru.beltabex.adapter.user;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.fragment.user.me.DailyGiftFragment;

public class DailyGiftAdapter extends RecyclerView.Adapter<DailyGiftAdapter.ViewHolder> {

	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView dayNumber;
		ImageView selector;

		public ViewHolder(final View itemView) {
			super(itemView);
			dayNumber = itemView.findViewById(R.id.day_counter);
			selector = itemView.findViewById(R.id.selector_ring);
		}
	}

	/**
	 * Held weakly so the adapter does not keep the fragment alive; callers check get() for null
	 * before each use.
	 */
	private WeakReference<DailyGiftFragment> parentFragment;
	private final LayoutInflater mInflater;
	private HashSet<String> alreadyLoaded;
	private WeakReference<RecyclerView> parentRecyclerView;
	/**
	 * -1 means no cell is selected; a click sets it to the tapped cell's layout position, and
	 * binding shows the ring only on that cell.
	 */
	private int selectedIndex;

	private User user;
	private int cellWidth;
	private int columnNumber;
	/**
	 * Resolved once when the class is first loaded, so the application instance must exist by
	 * then.
	 */
	private static int badgeSize = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.daily_gift_badge_size);

	/**
	 * These three values are both the view types returned by getItemViewType and the keys used to
	 * pick a layout when inflating.
	 */
	private final int ITEM_TYPE_REWARD_TAKEN = 0;
	private final int ITEM_TYPE_TODAY_REWARD_PENDING = 1;
	private final int ITEM_TYPE_FUTURE_DAY = 2;

	public DailyGiftAdapter(DailyGiftFragment caller, RecyclerView mRecyclerView) {
		super();

		alreadyLoaded = new HashSet<>();
		selectedIndex = -1;

		parentFragment = new WeakReference<DailyGiftFragment>(caller);
		parentRecyclerView = new WeakReference<RecyclerView>(mRecyclerView);

		mInflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Ids are plain positions (getItemId), which stay valid because the count is fixed.
		setHasStableIds(true);
		user = ChocoApplication.getInstance().getAccountService().getUser();
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

		// getItemViewType only returns the three types checked below, so itemView is always
		// assigned.
		View itemView = null;
		if(viewType == ITEM_TYPE_REWARD_TAKEN) {
			itemView = mInflater.inflate(R.layout.view_row_daily_gift_item_reward_taken, parent, false);
		} else if(viewType == ITEM_TYPE_TODAY_REWARD_PENDING) {
			itemView = mInflater.inflate(R.layout.view_row_daily_gift_item_today_reward_pending, parent, false);
		} else if(viewType == ITEM_TYPE_FUTURE_DAY) {
			itemView = mInflater.inflate(R.layout.view_row_daily_gift_item_future_day, parent, false);
		}

		// The listener is attached once per inflated view, so it reads the position at click time
		// instead of capturing one.
		itemView.setOnClickListener(view -> {
			if (parentRecyclerView != null
					&& parentRecyclerView.get() != null
					&& parentFragment.get() != null) {

				int pos = parentRecyclerView.get().getChildLayoutPosition(view);
				selectedIndex = pos;
				// Uses the same three-way split as getItemViewType; for example, with counter 5
				// and today's reward available, tapping 3 sends kind 1, tapping 5 sends kind 0 and
				// tapping 9 sends kind 2.
				if (selectedIndex < user.dailyGiftConsistentCounter || (selectedIndex == user.dailyGiftConsistentCounter && !user.dailyGiftTodayRewardAvailable)) {
					parentFragment.get().showDailyGiftNotify(1, selectedIndex);
				} else if(selectedIndex == user.dailyGiftConsistentCounter && user.dailyGiftTodayRewardAvailable) {
					parentFragment.get().showDailyGiftNotify(0, selectedIndex);
				} else {
					parentFragment.get().showDailyGiftNotify(2, selectedIndex);
				}

				// Rebinding every cell moves the ring to the new selection.
				notifyDataSetChanged();
				int[] recyclerItemLoc = new int[2];
				int[] notifyViewLoc = new int[2];
				view.getLocationOnScreen(recyclerItemLoc);
				parentFragment.get().notifyContainer.getLocationOnScreen(notifyViewLoc);
				// This is the cell's bottom minus the notify container's top, in screen pixels; a
				// cell at y 1500 with height 120 over a container at y 1400 scrolls by 220.
				int delta = recyclerItemLoc[1] + view.getHeight() - notifyViewLoc[1];
				if (delta > 0) {
					parentRecyclerView.get().smoothScrollBy(0, delta);
				}
				// The fragment stays busy for 300 ms; afterwards, if the fragment still exists,
				// cells 24 to 27 are rebound so their margins are recomputed.
				parentFragment.get().isBusy = true;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (parentFragment.get() != null) {
							parentFragment.get().isBusy = false;
							notifyItemRangeChanged(24, 4);
						}
					}
				}, 300);
			}
		});
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		final GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

		if(getItemViewType(position) == ITEM_TYPE_FUTURE_DAY) {
			// Only future cells get a number, which is one-based, and the last cell adds a plus,
			// so position 10 shows "11" and position 27 shows "28+".
			holder.dayNumber.setText((position + 1) + ((getItemCount() - 1) == position ? "+" : ""));
		}
		holder.selector.setVisibility((position == selectedIndex) ? View.VISIBLE : View.INVISIBLE);
		if (parentRecyclerView != null && parentRecyclerView.get() != null && parentFragment.get() != null) {

			// The flag is cleared on the first bind of the counter cell, and the click 400 ms
			// later runs the click listener, which selects that cell.
			if (parentFragment.get().isFirstTimeShow && position == user.dailyGiftConsistentCounter) {
				parentFragment.get().isFirstTimeShow = false;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						holder.itemView.performClick();
					}
				}, 400);
			}

			// While the notify window is visible, each of the last four cells gets a bottom margin
			// of 64 + 92 + 36 = 192 dp, converted to pixels.
			if (parentFragment.get().isNotifyWindowVisible && (position >= 24)) {
				layoutParams.bottomMargin = ChocoApplication.getInstance().convertDPtoPX(64 + 92 + 36);
			} else {
				// Otherwise the margin animates from its current value to 0 over 200 ms, and
				// isBusy is cleared when it reaches 0; a margin already at 0 clears it on the
				// first update.
				parentFragment.get().isBusy = true;
				ValueAnimator va = ValueAnimator.ofInt(layoutParams.bottomMargin, 0);
				va.setInterpolator(new DecelerateInterpolator());
				va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						layoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
						holder.itemView.requestLayout();
						if (layoutParams.bottomMargin == 0 && parentFragment != null && parentFragment.get() != null) {
							((DailyGiftFragment)parentFragment.get()).isBusy = false;
						}
					}
				});
				va.setDuration(200);
				va.start();
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// For example, with counter 3 and today's reward already taken, positions 0 to 3 are taken
		// and 4 to 27 are future days.
		if(position < user.dailyGiftConsistentCounter
				|| (position == user.dailyGiftConsistentCounter && !user.dailyGiftTodayRewardAvailable) ) {
			return ITEM_TYPE_REWARD_TAKEN;
		} else if( position == user.dailyGiftConsistentCounter && user.dailyGiftTodayRewardAvailable ) {
			return ITEM_TYPE_TODAY_REWARD_PENDING;
		} else {
			return ITEM_TYPE_FUTURE_DAY;
		}
	}

	@Override
	public int getItemCount() {
		// The grid always has 28 cells, whatever the length of the streak.
		return 28;
	}

	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean onFailedToRecycleView(ViewHolder holder) {
		// Returning true lets RecyclerView reuse a holder even while its margin animation may
		// still be running.
		return true;
	}

	@Override
	public void onViewRecycled(ViewHolder holder) {

	}
}
