/*
 * Drawer layout that keeps references to its activity, list and frame and handles the back key
 * itself. The activity is needed to consult the fragment back stack on back. Any key other than
 * back goes to the normal DrawerLayout handling.
 */
package ru.beltabex.ui;

import android.content.Context;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import ru.beltabex.app.ChocoApplication;

public class LPDrawer
	extends DrawerLayout
{
	private static final String TAG = "LPDrawer";

	private int top;
	private ListView drawer;
	private FrameLayout frame;
	private FragmentActivity activity;
	
	public LPDrawer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public LPDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public LPDrawer(Context context)
	{
		super(context);
	}
	
	// back key closes the open drawer unless the back stack is empty
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isDrawerOpen(Gravity.START))
			{
				if (activity != null) {
					FragmentManager fragmentManager = activity.getSupportFragmentManager();
					int entryCount = fragmentManager.getBackStackEntryCount();
					// With no back-stack entries the key is left unhandled and the drawer stays
					// open.
					if (entryCount == 0) return false;
				}
				// If no activity was set, the back-stack check is skipped and an open drawer
				// always closes.
				closeDrawer(Gravity.START);
				result = true;
			}
		}
		else result = super.onKeyUp(keyCode, event);
		return result;
	}
	
	public void setActivity(FragmentActivity activity)
	{
		this.activity = activity;
	}
	
	public void setFrame(FrameLayout frame)
	{
		this.frame = frame;
	}
	
	public void setDrawer(ListView drawer)
	{
		this.drawer = drawer;
		// The list's top padding is recorded when the list is attached.
		this.top = drawer.getPaddingTop();
	}

	//status bar is hidden/shown
	public void adjustForStatusBarHiding(boolean statusBarIsHidden)
	{
		// Only a static flag on the application is written; no layout changes here.
		ChocoApplication.isStatusBarInHiddenState = statusBarIsHidden;
	}
	
	public void adjustForScreenResize() {

	}

}
