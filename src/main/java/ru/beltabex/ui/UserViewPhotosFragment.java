/*
 * Shows one user's photos full screen in a swipeable pager and, for the account's own albums, lets
 * the current photo be deleted from the options menu. setUser has to run before the view is
 * created, because onCreateView reads user to pick the stub image and to decide whether the delete
 * item is offered. The photos list, startPos and busyNow are shared by the view setup, the reload
 * in onResume and the delete task. Each of these paths clamps the position with setStartPos and
 * then pushes the list to the adapter through updateUi. In MODE_NORMAL every resume re-initialises
 * the account and re-reads user.photos, while MODE_VIEW_ALBUM keeps the list it was given.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.adapter.PhotoViewPagerAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.view.LPViewPager;

public class UserViewPhotosFragment extends BaseFragment{

	public final static int MODE_NORMAL = 0;
	public final static int MODE_VIEW_ALBUM = 1; //при таком режиме данные пользователя не перезагружаются в onResume
	private LPViewPager mPager;
	private PhotoViewPagerAdapter mPhotoAdapter;
	private int startPos = 0;
	private float x = Integer.MIN_VALUE;
	private float y = Integer.MIN_VALUE;
	private Activity mContext;
	private List<Photo> photos  = new ArrayList<Photo>();
	private AbstractUser user;
	/**
	 * Set while a reload or delete task runs; a delete tap is ignored while it is true.
	 */
	private boolean busyNow;
	public static final int MENU_ID_DELETE_PHOTO = 0x01;
	//текущий режим -- MODE_NORMAL или MODE_VIEW_ALBUM
	private int mode = MODE_NORMAL;
	
	/**
	 * True when the shown user is an OtherUser; the delete menu item is then not added.
	 */
	private boolean otherUserAlbums = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Position and mode are restored only when the bundle carries startPos, which
		// onSaveInstanceState writes together with mode.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("startPos")) {
				startPos = savedInstanceState.getInt("startPos");
				mode = savedInstanceState.getInt("mode");
			}
		}
		root = inflater.inflate(R.layout.fragment_user_view_photos, null);
		mContext = getActivity();
		busyNow = false;
		// Read here, so setUser must already have been called when the view is built.
		otherUserAlbums = user instanceof OtherUser;
		UserHomeActivity.currentInflatedRoot = root;
		
		root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);
		
		View upPanel = root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel);
		// Raised above its siblings so the top panel is drawn over the pager.
		upPanel.bringToFront();
		
		((ImageView) root.findViewById(R.id.stub)).setImageResource(ChocoApplication.getInstance().getDefaultBigPhotoStubResId(user));
		
		mPager = (LPViewPager)root.findViewById(R.id.user_photoalbum_pag_view_image);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int position) { getActivity().supportInvalidateOptionsMenu(); }
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int state) {}
		});
		mPhotoAdapter = new PhotoViewPagerAdapter(getActivity(), root, this, mPager, ChocoApplication.getInstance().getDefaultBigPhotoStubResId(user));
		mPager.setAdapter(mPhotoAdapter);
		// Fills the adapter with the list supplied by setUser or setPhotos before any reload
		// finishes.
		updateUi();
		
		return root;
	}
	
	/**
	 * Does nothing once detached. Otherwise it gives the current list to the adapter, jumps to
	 * startPos without animation and rebuilds the menu, so callers set startPos first.
	 */
	private void updateUi() {
		if(getActivity() != null) {
			mPhotoAdapter.setPhotos(photos);
			mPhotoAdapter.notifyDataSetChanged();
			mPager.setCurrentItem(startPos, false);
			getActivity().supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// In MODE_VIEW_ALBUM this reload is skipped and the given list is kept.
		if (mode == MODE_NORMAL) {
			new LPAsyncTask<Void, Void, ChocoResponse>(null) {
				@Override
				protected ChocoResponse doInBackground(Void... params) {
					busyNow = true;
					//TODO: здесь следует все время вызывать initUser?
					return ChocoApplication.getInstance().getAccountService().initUser(false);
				}
				@Override
				protected void onPostExecute(ChocoResponse result) {
					super.onPostExecute(result);
					if (result.ok) {
						// After a successful initUser the list is re-read from user and the
						// current page is clamped to its size, so a shorter list moves the pager
						// to its last photo.
						photos = user.photos;
						setStartPos(mPager.getCurrentItem());
						updateUi();
					}
					busyNow = false;
				}
			}.executeInThreadPool();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Only the delete item is handled, and only while no task runs; any other item returns
		// false.
		if (item.getItemId() == MENU_ID_DELETE_PHOTO && !busyNow) {
			final Drawable busyIcon = item.getIcon();
			final int currentItem = mPager.getCurrentItem();
			// The icon is dimmed during the delete and set back to full opacity in onPostExecute
			// whatever the result.
			busyIcon.setAlpha(50);
			new LPAsyncTask<Void, Void, ChocoResponse>(mContext) {
				@Override
				protected void onPreExecute() {
					showDialog = false;
					setCancelable(false);
					super.onPreExecute();
					busyNow = true;
				}
				@Override
				protected ChocoResponse doInBackground(Void... params) {
					// Returned unchanged when the adapter has no photo at the position captured
					// when the item was tapped.
					ChocoResponse response = new ChocoResponse(-1, "", null);
					if (null != mPhotoAdapter.getItem(currentItem)){
						response = ChocoApplication.getInstance().getAccountService().deletePhoto(mPhotoAdapter.getItem(currentItem).getPhoto());
						if (response.ok) {
							try {
								//обновляем юзера в БД
								User storedUser = new Select().from(User.class).where("uid = ?", user.uid).executeSingle();
								// On success, the stored User with the same uid replaces the
								// field, then takes the server reply and is saved. A failure in
								// this step is only printed, so the response still counts as ok.
								if (storedUser != null) {
									storedUser.initORMData();
									user = storedUser;
								}
								user.updateUserData(response.jsResponse);
								user.saveUser();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					return response;
				}
				@Override
				protected void onPostExecute(ChocoResponse result) {
					super.onPostExecute(result);
					// UI work is skipped if the fragment was detached during the request, but the
					// icon and busy flag are reset either way.
					if (isAdded()) {
						if (result.ok) {
							// This checks the user's list as updated by the delete.
							if (user.photos.size()==0)
								getActivity().onBackPressed();
							else {
								photos = user.photos;
								// Example: after deleting the photo at index 4 of 5, position 4 is
								// at least the new size of 4, so it becomes 3.
								setStartPos(mPager.getCurrentItem());
								updateUi();
								if(UserHomeActivity.getInstance() != null) {
									UserHomeActivity.drawerAdapter.notifyDataSetChanged();
								}
							}
						}
					}
					busyIcon.setAlpha(255);
					busyNow = false;
				}
			}.executeInThreadPool();
		} else {
			handled = false;
		}
		return handled;
	}
	
	@Override
	public String getActionBarTitle() {
		String title = null;
		if (getActivity() != null) {
			// The pager index is zero-based, so the first of 3 photos passes 1 and 3 to the format
			// string.
			int pageNum = mPager.getCurrentItem() + 1;
			int count = mPhotoAdapter.getCount();
			title = String.format(ChocoApplication.getInstance().getString(R.string.str_view_user_photos), pageNum, count);			
		}
		return title;
	}
	
	@Override
	public void cleanUp() {}
	
	public View getRoot() {
		return root;
	}
	
	public List<Photo> getUserPhotos() {
		return photos;
	}
	
	public void setUser(AbstractUser user) {
		this.user = user;
		// Dereferences user, so a null user throws; the fragment then holds the same list object
		// as the user.
		this.photos = user.photos;
	}
	
	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}
	
	public int getStartPos() {
		return startPos;
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("startPos", startPos);
		outState.putInt("mode", mode);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Delete is offered only for the account's own photos and only while the drawer is closed;
		// UserHomeActivity.getInstance() is expected to be non-null here.
		if (!otherUserAlbums && getActivity() != null && !UserHomeActivity.getInstance().isDrawerIsOpened())
			menu.add(0, MENU_ID_DELETE_PHOTO, 0, getString(R.string.str_action_bar_menu_title_search))
			.setIcon(R.drawable.icon_delete_photo)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	public void setStartPos(int startPos) {
		// если pos не меньше, чем кол-во фото юзера, то просто показываем последнее фото.
		if (startPos >= photos.size()) {
			// Example: 3 photos and pos 5 give 2, and an empty list gives 0. Values below the
			// size, negative ones included, pass unchanged.
			if (photos.size() != 0)
				startPos = photos.size()-1;
			else
				startPos = 0;
		}
		this.startPos = startPos;
	}
	
	/**
	 * задает текущий режим вьювера (MODE_NORMAL или MODE_VIEW_ALBUM)
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
