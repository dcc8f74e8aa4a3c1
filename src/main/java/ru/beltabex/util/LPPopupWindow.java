/*
 * Shows a PopupWindow whose content is inflated from a layout resource on every show. Callers
 * register click listeners or text watchers by view id, and optionally save-state and
 * configuration hooks, before calling show(). show() runs init(), which sizes the window, inflates
 * the layout, attaches every registered listener to the new views and fires the configuration
 * hook. It then posts showAtLocation to a Handler. reInit() rebuilds the popup in place: it fires
 * the save-state hook, dismisses without notifying the dismiss listener and shows again, while
 * errors during showing are logged to Flurry instead of thrown.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.ui.UserHomeActivity;

public class LPPopupWindow extends PopupWindow {

    /**
     * Set the View listener of this
     * @param viewId
     * @param listener
     */
    public void addViewListener(int viewId, Object listener) {
        // Registrations are kept by id and re-applied by init() on every show(), because each show
        // inflates a fresh content view. A second listener for the same id replaces the first.
        // Only View.OnClickListener and TextWatcher objects have any effect, as setListener shows.
        listeners.put(viewId, listener);
    }
    
    /**
     * set onSaveState listener
     * @param onSaveState
     */
    public void addOnSaveStateListener(onSaveState onSaveState) {
        // Only one hook is kept, so a later call replaces the earlier one. It runs at the start of
        // reInit(), while the old content views still exist.
        this.onSaveStateListener = onSaveState;
    }
    
    /**
     * set OnConfigurationChanged listener
     * @param onConfigurationChange
     */
    public void addOnConfigurationChangedListener ( onConfigurationChanged onConfigurationChange) {
        // The hook runs from init() after the new content view is set and its listeners are
        // attached, so it can work with the freshly inflated views.
        this.onConfigurationChangedListener = onConfigurationChange;
    }
    
    /**
     * ReInit this (dismiss and show again without notifying the dismiss listener)
     */
    public void reInit() {
        // This fires first so the hook can read values from the current content views, for example
        // into stateKeeper, before show() replaces them.
        if(onSaveStateListener != null) {
            onSaveStateListener.onSaveState();
        }
        
        // don't call this.onDismiss()
        setOnDismissListener(null);
        dismiss();
        setOnDismissListener(onDismissListener);

        // show() inflates a new layout, so view references taken before this call no longer point
        // into the content.
        show();
    }
    
    /**
     * Height = Width of the device screen 
     */
    public static final int POPUP_WINDOW_TYPE_FULL_SCREEN = 0;
    
    /**
     * Height = Width of the wrapped view;
     */
    public static final int POPUP_WINDOW_TYPE_WINDOW = 1;

    /**
     * The activity supplies the view group, the inflater, the status bar height and the anchor
     * view for showAtLocation.
     */
    private Activity context;

    /**
     * This view is looked up in the activity only so the inflater can build layout params for the
     * layout's root.
     */
    private int viewGroupId;

    private int layoutId;

    /**
     * Holds one of the POPUP_WINDOW_TYPE constants. The full screen type sets the size in init()
     * and is offset by the status bar in show(). Any other value keeps the size the caller set and
     * places the window at posX/posY.
     */
    private int windowType;

    private OnDismissListener onDismissListener;

    private HashMap<Integer, Object> listeners = new HashMap<>();

    /**
     * Lives as long as this popup object and so survives reInit(), which lets the hooks carry
     * values across a rebuild.
     */
    public Bundle stateKeeper = new Bundle();

    public interface onSaveState {
        void onSaveState();
    }

    public interface onConfigurationChanged {
        void onConfigurationChanged();
    }

    private onSaveState onSaveStateListener;

    private onConfigurationChanged onConfigurationChangedListener;
    
    /**
     * These offsets are passed to showAtLocation only for windows that are not full screen.
     */
    private int posX, posY;
    
    /**
     * This is read only for full screen windows on tablets.
     */
    private boolean reduceWindowSizeForTablets = true;
    
    private int animStyle = R.style.pop_animation;
    
    //tag to analiics
    private String infoTag;

    
    /**
     * @param context
     */
    public LPPopupWindow(Activity context) {
        super();
        this.context = context;
    }

    /**
     * 
     * @param context
     * @param viewGrouId
     * @param layoutId
     */
    public LPPopupWindow(Activity context, int viewGrouId, int layoutId,
            int windowType, OnDismissListener onDismissListener) {
        super(context);
        this.context = context;
        this.viewGroupId = viewGrouId;
        this.layoutId = layoutId;
        this.windowType = windowType;
        this.onDismissListener = onDismissListener;
        setOnDismissListener(onDismissListener);
    }

    /**
     * set listener on passive view element
     * (View.OnClickListener on any view, TextWatcher on EditText)
     * @param rid R.id
     * @param listener
     */
    private void setListener(int rid, Object listener) {
        // The search runs in the current content view, so it relies on setContentView in init()
        // having run first.
        View view = getContentView().findViewById(rid);
        if (view != null) {
            // A TextWatcher on a view that is not an EditText, or a listener of any other type, is
            // ignored.
            if (listener instanceof View.OnClickListener
                    && view instanceof View) {
                view.setOnClickListener((View.OnClickListener) listener);
            } else if (listener instanceof TextWatcher
                    && view instanceof EditText) {
                ((EditText) view).addTextChangedListener((TextWatcher) listener);
            }
        }
    }
    
    private void init() {
        // Width and height are set only for the full screen type. Example: a 1080x1920 screen with
        // a 72 px status bar gives 1080x1848. On a tablet with offsets of 40 and 30, both sides
        // lose their offset, giving 1000x1788.
        if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN) {
            int width = ChocoApplication.displayMetrics.widthPixels;
            int height = ChocoApplication.displayMetrics.heightPixels
                    - ChocoApplication.getStatusBarHeight(context);
            if (ChocoApplication.isTablet && reduceWindowSizeForTablets) {
                width -= 2 * ChocoApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.popup_window_horizontal_offset);
                height -= 2 * ChocoApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.popup_window_vertical_offset);
            }
            setWidth(width);
            setHeight(height);
        }
        // The view with viewGroupId must be a LinearLayout for this cast to succeed.
        LinearLayout viewGroup = (LinearLayout) context
                .findViewById(viewGroupId);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // viewGroup only supplies the layout params; the inflated layout itself is not attached
        // to it and becomes the content.
        View layout = layoutInflater.inflate(layoutId, viewGroup, false);
        setContentView(layout);
        // Every stored listener is attached again, because the content view is new on each call.
        Iterator<Integer> iterator = listeners.keySet().iterator();
        while (iterator.hasNext()) {
            int rid = iterator.next();
            setListener(rid, listeners.get(rid));
        }

        if (onConfigurationChangedListener != null) {
            onConfigurationChangedListener.onConfigurationChanged();
        }

        // The window must be focusable for EditText fields inside it to receive keyboard input.
        setFocusable(true);
        if(!ChocoApplication.isTablet) {
            setBackgroundDrawable(new ColorDrawable(0));
        }
        setAnimationStyle(animStyle);
    }

    /**
     * init() runs at once, but showAtLocation is posted. new Handler() binds to the calling
     * thread's Looper, so show() must be called on a thread with a Looper, normally the UI thread,
     * and the window appears only after the current message finishes.
     */
    public void show() {
        init();
        new Handler().post(new Runnable() {
            
            public void run() {
                try {
                    // In UserHomeActivity the anchor is drawer_layout on phones and tablet_layout
                    // on tablets, taken from UserHomeActivity.getInstance(). Elsewhere it is the
                    // activity's content view. The y offset equals the status bar height, with
                    // NO_GRAVITY on phones and CENTER on tablets.
                    if(context != null) {
                        if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN) {
                            showAtLocation(context instanceof UserHomeActivity ? (View)
                                    UserHomeActivity.getInstance().findViewById(
                                            !ChocoApplication.isTablet ? 
                                                    R.id.drawer_layout : 
                                                    R.id.tablet_layout) :
                                                        (View) context.findViewById(android.R.id.content)
                                                    , !ChocoApplication.isTablet ? 
                                                            Gravity.NO_GRAVITY : Gravity.CENTER, 0, 
                                                            ChocoApplication.getStatusBarHeight(context));
                        } else {
                            // Uses the same anchor choice, placed at posX/posY with NO_GRAVITY on
                            // phones and TOP on tablets.
                            showAtLocation(context instanceof UserHomeActivity ? (View)
                                    UserHomeActivity.getInstance().findViewById(
                                            !ChocoApplication.isTablet ? 
                                                    R.id.drawer_layout : 
                                                    R.id.tablet_layout) :
                                                        (View) context.findViewById(android.R.id.content), 
                                                                !ChocoApplication.isTablet ?
                                                                        Gravity.NO_GRAVITY : Gravity.TOP, posX, posY);
                        }
                    }
                } catch (Exception e) {
                    // try to send to flurry
                    e.printStackTrace();
                    // The exception text and stack trace are sent as a "POPUP SHOW" event. Any
                    // failure while logging is swallowed, so the posted runnable itself never
                    // throws.
                    try {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("error", String.valueOf(e.toString()));
                        map.put("stack trace", ChocoApplication.getStackTraceAsString(e));
                        FlurryAgent.logEvent("POPUP SHOW", map);
                    } catch (Exception e1) {
                        // don't handle anything here (send statistics)
                    }
                    
                }
            }
        });
    }

    /**
     * @param posY the posY to set
     */
    public void setPosY(int posY) {
        this.posY = posY;
    }

    /**
     * @param posX the posX to set
     */
    public void setPosX(int posX) {
        this.posX = posX;
    }

    /**
     * @param reduceWindowSizeForTablets the reduceWindowSizeForTablets to set
     */
    public void setReduceWindowSizeForTablets(boolean reduceWindowSizeForTablets) {
        this.reduceWindowSizeForTablets = reduceWindowSizeForTablets;
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public String getInfoTag() {
        return infoTag;
    }

    public void setInfoTag(String infoTag) {
        this.infoTag = infoTag;
    }
}
