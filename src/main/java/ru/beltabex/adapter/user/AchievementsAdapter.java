/*
 * Shows each achievement from the application-wide achievement map as a row with its badge, reward
 * text, description and progress. A row shows either a collect button, when the achievement is
 * ready to earn and not yet earned, or a progress bar. Tapping collect while the fragment allows
 * clicks runs a background earn request and blocks further item clicks on the fragment. On success
 * it updates the achievement in place and rebinds every row; on failure it shows the error and
 * re-enables the button. The progress bar width is set 50 ms after binding, from the ratio of
 * counter to target.
 */
package ru.beltabex.adapter.user;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.ChocoResponse;
import ru.beltabex.data.Achievement;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.fragment.user.me.AchievementsFragment;
import ru.beltabex.util.http.LPAsyncTask;

public class AchievementsAdapter extends RecyclerView.Adapter<AchievementsAdapter.ViewHolder> {

	/**
	 * Looks up the row's child views once per inflated view_row_achievements layout, so binding
	 * only sets their values.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		ImageView badgeIcon;
		TextView creditsAmount;
		TextView title;
		TextView descr;
		TextView progress;

		ImageView progressBar;
		ImageView progressBarBase;
		Button collectButton;
		ViewGroup progressBarContainer;

		public ViewHolder(View itemView) {
			super(itemView);
			badgeIcon = itemView.findViewById(R.id.badge_image);
			creditsAmount = itemView.findViewById(R.id.credits_amount);
			title = itemView.findViewById(R.id.achievement_title);
			descr = itemView.findViewById(R.id.achievement_description);
			progress = itemView.findViewById(R.id.achievement_progress);
			progressBarBase = itemView.findViewById(R.id.achievements_progress_base);
			progressBar = itemView.findViewById(R.id.achievements_progress_bar);
			progressBarContainer = itemView.findViewById(R.id.progress_bar_container);
			collectButton = itemView.findViewById(R.id.collect_button);
		}
	}

	/**
	 * Held weakly so the adapter does not keep the fragment alive; the click handler checks for
	 * null before each use.
	 */
	private WeakReference<AchievementsFragment> parentFragment;
	private final LayoutInflater mInflater;
	private HashSet<String> alreadyLoaded;
	private WeakReference<RecyclerView> parentRecyclerView;
	private int selectedIndex;

	/**
	 * Positions in the adapter index into this list, so its order is the display order.
	 */
	private ArrayList<Achievement> achievementsList;
	private User user;
	private int cellWidth;
	private int columnNumber;

	public AchievementsAdapter(AchievementsFragment caller, RecyclerView mRecyclerView) {
		super();

		alreadyLoaded = new HashSet<>();
		selectedIndex = -1;
		achievementsList = new ArrayList<Achievement>();

		parentFragment = new WeakReference<AchievementsFragment>(caller);
		parentRecyclerView = new WeakReference<RecyclerView>(mRecyclerView);

		mInflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Ids come from achievementId in getItemId, so each achievement in the map needs a
		// distinct id.
		setHasStableIds(true);
		user = ChocoApplication.getInstance().getAccountService().getUser();
		// Copies the shared map before iterating, so the list follows the map's iteration order at
		// construction; entries added to the map later do not appear.
		Map<Integer, Achievement> achMap = new LinkedHashMap<>(ChocoApplication.achievementsMap);
		for(Integer key : achMap.keySet()) {
			achievementsList.add(achMap.get(key));
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

		View itemView = mInflater.inflate(R.layout.view_row_achievements, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		final Achievement achievement = achievementsList.get(position);
		// The active icon is used whenever the achievement is ready to earn, whether or not it has
		// been earned.
		holder.badgeIcon.setImageResource(achievement.isReadyToEarn() ? achievement.getAchievementActiveResId() : achievement.getAchievementInactiveResId());
		holder.creditsAmount.setText(achievement.getRewardDescription());
		holder.title.setText(achievement.getTitle());
		holder.descr.setText(achievement.getDescription());
		holder.progress.setText(achievement.getCurrentProgress());

		// This visibility and the progress container's are always opposite: ready and not earned
		// shows only the button, any other state shows only the progress bar.
		holder.collectButton.setVisibility(
				achievement.isReadyToEarn() && !achievement.isEarned() ? View.VISIBLE : View.GONE);

		holder.progressBarContainer.setVisibility(
				achievement.isReadyToEarn() && !achievement.isEarned()  ? View.GONE : View.VISIBLE);
		// A recycled holder may keep the button disabled by an earlier collect.
		holder.collectButton.setEnabled(true);
		holder.collectButton.setAlpha(1.0f);

		// The listener is replaced on every bind, so it always captures the achievement and holder
		// of the current position.
		holder.collectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clicks are ignored once the fragment is gone or has item clicks turned off;
				// launching the task turns them off.
				if (parentFragment != null && parentFragment.get() != null
						&& parentFragment.get().isAllowItemClick()) {

					LPAsyncTask<Void, Void, ChocoResponse> task = new LPAsyncTask<Void, Void, ChocoResponse>(ChocoApplication.getInstance()) {

						@Override
						protected void onPreExecute() {
							showDialog = false;
							super.onPreExecute();
							// The button is dimmed and disabled while the request runs, so one row
							// cannot send the same earn request twice.
							holder.collectButton.setEnabled(false);
							holder.collectButton.setAlpha(0.5f);
						}

						@Override
						protected ChocoResponse doInBackground(Void... params) {
							// Runs off the main thread and returns the server response for this
							// achievement's id.
							return ChocoApplication.getInstance().getAccountService().earnUserAchievement(
									achievement.achievementId);
						}

						@Override
						protected void onPostExecute(ChocoResponse result) {
							super.onPostExecute(result);
							if (result.ok) {
								// Both timestamps are set to the local time, and every row is
								// rebound so it reflects the changed achievement.
								achievement.earnedTimestamp = System.currentTimeMillis();
								achievement.rewardTimestamp = System.currentTimeMillis();
								notifyDataSetChanged();

							} else {
								// On failure the error is shown and the button restored to full
								// opacity, so the user can retry.
								ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
								holder.collectButton.setEnabled(true);
								holder.collectButton.setAlpha(1.0f);
							}
						}
					};

					task.executeInThreadPool();
					((AchievementsFragment) parentFragment.get()).setAllowItemClick(false);
				}
			}
		});

		// Resize the progress bar once the base view has been laid out
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Float division keeps the fraction; for example, counter 3 of toEarnCounter 10
				// gives 0.3, and a 200 px base gives a 60 px bar after truncation to int.
				float div = ((float) achievement.counter) / achievement.toEarnCounter;
				holder.progressBar.getLayoutParams().width = (int) (holder.progressBarBase.getWidth() * div);
				holder.progressBar.invalidate();
				holder.progressBar.requestLayout();
			}
		}, 50);
	}

	@Override
	public int getItemCount() {
		return achievementsList.size();
	}

	@Override
	public long getItemId(int position) {
		// Matches setHasStableIds(true): an item keeps its id even if its position changes.
		return achievementsList.get(position).achievementId;
	}

	@Override
	public boolean onFailedToRecycleView(ViewHolder holder) {
		// Returning true lets RecyclerView reuse a holder even if it still has transient state,
		// such as a running animation.
		return true;
	}

	@Override
	public void onViewRecycled(ViewHolder holder) {

	}
}
