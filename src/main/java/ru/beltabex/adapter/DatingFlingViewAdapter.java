/*
 * Supplies one card view per user for a swipe-style dating screen, each card holding a photo
 * masked by a nine-patch frame and an optional distance label. Card views are cached by user uid,
 * so a user's card is inflated once and the same view is handed back afterward, while removeTop
 * drops both the first user and that cached card. The holder of the card last rendered at position
 * 0 is kept as topCard, which updateLikes uses to fade the like and dislike icons during a drag.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.DatingsFragment;

public class DatingFlingViewAdapter extends BaseAdapter implements IAddData<OtherUser> {

    @SuppressWarnings("unused")
    private static final String TAG = "DatingFlingViewAdapter";
    private final LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<OtherUser> mUsers;
    /**
     * Held weakly so the mask bitmap can be reclaimed under memory pressure; getView redraws it
     * when the reference has been cleared.
     */
    private WeakReference<Bitmap> imageMask = new WeakReference<Bitmap>(null);
    private DatingsFragment parentFragment;
    private HashMap<Long,View> cards=new HashMap<Long,View>();
	private Holder topCard;
	private int avatarWidth;
	private int avatarHeight;
	/**
	 * Every uid ever passed through addData, stored as both key and value; removeTop never removes
	 * from it, so a user added once is never appended again.
	 */
	private HashMap<Long,Long> allVotedUsers = new HashMap<Long,Long>();
	
   public DatingFlingViewAdapter(Context context, ArrayList<OtherUser> users, Fragment parent) {
       mContext = context;
       mUsers = users;
       parentFragment = (DatingsFragment) parent;

       mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
       // Worked size: on a phone 1080 px wide the width is (int)(0.93*1080)=1004 and the height
       // (int)(1.2*1004)=1204; tablets use 0.8 and 1.5 instead.
       avatarWidth=(int) ((ChocoApplication.isTablet?0.8:0.93)*ChocoApplication.displayMetrics.widthPixels);
       avatarHeight=(int) ((ChocoApplication.isTablet?1.5f:1.2f)*avatarWidth);
       
       // Height left after the 165 dp margin, action bar and status bar; the card height is capped
       // to it, so 1204 becomes 1100 if only 1100 px remain, while the width is kept.
       int availableHeight=(ChocoApplication.displayMetrics.heightPixels
       		-ChocoApplication.getInstance().convertDPtoPX(165)
       		-ChocoApplication.getInstance().getActionBarHeight()
       		-ChocoApplication.getStatusBarHeight(parentFragment.getActivity()));

       if (avatarHeight>availableHeight) {
    	   avatarHeight=availableHeight;
       }
       
       createMask();
   }

   public ArrayList<OtherUser> getItems(){
       return this.mUsers;
   }

   @Override
    public int getCount() {
    	return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        // Positions at or past the end, including any position on an empty list, give null, and
        // getView then builds nothing for them.
        return (getCount() != 0)&&(position<getCount())
        		? mUsers.get(position)
        		: 
        		null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public class Holder{
    	public ImageView img;
    	public ImageView likeIcon;
    	public ImageView dislikeIcon;
    	public ImageView distanceIcon;
    	public TextView distance;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        OtherUser user = getItem(position);
        
        
        if (user != null) {
        	// A cached card is returned as is, so its photo and distance are not refreshed for a
        	// user already rendered.
        	if (!cards.containsKey(user.uid)) {

				if (position>=getCount()) {
					position=getCount()-1;
				}

	        	convertView = mInflater.inflate(R.layout.view_dating_card, parent, false);
	            holder = new Holder();

	            holder.img = (ImageView) convertView.findViewById(R.id.user_photo);
	            holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
	            holder.dislikeIcon = (ImageView) convertView.findViewById(R.id.dislike_icon);
	            holder.distance=(TextView) convertView.findViewById(R.id.dating_card_distance);
	            holder.distanceIcon=(ImageView) convertView.findViewById(R.id.dating_card_distance_icon);
	        	
	            convertView.setTag(holder);
	            
	            if (imageMask==null || imageMask.get()==null) {
	                createMask();
	            }
	            
	            ViewGroup.LayoutParams params=holder.img.getLayoutParams();
	            params.width=avatarWidth;
	            params.height=avatarHeight;
	            
	            holder.img.setLayoutParams(params);
	            
	            holder.img.setImageBitmap(imageMask.get());
	            
	            ImageLoaderHelper.getInstance().loadCustomMaskedImage(user.getCustomSizeImage("500"), holder.img, 0, true,
	            		avatarWidth, avatarHeight, imageMask.get(), 0, null, false);
	            
	            String distance=null;
	            
	            // Only a distance of zero or more is turned into text; a negative value leaves
	            // distance null, so the label and icon are hidden.
	            float dist=user.getDistanceBetweenUser(ChocoApplication.getInstance().getAccountService().getUser());
	            
	            if (dist>=0){
	            	distance=ChocoApplication.getInstance().getDistanceText(dist);
	            }
	            
	            if (distance!=null&&distance.trim().length()>0)
	            {
	            	holder.distance.setText(distance);
	            	holder.distance.setVisibility(View.VISIBLE);
	            	holder.distanceIcon.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	            	// INVISIBLE rather than GONE keeps the label's space, so cards with and
	            	// without a distance share one layout.
	            	holder.distance.setVisibility(View.INVISIBLE);
	            	holder.distanceIcon.setVisibility(View.INVISIBLE);
	            }
	            
	            if (position==0) {
	            	topCard=holder;
	            }
	            
	            cards.put(user.uid, convertView);
	        	
        	} else {
        		convertView=cards.get(user.uid);
        		holder = (Holder) convertView.getTag();
        		if (position==0) {
                	topCard=holder;
                }
        	}
        }

        return convertView;
        
    }

	/**
	 * scrollTo is a signed drag amount used directly as alpha: positive fades in the like icon,
	 * negative the dislike icon, zero hides both; e.g. -0.4 gives dislike alpha 0.4 and like alpha
	 * 0.
	 */
	public void updateLikes(float scrollTo) {
		if (topCard!=null){
			if (scrollTo==0f)
			{
                topCard.likeIcon.setAlpha(0f);
                topCard.dislikeIcon.setAlpha(0f);
			}
			else if (scrollTo<0f)
			{
                topCard.likeIcon.setAlpha(0f);
                topCard.dislikeIcon.setAlpha(Math.abs(scrollTo));
			}
			else if (scrollTo>0f)
			{
                topCard.likeIcon.setAlpha(scrollTo);
                topCard.dislikeIcon.setAlpha(0f);
			}
		}
	}
	
	// Renders the nine-patch frame into a bitmap used as the avatar mask
	private void createMask()
	{
        try {
            NinePatchDrawable npd = (NinePatchDrawable) ChocoApplication.getInstance().getResources().getDrawable(
                    R.drawable.nine_patch_4);

            Rect npdBounds = new Rect(0, 0, avatarWidth, avatarHeight);
            npd.setBounds(npdBounds);
            Bitmap mask = Bitmap.createBitmap(avatarWidth,
            		avatarHeight,
                    Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(mask);

            npd.draw(canvas);
            
            imageMask = new WeakReference<Bitmap>(mask);
        } catch (Exception e) {
            // On an exception the previous reference is kept and a garbage collection is
            // requested.
            System.gc();
        }
	}

	@Override
	public int addData(Collection<? extends OtherUser> data) {
		// On the first call, while no uid is recorded, the whole batch is appended as is, so a uid
		// repeated inside it appears twice; later calls skip uids already seen. E.g. adding users
		// 1,2 returns 2, then adding 2,3 appends only 3 and returns 1.
		int addedCount=0;
		if (allVotedUsers.size()==0)
		{
			mUsers.addAll(data);
			for (OtherUser currentUser : data) {
				allVotedUsers.put(currentUser.uid, currentUser.uid);
				addedCount++;
			}
		}
		else
		{
			for (OtherUser currentUser : data) {
				if (!allVotedUsers.containsKey(currentUser.uid))
				{
					mUsers.add(currentUser);
					allVotedUsers.put(currentUser.uid, currentUser.uid);
					addedCount++;
				}
			}
		}
		return addedCount;
	}

	public void removeTop() {
		// The uid is read before the list entry is removed; the list must not be empty, since
		// get(0) throws on an empty ArrayList. topCard still points at the removed card until
		// position 0 is rendered again.
		cards.remove(mUsers.get(0).uid);
		mUsers.remove(0);
	}

	public Holder getTopCard() {
		return topCard;
	}
    
}
