/*
 * A list row that can be swiped left to slide its flinge_container child and reveal a delete
 * button. While the finger moves left past FLING_TRESHOLD, onTouchEvent shifts the container by
 * changing its margins. On release past half of DELETE_BUTTON_TRESHOLD the row enters delete mode,
 * and resetViewState animates the container back to 0 or to the delete position, then fixes the
 * final margins after ANIM_DURATION. A press and release on delete_user_button slides the row
 * back, collapses its height and calls the registered OnDeleteButtonTouch once. The public flags
 * are read by FlingTouchInterceptView, which forwards touches to rows.
 */
package ru.beltabex.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ru.beltabex.adapter.ContactListAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

/**
 * FlingListItemView
 * Fling functionality
 * 
 */
public class FlingListItemView extends RelativeLayout {

    private static final int ANIM_DURATION = 300;

    /**
     * These static values are read from resources when the class loads, so the application
     * instance must already exist. DELETE_BUTTON_TRESHOLD comes from the row height dimension and
     * serves as the distance the container shifts to reveal the delete button.
     */
    private static float FLING_TRESHOLD = ChocoApplication.getInstance()
            .getResources().getDimensionPixelSize(R.dimen.fling_treshold);

    private static float DELETE_BUTTON_TRESHOLD = ChocoApplication.getInstance()
            .getResources().getDimensionPixelSize(R.dimen.user_list_row_height);

    private Context mContext;

    private float currentDelta;

    /**
     * NaN means no gesture start has been recorded. resetViewState sets it back to NaN.
     */
    private float historicX = Float.NaN, historicY = Float.NaN;

    /**
     * True while the row is being swiped or is in delete mode.
     */
    public boolean isFlinged = false;

    /**
     * True while a reset animation runs. During that time touches are not processed.
     */
    public boolean underAnimation = false;

    public boolean deleteModeIsActive = false;

    /**
     * Stays -1 until addOnDeleteButtonTouchListener sets it. The value is passed back to the
     * delete listener.
     */
    public int position = -1;

    public interface OnDeleteButtonTouch {
        void onDeleteButtonTouch(int position);
    }

    private OnDeleteButtonTouch onDeleteButtonTouchListener;

    private boolean deleteButtonTouchedDown = false;

    public FlingListItemView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public FlingListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    public FlingListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initView();
    }

    private void initView() {
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result = false;
        // Returning isFlinged keeps claiming the gesture for a row that was being swiped when the
        // animation started.
        if (underAnimation) {
            return isFlinged;
        }
        View v = findViewById(R.id.flinge_container);

        // These are screen bounds from getOnScreenLeft/Top, compared against raw event
        // coordinates. Once the row is flinged, the vertical bounds are ignored, so a finger
        // drifting up or down keeps the swipe going.
        int left = getOnScreenLeft(this);
        int top = getOnScreenTop(this);
        int right = left + this.getWidth();
        int bottom = top + this.getHeight();

        // check that touch event is into view of this
        if (!deleteModeIsActive && event.getRawX() > left
                && event.getRawX() < right &&
                (isFlinged ||
                 (event.getRawY() > top && event.getRawY() < bottom))) {

            RelativeLayout.LayoutParams layoutParams = (LayoutParams) v
                    .getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    historicX = event.getRawX();
                    historicY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move counts only if it is leftward of the down point. The first one must
                    // exceed FLING_TRESHOLD, and historicX is then reset to X+1 so the container
                    // starts 1 px off instead of jumping. Example: down at 500, threshold 30, move
                    // to 460 gives delta 1. A later move to 400 gives delta 61, so rightMargin is
                    // 61 and leftMargin is -61.
                    if (!Float.isNaN(historicX) && (event.getRawX() < historicX)
                            && (isFlinged || (historicX - event.getRawX() > FLING_TRESHOLD))) {
                        result = true;
                        if (!isFlinged) {
                            historicX = event.getRawX() + 1;
                        }
                        currentDelta = historicX - event.getRawX();

                        layoutParams.rightMargin = (int) currentDelta;
                        layoutParams.leftMargin = (int) currentDelta * -1;

                        v.setLayoutParams(layoutParams);
                        break;
                    }
                    // Moves to the right, or moves still under the threshold, keep the gesture
                    // only if the row is already flinged.
                    result = isFlinged;
                break;
                default:
                    // Handles up, cancel and any other action. Example: with a row height of 120,
                    // the finger must end more than 60 px left of the down point. A NaN historicX
                    // makes the comparison false.
                    if (historicX - event.getRawX() > DELETE_BUTTON_TRESHOLD / 2) {
                        deleteModeIsActive = true;
                    }

                    // resetViewState then animates to the delete position or back to 0, depending
                    // on deleteModeIsActive.
                    resetViewState(v, false, false, false);
                    break;
            }
        }
        // Delete mode keeps the row reported as flinged, which makes FlingTouchInterceptView keep
        // forwarding events to it.
        isFlinged = result || deleteModeIsActive;

        // In delete mode the swipe branch is skipped and only the delete button is tracked. A
        // press inside it arms the button and a release still inside triggers deletion. Leaving
        // the button disarms it, so pressing and then dragging out cancels.
        if (deleteModeIsActive) {
            View deleteView = findViewById(R.id.delete_user_button);

            left = getOnScreenLeft(deleteView);
            top = getOnScreenTop(deleteView);
            right = left + deleteView.getWidth();
            bottom = top + deleteView.getHeight();

            // if touch down event on Delete Button
            if (event.getRawX() > left && event.getRawX() < right
                    && event.getRawY() > top && event.getRawY() < bottom) {
                if (event.getAction() == MotionEvent.ACTION_DOWN &&
                        !deleteButtonTouchedDown) {
                    deleteButtonTouchedDown = true;
                } else if (deleteButtonTouchedDown &&
                        event.getAction() == MotionEvent.ACTION_UP) { // on touch up
                    resetViewState(v, true, false, true);
                }
            } else {
                deleteButtonTouchedDown = false;
            }
        }

        return result;
    }

    /**
     * reset View state (default position, no scroll, restore margins)
     * @param v
     * @param restoreDefaultState
     * @param noAnimation
     */
    public void resetViewState(final View v,
            final boolean restoreDefaultState,
            boolean noAnimation, final boolean deleteItemAfterAnim) {
            
        // don't bite animation
        if(!noAnimation && underAnimation) {
            return;
        }
        
        historicX = Float.NaN;
        historicY = Float.NaN;

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) v
                    .getLayoutParams();

        // The margins are zeroed now, and the translate animation starts from the old margin, so
        // nothing jumps. Example: a leftMargin of -80 animates from -80 to 0, or to the delete
        // position.
        float fromX = layoutParams.leftMargin;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        v.setLayoutParams(layoutParams);

        float toX = 0;

        // restore default state with no animation
        if (noAnimation) {
            // Clears every flag at once. The delayed runnable then runs with a delay of 0.
            isFlinged = false;
            deleteModeIsActive = false;
            underAnimation = false;
        } else {
            // set fromX and toX
            if (restoreDefaultState) {
                // animate back from the delete button position
                fromX = -DELETE_BUTTON_TRESHOLD;

                toX = 0;
            } else if (deleteModeIsActive) {
                toX = -DELETE_BUTTON_TRESHOLD;
            }

            TranslateAnimation anim = new TranslateAnimation(fromX, toX, 0, 0);
            anim.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    underAnimation = true;
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    underAnimation = false;
                }
            });
            v.clearAnimation();
            anim.setDuration(ANIM_DURATION);
            // Fill-after holds the end offset until the runnable clears the animation and sets
            // matching margins.
            anim.setFillAfter(true);
            v.startAnimation(anim);
            
            if(deleteItemAfterAnim) { // animate view group height decreasing
                // Shrinks the row's height linearly to exactly 0 over the same duration. Example:
                // a height of 120 is 60 at half time.
                final int height = getHeight();
                Animation heightAnim = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime,
                            Transformation t) {
                        getLayoutParams().height = 
                                (interpolatedTime == 1 ?
                                        0 :
                                            height - (int) (height * interpolatedTime));
                        requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                heightAnim.setDuration(ANIM_DURATION);
                heightAnim.setFillAfter(true);
                startAnimation(heightAnim);
            }
            
        }
        
        // Runs after ANIM_DURATION, or at once with noAnimation, and replaces the animated offset
        // with real margins. These are 0 after a restore or a plain swipe, and -D/+D in delete
        // mode.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                underAnimation = false;

                ContactListAdapter adapter = null;
                boolean hasListParent = false;

                if (getParent() != null && (getParent() instanceof ListView)) {
                    ListView parent = (ListView) getParent();
                            
                    if (hasListParent) {
                        adapter = ((ContactListAdapter) parent.getAdapter());
                    }
                }
                RelativeLayout.LayoutParams layoutParams = (LayoutParams) v
                        .getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                if (restoreDefaultState) { // default and flinged state
                    if (hasListParent) {
                        adapter.activeDeleteModePosition = -1;
                    }

                    deleteModeIsActive = false;
                    isFlinged = false;

                } else if (deleteModeIsActive) { // delete button state
                    if (hasListParent) {
                        adapter.activeDeleteModePosition = position;
                    }

                    // These margins match the end of the animation, so clearing it below leaves
                    // the container where it was.
                    layoutParams.leftMargin = (int) -DELETE_BUTTON_TRESHOLD;
                    layoutParams.rightMargin = (int) DELETE_BUTTON_TRESHOLD;
                } else { // flinged state
                    isFlinged = false;
                }
                v.clearAnimation();
                v.setLayoutParams(layoutParams);
                invalidate();
                requestLayout();
                
                // call onDeleteButtonTouchListener.onDeleteButtonTouch
                // when delete button is touched 
                if(deleteItemAfterAnim && onDeleteButtonTouchListener != null) {
                    onDeleteButtonTouchListener.onDeleteButtonTouch(position);
                    deleteButtonTouchedDown = false;
                    onDeleteButtonTouchListener = null;
                }
                
            }
        }, noAnimation ? 0 : ANIM_DURATION);
    }

    public void addOnDeleteButtonTouchListener(int position,
            OnDeleteButtonTouch listener) {
        this.position = position;
        this.onDeleteButtonTouchListener = listener;
    }

    /**
     * Adds up getLeft() through each parent until the parent is the root view, which gives the
     * position within the root view. Scroll offsets are not included, and a null view gives 0.
     */
    private int getOnScreenLeft(View view) {
        int left;
        if (view == null) {
            left = 0;
        } else if (view.getParent() == view.getRootView()) {
            left = view.getLeft();
        } else {
            int parentLeft = getOnScreenLeft((View) view.getParent());
            left = parentLeft + view.getLeft();
        }
        return left;
    }

    /**
     * Same sum as getOnScreenLeft, using getTop().
     */
    private int getOnScreenTop(View view) {
        int top;
        if (view == null) {
            top = 0;
        } else if (view.getParent() == view.getRootView()) {
            top = view.getTop();
        } else {
            int parentTop = getOnScreenTop((View) view.getParent());
            top = parentTop + view.getTop();
        }
        return top;
    }
}
