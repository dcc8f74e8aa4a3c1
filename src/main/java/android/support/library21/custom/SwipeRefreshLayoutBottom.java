/*
 * Container that turns an upward drag past the end of its first child into a refresh request.
 * onInterceptTouchEvent takes over the gesture only when the child can no longer scroll down and
 * the finger has moved up by more than the touch slop. onTouchEvent then tracks dragDistance, and
 * a release beyond threshold sets refreshing and calls the listener. While refreshing, both touch
 * methods return false, so the owner must call setRefreshing(false) to hide the spinner and allow
 * the next pull. dispatchDraw paints an arc near the bottom that follows dragDistance, or a
 * rotating arc while refreshing.
 */
package android.support.library21.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull to refresh from the bottom: when the child can't scroll further down, an upward drag
 * longer than the threshold calls onRefresh. A spinning arc near the bottom edge shows the drag
 * and the refresh.
 */
public class SwipeRefreshLayoutBottom extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Both sizes are in dp and are scaled by screen density in the constructor; at density 2 the
	 * pull must exceed 128 px and the indicator is placed 64 px up.
	 */
	private static final float DRAG_THRESHOLD_DP = 64;
	private static final float INDICATOR_SIZE_DP = 32;

	private OnRefreshListener listener;
	private boolean refreshing = false;
	private boolean dragging = false;
	private float downY;
	/**
	 * Upward travel in px since the down event, never negative; it drives the arc until
	 * setRefreshing(false) zeroes it.
	 */
	private float dragDistance;
	private final int touchSlop;
	private final float threshold;
	private final float indicatorSize;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public SwipeRefreshLayoutBottom(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = DRAG_THRESHOLD_DP * density;
		indicatorSize = INDICATOR_SIZE_DP * density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * density);
		paint.setColor(Color.rgb(0x21, 0x96, 0xf3));
		setWillNotDraw(false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	// Only sets the state; the listener is not called.
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		// Zeroing the distance when refreshing ends also hides the arc, since dispatchDraw draws
		// nothing when neither value is set.
		if (!refreshing)
			dragDistance = 0;
		invalidate();
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	private View getTarget() {
		// Only the first child is checked for scrolling.
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	private boolean canChildScrollDown() {
		View target = getTarget();
		return target != null && target.canScrollVertically(1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is made to fill the padded area exactly, so children overlap.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// downY is also read by onTouchEvent: once this returns true the later move events go
		// there, so the down recorded here is the start of the drag.
		if (!isEnabled() || refreshing || canChildScrollDown())
			return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only upward motion counts: a down at y=500 and a move to y=480 with a slop of 16
				// gives 20 > 16, and the gesture is taken.
				if (downY - ev.getY() > touchSlop)
					dragging = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	// A list at its end leaves the upward drag to this layout.
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		// A request to allow interception always passes up.
		if (!disallow || canChildScrollDown())
			super.requestDisallowInterceptTouchEvent(disallow);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false while refreshing leaves the touch with the child.
		if (!isEnabled() || refreshing)
			return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// This is reached when no child consumed the down, so the drag starts here.
				downY = ev.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				dragDistance = Math.max(0, downY - ev.getY());
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				dragDistance = Math.max(0, downY - ev.getY());
				dragging = false;
				// At density 2, a release 150 px above the down starts a refresh; at 100 px it
				// only clears the arc.
				if (dragDistance > threshold) {
					setRefreshing(true);
					if (listener != null)
						listener.onRefresh();
				} else {
					setRefreshing(false);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				setRefreshing(false);
				return true;
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!refreshing && dragDistance <= 0)
			return;
		float cx = getWidth() / 2f;
		// The arc sits one indicatorSize above the bottom edge, with a radius of a third of it: at
		// density 2 the centre is 64 px up and the radius is about 21 px.
		float cy = getHeight() - indicatorSize;
		float radius = indicatorSize / 3f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		if (refreshing) {
			// The start angle moves 0.36 degrees per millisecond, one turn per second;
			// invalidating on each animation frame keeps it spinning.
			float start = (System.currentTimeMillis() % 1000) * 0.36f;
			canvas.drawArc(oval, start, 270, false, paint);
			postInvalidateOnAnimation();
		} else {
			// The sweep grows with the pull: half the threshold draws 180 degrees from the top,
			// capped at a full circle.
			canvas.drawArc(oval, -90, 360 * Math.min(1f, dragDistance / threshold), false, paint);
		}
	}
}
