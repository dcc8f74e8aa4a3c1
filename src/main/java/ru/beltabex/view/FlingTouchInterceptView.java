/*
 * A RelativeLayout that forwards touch events to registered row views, normally FlingListItemView,
 * so rows see swipes that a child list would otherwise take. onInterceptTouchEvent offers each
 * event to the rows and takes the gesture once one accepts it. onTouchEvent then forwards events
 * to flinged rows and keeps the shared deleteModeIsActive flag in step with them. It also resets
 * rows out of delete mode on release and prunes rows that no longer have a parent.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Iterator;

import ru.beltabex.app.R;

/**
 * FlingTouchInterceptView
 * Intercept touch event and fire up
 * onTouch to listeners (implicity for onFling)
 * 
 */
public class FlingTouchInterceptView extends RelativeLayout {
    
    private Context mContext;
    
    /**
     * Used as a set: each key and its value are the same view.
     */
    private HashMap<ViewGroup, ViewGroup> listener = new HashMap<>();
    
    /**
     * Rows found without a parent during onTouchEvent are collected here and removed after the
     * loop, so the map is not changed while it is being iterated.
     */
    public HashMap<ViewGroup, ViewGroup> markToRemove = new HashMap<>();
    
    public boolean deleteModeIsActive = false;

    public FlingTouchInterceptView(Context context) {
        super(context);
        this.mContext = context;
    }

    public FlingTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public FlingTouchInterceptView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }
    
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In delete mode every event is intercepted and rows are not offered it here. Otherwise
        // the first row that returns true stops the loop, and this layout takes the gesture.
        boolean result = deleteModeIsActive || super.onInterceptTouchEvent(event);
        
        boolean isMoreEvents  = false;
        synchronized (listener) {
            Iterator<ViewGroup> rows = listener.values().iterator();
            
            while (rows.hasNext()) {
                ViewGroup item = rows.next();
                if(!deleteModeIsActive) {
                    isMoreEvents |= item.onTouchEvent(event);
                }
                if(isMoreEvents) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
       
        boolean isMoreEvents  = false;
        boolean needSetDeleteMode = false;
        boolean resetState = false;
        boolean deleteModeState = deleteModeIsActive;
        
        synchronized (listener) {
            Iterator<ViewGroup> rows = listener.values().iterator();
            while (rows.hasNext()) {
                ViewGroup item = rows.next();
                if(item instanceof FlingListItemView) {
                    FlingListItemView itemView =  (FlingListItemView) item;
                    if(item.getParent()== null) {
                        markToRemove.put(item, item);
                        continue;
                    }
                    // Only rows within one position of the visible range are handled. Example:
                    // first visible 3 and last 8 allows positions 2 to 9. This cast requires each
                    // row's parent to be a ListView.
                    if(itemView.position >=
                    ((ListView) item.getParent()).getFirstVisiblePosition() - 1 &&
                            itemView.position <=
                            ((ListView) item.getParent()).getLastVisiblePosition() + 1) {
                            
                        // Flinged rows receive the event, but in delete mode only a row that is
                        // itself in delete mode does.
                        if(itemView.isFlinged &&
                                (!deleteModeIsActive ||
                                        (deleteModeIsActive && itemView.deleteModeIsActive))) {
                            item.onTouchEvent(event);
                            isMoreEvents = true;
                        }
                        if(event.getAction() == MotionEvent.ACTION_DOWN ||
                                event.getAction() == MotionEvent.ACTION_MOVE) {
                            ;
                        } else {
                            // On a release, an idle row in delete mode is animated back to its
                            // normal state, which marks this touch as a reset.
                            if(deleteModeIsActive) { // if delete mode is active and user
                                                     // touch onto another ListItem
                                                     // reset delete mode state
                                if((itemView.deleteModeIsActive && !itemView.underAnimation)) {
                                    View v = (View) item.findViewById(R.id.flinge_container);
                                    itemView.resetViewState(v,
                                            true,
                                            false, false);
                                    isMoreEvents = false;
                                             
                                    resetState = true;
                                            
                                } else if(itemView.deleteModeIsActive) {
                                    deleteModeState = true;
                                }
                            } else if(itemView.deleteModeIsActive) { // set active delete mode (one)
                                deleteModeState =  true;
                            }
                        }
                        if(itemView.deleteModeIsActive) {
                            needSetDeleteMode = true;     
                        }
                        if(isMoreEvents && !deleteModeIsActive) {
                            ;
                        }
                    }
                }
            }
            // Starts from the previous flag and turns true if any handled row is still in delete
            // mode.
            deleteModeIsActive = deleteModeState;
        }
        // Delete mode is cleared when a row was reset or when no handled row is in delete mode.
        if(resetState || !needSetDeleteMode) {
            deleteModeIsActive = false;
        }

        // remove inactive ListItem 
        synchronized (markToRemove) {
             Iterator<ViewGroup> rows = markToRemove.keySet().iterator();
             while (rows.hasNext()) {
                 ViewGroup item = rows.next();
                 listener.remove(item);
             }
             markToRemove.clear();
        }
        
        // no list items left: leave delete mode
        if(listener.size() == 0) {
            deleteModeIsActive = false;
        }
               
        // Returning true keeps the following events of the gesture coming to this view.
        result = isMoreEvents || deleteModeIsActive || result;
        return result;
    }
    
    public synchronized HashMap<ViewGroup, ViewGroup> getListenersList() {
        // Returns the live map, so changes through it affect forwarding directly.
        return listener;
    }
    
    public synchronized void addTouchListener(ViewGroup v) {
        listener.put(v, v);
    }
    
    public synchronized void clearTouchListenerList() {
        // Drops every row and leaves delete mode.
        listener.clear();
        deleteModeIsActive = false;
    }    
}
