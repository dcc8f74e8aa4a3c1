/*
 * Builds the side-drawer menu once in the constructor from two parallel string arrays, item titles
 * and one-character tags, inflating a profile row for index 0 and icon-and-badge rows for the
 * rest. getView hands back those prebuilt rows, recolouring the last clicked one and refreshing
 * the profile avatar and the VIP row text, while onItemClick switches on the tag to open a
 * fragment or start a VIP purchase. A fragment-tag-to-index table lets setItemCheckedByFragmentTag
 * highlight the row for the fragment being shown. drawerList is public and never assigned in this
 * class, so it must be set before any click or drawer call.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.BaseFragment;
import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.ui.DatingsFragment;
import ru.beltabex.ui.LPDrawer;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.ProfileSettingsFragment;
import ru.beltabex.ui.SympathyFragment;
import ru.beltabex.ui.UserHomeActivity;

public class DrawerLayoutAdapter extends BaseAdapter implements ListView.OnItemClickListener {

    /**
     * Each tag equals the first character of an entry in the drawer_items_tag_array resource; the
     * constructor and onItemClick switch on these values.
     */
    public static final char ITEM_PROFILE = '0';
    public static final char ITEM_GET_VIP = '1';
    public static final char ITEM_MEETINGS= '2';
    public static final char ITEM_DATING = '3';
    public static final char ITEM_SYMPATHY = '4';
    public static final char ITEM_MESSAGES = '5';
    private static final String TAG = "DrawerLayoutAdapter";

	private UserHomeActivity activity;
    
    //data for index fragments
    private static final String[][] fragmentsIndexData={
    	{String.valueOf(ITEM_PROFILE),UserHomeActivity.MY_PROFILE_TAG,"ru.beltabex.ui.EditMyProfileFragment"},
    	{String.valueOf(ITEM_MEETINGS),UserHomeActivity.MEETINGS_TAG},
    	{String.valueOf(ITEM_DATING),UserHomeActivity.DATINGS_TAG},
    	{String.valueOf(ITEM_MESSAGES),UserHomeActivity.CONTACTS_TAG,UserHomeActivity.CHAT_TAG},
    	{String.valueOf(ITEM_SYMPATHY),UserHomeActivity.SYMPATHY_FRAGMENT}
    };
    
    private Hashtable<String,Integer> menuIndexFragmentHashList=new Hashtable<String,Integer>();//скрещенный список из содержащиеся в fragmentsIndexData, используется для подсветки пунктов меню при открытии фрагментов
    /**
     * Badges of the sympathy and messages rows, captured while the rows are built; they stay null
     * if those tags are absent.
     */
    public BadgeView msgBadge,likesBadge;
    private final LayoutInflater mInflater;
    private ArrayList<String> menuItemList;
    private LPDrawer drawerLayout;
    public ListView drawerList;
    private ArrayList<Character> tag_list;
    private int desiredAvatarSizePx;
    /**
     * One prebuilt row per menu item, returned by getView in place of recycled views.
     */
    private ArrayList<View> views;
    public int lastTouchedPosition=-1;
	/**
	 * Starts at 0, so the profile row is drawn as selected until another row is clicked.
	 */
	public int lastClickedPosition;
    public Object lock = new Object();

    public DrawerLayoutAdapter(UserHomeActivity context, LPDrawer drawerLayout) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                
        String[] allItems = ChocoApplication.getInstance().getResources().getStringArray(R.array.drawer_items);
        menuItemList = new ArrayList<String>(Arrays.asList(allItems));
         
        this.drawerLayout=drawerLayout;

        activity=context;
        
        desiredAvatarSizePx=ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.nav_driver_gallery_row_height);
        
		synchronized (lock) {
	        String[] allItemsTags = ChocoApplication.getInstance().getResources().getStringArray(R.array.drawer_items_tag_array);

	        // Tags are indexed by item position below, so the tag array must be at least as long
	        // as drawer_items.
	        tag_list = new ArrayList<Character>(allItemsTags.length);

	        for (int k = 0; k < allItemsTags.length; k++) {
				tag_list.add(k,allItemsTags[k].charAt(0));
				// If tag "3" sits at index 2, the entry {"3", DATINGS_TAG} matches and DATINGS_TAG
				// maps to 2; a fragment tag listed under several matching entries keeps the last
				// index put.
				for (int j = 0; j < fragmentsIndexData.length; j++) {
					if (allItemsTags[k].equals(fragmentsIndexData[j][0])) {
						for (int jj = 1; jj < fragmentsIndexData[j].length; jj++) {
							menuIndexFragmentHashList.put(fragmentsIndexData[j][jj], k);
						}
					}
				}
			}

	        views=new ArrayList<View>(menuItemList.size());
	        
	        for (int i = 0; i < menuItemList.size(); i++) {
	        	
	            if (i == 0) {
	            	views.add(i,mInflater.inflate(R.layout.view_drawer_profile_item,drawerList, false));
	            	
	            	TextView name = (TextView) views.get(i).findViewById(R.id.drawer_item_name);
	                name.setText(menuItemList.get(i));
	            }
	            else
	            {
	            	View row=mInflater.inflate(R.layout.view_drawer_item,drawerList, false);
	            	views.add(i,row);
	            	TextView name = (TextView) row.findViewById(R.id.drawer_item_name);
	            	ImageView icon=(ImageView) row.findViewById(R.id.drawer_item_icon);
	            	BadgeView badgeView = (BadgeView) row.findViewById(R.id.drawer_item_badge);
	            	
	            	badgeView.setBadgeBackgroundColor(ChocoApplication.getInstance().getResources().getColor(R.color.badge_color));
	            	
					name.setText(menuItemList.get(i));
					
		        	badgeView.updateBackGroundColor();
		        	badgeView.setTextColor(ChocoApplication.getInstance().getResources().getColor(R.color.badge_text_color));
		        	// Each badge starts hidden; updateMenuEventsIndicators shows it when there is
		        	// a count.
		        	badgeView.setVisibility(View.INVISIBLE);
		        	
	            	 
	            	// The icon and, for the sympathy and messages rows, the badge field are chosen
	            	// by the row's tag; any other tag keeps the layout's default icon.
	            	switch (tag_list.get(i)) {
	            	case ITEM_DATING:
	            		icon.setImageResource(R.drawable.menu_game);
	            		break;
					case ITEM_SYMPATHY:
						likesBadge=badgeView;
						icon.setImageResource(R.drawable.menu_like);
						break;
					case ITEM_MESSAGES:
						msgBadge=badgeView;
						icon.setImageResource(R.drawable.menu_chat);
						break;
					case ITEM_MEETINGS:
						icon.setImageResource(R.drawable.menu_meet);
						break;
					case ITEM_GET_VIP:
						icon.setImageResource(R.drawable.menu_premium);
						break;
					default:
						break;
					}
	            }
	        }
		}
    }

    @Override
    public int getCount() {
        return menuItemList.size();
    }

    @Override
    public String getItem(int position) {
        return menuItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

   @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
       
        final View row;
        
        row=views.get(position);
        
        // Position 1 is treated as the VIP row here and below and is never drawn as selected.
        if (position==lastClickedPosition&&position!=1) {
        	row.setBackgroundColor(ChocoApplication.getInstance().getResources().getColor(R.color.side_drawer_selected_item));
        }
        else
        {
            row.setBackgroundColor(ChocoApplication.getInstance().getResources().getColor(R.color.side_drawer_background));
        }
         
        // When getUser returns null, only the background is updated.
        final User user = ChocoApplication.getInstance().getAccountService().getUser();
        if (user!=null)
        {
            TextView name = (TextView) row.findViewById(R.id.drawer_item_name);
            
        	ImageView icon = (ImageView) row.findViewById(R.id.drawer_item_icon);

        	if (position==0) {
        		
        		name.setText(menuItemList.get(position));
            
        		// Listeners are replaced on each getView call; both record position 0 as checked
        		// and last clicked before switching fragments.
        		row.findViewById(R.id.profile_container).setOnClickListener(new View.OnClickListener() {
        	        @Override
        	        public void onClick(View view) {
        	        	drawerList.setItemChecked(position, true);
        	        	lastClickedPosition=position;
        	            BaseFragment frag = new MyProfileFragment(true);
        	            switchToFragment(frag,UserHomeActivity.MY_PROFILE_TAG,false);
        	        }
        	    });
            
        		row.findViewById(R.id.profile_settings).setOnClickListener(new View.OnClickListener() {
        	        @Override
        	        public void onClick(View view) {
        	        	if (!ChocoApplication.isTablet) {
      	            		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        	            }
        	        	drawerList.setItemChecked(position, true);
        	        	lastClickedPosition=position;
        	            ProfileSettingsFragment frag = new ProfileSettingsFragment();
      	            	frag.isRootFragment=true;
      	            	UserHomeActivity.addFragment(frag, "ru.beltabex.ui.EditMyProfileFragment", false);
      	            	closeDrawer();
      	            	if (!ChocoApplication.isTablet) {
      	            		drawerLayout.closeDrawer(drawerList);
      	            	}
        	        }
        	    });
        		
        		// On tablets the name and settings button show only in landscape; in portrait they
        		// are GONE, leaving just the avatar.
        		if (ChocoApplication.isTablet) {
                	name.setVisibility(ChocoApplication.currentOrientation==Configuration.ORIENTATION_LANDSCAPE
               			 ?View.VISIBLE:View.GONE);
                	row.findViewById(R.id.profile_settings).setVisibility(ChocoApplication.currentOrientation==Configuration.ORIENTATION_LANDSCAPE
                			?View.VISIBLE:View.GONE);
            	}
        		user.checkIsVip();

        		ImageLoaderHelper.getInstance().setCircleAvatar(user, icon, true, desiredAvatarSizePx/2, desiredAvatarSizePx/2, null, true, 300, null, null);
            }
            else
            {
            	if (position==1) {
            		// VIP users get the icon tinted yellow by multiplication and the VIP title;
            		// others get the filter cleared and the get-VIP title, so the row changes once
            		// a redraw follows a purchase.
            		if (user!=null&&user.checkIsVip()) {
            			icon.getDrawable().setColorFilter(Color.YELLOW,PorterDuff.Mode.MULTIPLY);
            			name.setText(R.string.str_vip_title);
                	}
                	else
                	{
                		icon.getDrawable().clearColorFilter();
                		name.setText(R.string.str_get_vip_title);
                	}
            	}
            
            	if (ChocoApplication.isTablet) {
                 	name.setVisibility(ChocoApplication.currentOrientation==Configuration.ORIENTATION_LANDSCAPE
                			 ?View.VISIBLE:View.GONE);                         	
            	}
            }
        }
        return row;
    }
    
    /**
     * On phones the drawer is unlocked, the fragment added through UserHomeActivity.addFragment,
     * then the drawer closed; on tablets only the fragment is added.
     */
    public void switchToFragment(BaseFragment fragment,String tag,boolean addAsMain)
    {
    	if (!ChocoApplication.isTablet) {
    		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    	}
    	
    	UserHomeActivity.addFragment(fragment, tag, addAsMain);
    	
    	if (!ChocoApplication.isTablet) {
    		drawerLayout.closeDrawer(drawerList);
    	}
    }
    
    /**
     * Closes only on phones and only when the drawer is not locked open; unlike switchToFragment
     * it does not unlock first.
     */
    public void closeDrawer()
    {
    	if (!ChocoApplication.isTablet) {
    		if(drawerLayout.getDrawerLockMode(drawerList)!=DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
    			drawerLayout.closeDrawer(drawerList);
    		}
    	}
    }

     /**
      * Unknown fragment tags are ignored; a known one checks its menu row, e.g. CHAT_TAG checks
      * the messages row.
      */
     public void setItemCheckedByFragmentTag(String fragmentTag)
     {
    	 if (menuIndexFragmentHashList.get(fragmentTag)!=null) {
    		 final int checkedIndex=menuIndexFragmentHashList.get(fragmentTag);
    		 drawerList.setItemChecked(checkedIndex,true);
         }
     }

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The VIP row never becomes the checked or last clicked item, so the previous selection
		// stays highlighted. Checking happens before the time guard, so a guarded click still
		// moves the highlight.
		if (!tag_list.get(position).equals(ITEM_GET_VIP)) {
			drawerList.setItemChecked(position, true);
			lastClickedPosition=position;
		}
        // Clicks within one second of onResumeClickProtectionTimer do nothing further; with the
        // timer at 5000 ms, a click at 5600 is dropped and one at 6000 proceeds.
        if (System.currentTimeMillis() >= activity.onResumeClickProtectionTimer + 1000l) {
			switch (tag_list.get(position)) {
			case ITEM_GET_VIP:
				// A non-VIP user is sent to the purchase flow, where success redraws the rows and
				// failure closes the drawer; a VIP user gets a toast with the expiry time divided
				// by 1000L and formatted in the current time zone.
				if (!ChocoApplication.getInstance().getAccountService().getUser().checkIsVip()) {
					ChocoApplication.getInstance().getAccountService().requestBuyVip(new IBuyPremiumCallback(){
						@Override
						public void onSuccess() {
							notifyDataSetChanged();
						}
	
						@Override
						public void onFailed() {
							closeDrawer();
						}	            			
	            	}, R.string.str_buy_premium_screen_title, true);
                } else {
                    ChocoApplication.getInstance().showToast(
                            ChocoApplication.getInstance().getString(
                                    R.string.str_vip_title_till,
                                    ChocoApplication.getInstance().getLocalizedDateCurrentTimeZone(ChocoApplication.getInstance()
                                            .getAccountService().getUser().eliteExpireTime/1000L)),
                            Toast.LENGTH_LONG);
                }
				closeDrawer();
				break;
			case ITEM_MEETINGS:
				switchToFragment(new MeetingsFragment(),UserHomeActivity.MEETINGS_TAG,false);
				break;
			case ITEM_DATING:
				switchToFragment(new DatingsFragment(),UserHomeActivity.DATINGS_TAG,false);
				break;
			case ITEM_SYMPATHY:
				switchToFragment(new SympathyFragment(),UserHomeActivity.SYMPATHY_FRAGMENT,false);
				break;
			case ITEM_MESSAGES:
				switchToFragment(new ContactsFragment(),UserHomeActivity.CONTACTS_TAG,false);
				break;
			// Any other tag, including the profile tag whose row has its own listeners, only logs
			// and closes the drawer on phones.
			default:
				Log.e(TAG, "DrawerLayout no action defined for position "+position);
				if (!ChocoApplication.isTablet) {
					drawerLayout.closeDrawer(drawerList);
				}
				break;
			}
        }
	}

	public void updateMenuEventsIndicators() {
		// Acts only once both badges were captured; a count of zero or less clears and hides its
		// badge, while newmess 3 shows "3".
		if (msgBadge!=null&&likesBadge!=null){
			if (UserHomeActivity.newmess>0) {
				msgBadge.setText(String.valueOf(UserHomeActivity.newmess));
				msgBadge.setVisibility(View.VISIBLE);
			}
			else
			{
				msgBadge.setText("");
				msgBadge.setVisibility(View.INVISIBLE);
			}
		
		
			if (UserHomeActivity.newsymp>0) {
				likesBadge.setText(String.valueOf(UserHomeActivity.newsymp));
				likesBadge.setVisibility(View.VISIBLE);
			}
			else
			{
				likesBadge.setText("");
				likesBadge.setVisibility(View.INVISIBLE);
			}

			notifyDataSetChanged();
		}
	}

	public void toggleDrawer() {
		if (!ChocoApplication.isTablet) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				drawerLayout.openDrawer(drawerList);
			}
    	}
	}

	/**
	 * An ImageView has its own animation cleared, any other view that of its drawer_item_icon
	 * child; the view is then re-enabled and the rows redrawn, and null is ignored.
	 */
	public void stopDrawerItemAnimation(View viewWithTag) {
		if (viewWithTag!=null) {
			if (viewWithTag instanceof ImageView){
				viewWithTag.clearAnimation();
			} else {
				View itemIcon=viewWithTag.findViewById(R.id.drawer_item_icon);
				if (itemIcon!=null) {
					itemIcon.clearAnimation();
				}
			}
			
			viewWithTag.setEnabled(true);
			viewWithTag.invalidate();
			this.notifyDataSetChanged();
		}
	}
}
