/*
 * Extends AsyncTask with an optional modal progress dialog, shown only when a Context is given and
 * setShowDialog has not turned it off. Each task gets a numeric id and logs how long it ran.
 * Cancelling the dialog also cancels the account service's HTTP requests. Subclasses that override
 * onPostExecute or onCancelled must call super so the dialog is dismissed. executeInThreadPool and
 * executeSerial pick the executor and return the task for chaining.
 */
package ru.beltabex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.util.concurrent.Executor;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

abstract public class LPAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	private static final String TAG = LPAsyncTask.class.getSimpleName();

	protected ProgressDialog mDialog;

	/**
	 * Has an effect only when a non-null context was given; must be set before execution begins.
	 */
	protected boolean showDialog = true;
	private long id;
	/**
	 * Shared counter that each constructor bumps, so the first task gets id 1, the next id 2, and
	 * so on.
	 */
	private static long idInit = 0l;
	private long start;

	private final Context mContext;
	private final CharSequence loadTitle;
	private boolean mCancelable = true;
	private int messageId;

	private static final int DEF_TITLE = R.string.str_exchange_please_wait;
	private static final int DEF_CANCEL = R.string.err_interrupted;

	public void setCancelable(boolean cancelable) {
		this.mCancelable = cancelable;
	}

	public boolean isCancelable() {
		return mCancelable;
	}

	/**
	 * Uses the default wait title and the DEF_CANCEL message id.
	 */
	public LPAsyncTask(Context context) {
		this(context, ChocoApplication.getInstance().getString(
				DEF_TITLE), DEF_CANCEL);
	}

	public LPAsyncTask(Context context, int message) {
		this(context, ChocoApplication.getInstance().getString(
				DEF_TITLE), message);
	}

	public LPAsyncTask(Context context, String message) {
		this(context, message, DEF_CANCEL);
	}

	/**
	 * The message is wrapped in a span that colors its whole length white; the cancel id is kept
	 * in messageId.
	 */
	public LPAsyncTask(Context context, String message, int cancel) {
		super();
		mContext = context;
		messageId = cancel;
		
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		stringBuilder.append(message);
		stringBuilder.setSpan(new ForegroundColorSpan(ChocoApplication.getInstance().getResources().getColor(R.color.white)), 0, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		loadTitle = stringBuilder;
		
		id = ++idInit;
		Log.d(TAG, "**** new LPAsyncTask created, id " + id);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The start time is used by the completion logs, which divide by 1000 with integer
		// division, so 2500 ms is logged as 2 seconds.
		start = System.currentTimeMillis();
		if (null != mContext && showDialog) {
			if (mCancelable) {
				// Back or a touch outside closes the dialog; lpCancel is posted to a Handler on
				// the current thread, so it runs after the cancel callback returns.
				mDialog = ProgressDialog.show(mContext, "", loadTitle, true,
						true, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								if (null != dialog) {
									dialog.cancel();
								}
								new Handler().post(new Runnable() {
									public void run() {
										lpCancel();
									}
								});
							}
						});
			} else {
				// Without the cancelable flag the user cannot close the dialog; it stays until the
				// task completes.
				mDialog = ProgressDialog.show(mContext, "", loadTitle, true);
			}
			mDialog.show();
		}
	}

	/**
	 * Cancels every pending HTTP request of the account service, not only this task's, then
	 * interrupts the worker through cancel(true).
	 */
	public void lpCancel() {
		ChocoApplication.getInstance().getAccountService().cancelAllHttpRequests();
		cancel(true);
	}

	@Override
	protected void onPostExecute(Result result) {
		Log.d(TAG, "**** LPAsyncTask id " + id + " completed in "
				+ (System.currentTimeMillis() - start) / 1000 + " seconds");
		try {
			if (null != mDialog) {
				if (mDialog.isShowing() && mDialog.isShowing())
					mDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	protected void onCancelled(Result result) {
		Log.d(TAG, "**** LPAsyncTask id " + id + " cancelled in "
				+ (System.currentTimeMillis() - start) / 1000 + " seconds");
		try {
			if (null != mDialog && mDialog.isShowing())
				mDialog.dismiss();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	public LPAsyncTask<Params, Progress, Result> executeInThreadPool(
			Params... params) {
		// Thread-pool tasks may run in parallel with each other, while executeSerial queues them
		// one after another.
		return executeTask(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public LPAsyncTask<Params, Progress, Result> executeSerial(
			Params... params) {
		return executeTask(AsyncTask.SERIAL_EXECUTOR, params);
	}

	private LPAsyncTask<Params, Progress, Result> executeTask(
			Executor executor, Params... params) {
		try {
			try {
				// An IllegalStateException, thrown when the task was already started, is printed
				// and rethrown, then logged by the outer catch. Any other throwable falls back to
				// execute. No Exception leaves this method.
				executeOnExecutor(executor, params);
			} catch (final IllegalStateException e) {
				e.printStackTrace();
				throw e;
			} catch (Throwable e) {
				execute(params);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return this;
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

}
