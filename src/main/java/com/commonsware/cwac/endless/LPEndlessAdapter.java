package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's endless adapter (after cwac EndlessAdapter): wraps a ListAdapter and, while
 * keepOnAppending is set, adds a pending row (at the bottom, or at the top with fromTop). When
 * that row is shown, cacheInBackground runs on a worker thread, then appendCachedData and
 * cleanUpAppendTask run on the main thread.
 */
public abstract class LPEndlessAdapter extends BaseAdapter {
	private static final String TAG = LPEndlessAdapter.class.getSimpleName();
	/**
	 * One cached pool is shared by every adapter instance.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Results are handed to the main thread, since appendCachedData and notifyDataSetChanged touch
	 * the list.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// the load comes from a pull to refresh
	public AtomicBoolean fromPull = new AtomicBoolean(false);
	// true until the first appendCachedData
	public AtomicBoolean is1stCall = new AtomicBoolean(true);
	public AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	// the load was started by the app, not by scrolling
	public AtomicBoolean manualUpdate = new AtomicBoolean(false);

	private final Context context;
	private final ListAdapter wrapped;
	private final int pendingResource;
	private final AtomicBoolean taskRunning = new AtomicBoolean(false);
	private boolean fromTop = false;

	public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		this.context = context;
		this.wrapped = wrapped;
		this.pendingResource = pendingResource;
		// Changes in the wrapped adapter are forwarded, so the list sees them through this
		// adapter.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	// Runs on a worker thread; returns whether more data may follow.
	protected abstract boolean cacheInBackground() throws Exception;

	// Runs on the main thread after a successful cacheInBackground.
	protected abstract void appendCachedData();

	// Hook for callers before a (re)load.
	public void prepareAppendTask() {
	}

	// Runs on the main thread when an append task ends.
	protected void cleanUpAppendTask() {
	}

	protected View getPendingView(ViewGroup parent) {
		return LayoutInflater.from(context).inflate(pendingResource, parent, false);
	}

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public ListAdapter getAdapter() {
		return wrapped;
	}

	public void setFromTop(boolean fromTop) {
		this.fromTop = fromTop;
	}

	public boolean getFromTop() {
		return fromTop;
	}

	public void restartAppending() {
		keepOnAppending.set(true);
		notifyDataSetChanged();
	}

	private boolean isPendingPosition(int position) {
		if (!keepOnAppending.get())
			return false;
		// With fromTop the pending row is position 0; otherwise it is the position equal to
		// wrapped.getCount().
		return fromTop ? position == 0 : position >= wrapped.getCount();
	}

	private int wrappedPosition(int position) {
		// Example: fromTop with 5 wrapped items gives a count of 6, and position 3 shows wrapped
		// item 2.
		return fromTop && keepOnAppending.get() ? position - 1 : position;
	}

	@Override
	public int getCount() {
		// The pending row is counted only while keepOnAppending is set.
		return wrapped.getCount() + (keepOnAppending.get() ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPendingPosition(position) ? null : wrapped.getItem(wrappedPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return isPendingPosition(position) ? -1 : wrapped.getItemId(wrappedPosition(position));
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the pending view out of recycling, so a wrapped row never
		// gets it as convertView.
		return isPendingPosition(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(wrappedPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because the pending row is disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPendingPosition(position) && wrapped.isEnabled(wrappedPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPendingPosition(position)) {
			View pending = getPendingView(parent);
			// Each bind of the pending row tries to start a load; the guard below keeps it to one
			// at a time.
			startAppendTask();
			return pending;
		}
		return wrapped.getView(wrappedPosition(position), convertView, parent);
	}

	private void startAppendTask() {
		// Only the caller that flips false to true starts a task; calls during a running task
		// return at once.
		if (!taskRunning.compareAndSet(false, true))
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean result;
				Exception error = null;
				try {
					result = cacheInBackground();
				} catch (Exception e) {
					Log.e(TAG, "cacheInBackground", e);
					// A failure is treated as the end of the data: the pending row goes away and
					// appendCachedData is skipped, but cleanUpAppendTask still runs.
					result = false;
					error = e;
				}
				final boolean keepOn = result;
				final boolean failed = error != null;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						keepOnAppending.set(keepOn);
						if (!failed)
							appendCachedData();
						cleanUpAppendTask();
						manualUpdate.set(false);
						// Cleared before the notify, so rebinding a pending row can start the next
						// load.
						taskRunning.set(false);
						notifyDataSetChanged();
					}
				});
			}
		});
	}
}
