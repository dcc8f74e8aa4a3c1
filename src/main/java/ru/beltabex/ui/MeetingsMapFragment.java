/*
 * Shows users' meeting locations as markers on a Google map, either as a small stripe with
 * gestures off or as an interactive full-screen map; mapMode picks which and must be set before
 * the view is created. onCreateView builds circular stub icons, restores the user from saved
 * state, checks Play Services and asks for the map asynchronously. onMapReady then sets click
 * handling for the mode, draws markers for meetingsList in full-screen mode, centers the camera
 * through focusOnUser and registers a location listener. addNewMarker keeps markersList and
 * markersUserHolder in step, and clearMarkers empties them. Tapping the stripe opens a full-screen
 * copy of this fragment, and tapping a full-screen marker opens that user's profile.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.bumptech.glide.Glide;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.backend.image.ImageLoadingListener;
import ru.beltabex.backend.listener.OnLocationUpdateListener;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.util.GeoLocationService;
import ru.beltabex.util.Settings;

public class MeetingsMapFragment extends BaseFragment implements OnMapReadyCallback {

	/**
	 * Stripe mode uses zoom 12, the smaller avatar size and no root padding; full-screen mode uses
	 * zoom 14 and reports a screen view.
	 */
	public static final int MAP_MODE_STRIPE = 0;
	public static final int MAP_MODE_FULL_SCREEN = 1;
	
	public static final int MENU_ID_MAPS = 1;
	
	private AbstractUser user;
	private MapView mapView;
	private GoogleMap map;
	private Context mContext;
	private CameraUpdate cameraUpdate = null;
	/**
	 * Filled together with markersUserHolder in addNewMarker and cleared together in clearMarkers;
	 * the avatar callbacks check membership here so that an icon arriving after clearMarkers is
	 * not set on a removed marker.
	 */
	private ArrayList<Marker> markersList = new ArrayList<Marker>();
	private HashMap<Marker, OtherUser> markersUserHolder = new HashMap<Marker, OtherUser>();
	/**
	 * Circular gender stubs built once per view in onCreateView, shown while an avatar loads or
	 * when it fails.
	 */
	private Bitmap markerStubBitmapM, markerStubBitmapF;
	
	private OnLocationUpdateListener locationUpdateListener;
	
	/**
	 * Static, so every instance shares it; it guards copying meetingsList into a newly opened
	 * full-screen fragment.
	 */
	public static Object listLock = new Object();
	private int avatarSize;
	private static final String TAG = MeetingsMapFragment.class.getSimpleName();
	/**
	 * Full-screen mode draws whatever setMeetingsList stored. Stripe mode appends each user that
	 * gets a marker, so the list handed to the full-screen copy holds only users with drawable
	 * meetings. focusOnUser centers on the first meeting of element 0.
	 */
	private ArrayList<AbstractUser> meetingsList = new ArrayList<AbstractUser>();
	public int mapMode = MAP_MODE_FULL_SCREEN;
	
	public MeetingsMapFragment() {
		super();
	}
	
	/**
	 * The parent is passed on to the full-screen fragment and, for a stripe map, is cast to
	 * MeetingsFragment to hide the map after a tap.
	 */
	public MeetingsMapFragment(BaseFragment parent) {
		super();
		parentFragment = parent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_meetings_map, container, false);

		mContext = getActivity();
		
		// Read before the stub bitmaps are built, so mapMode must already be set when the view is
		// created.
		avatarSize = ChocoApplication.getInstance().getResources().getDimensionPixelSize(mapMode == MAP_MODE_FULL_SCREEN ? R.dimen.avatar_size_on_map : R.dimen.avatar_size_on_map_small);
		// Each stub gets a 5 px white circular border at avatarSize by avatarSize, the same as the
		// loaded avatars in addNewMarker.
		markerStubBitmapM = ImageLoaderHelper.getInstance().makeCircleBitmap(ImageLoaderHelper.getInstance().getDefaultResBitmap(R.drawable.stub_default_user_male), 5, Color.WHITE, avatarSize, avatarSize, null, Glide.get(ChocoApplication.getInstance()).getBitmapPool());
		markerStubBitmapF = ImageLoaderHelper.getInstance().makeCircleBitmap(ImageLoaderHelper.getInstance().getDefaultResBitmap(R.drawable.stub_default_user_female), 5, Color.WHITE, avatarSize, avatarSize, null, Glide.get(ChocoApplication.getInstance()).getBitmapPool());		
		
		if (mapMode == MAP_MODE_STRIPE) {
			root.findViewById(R.id.map_root).setPadding(0, 0, 0, 0);
		} else {
			ChocoApplication.sendGoogleAnalyticsScreenView("GoogleMapsView");
		}
		
		// The user is reloaded from the stored id only when setUser did not already supply one.
		// containsKey is checked first, so the 0L default is never used.
		if (savedInstanceState != null && 
				savedInstanceState.containsKey("other_user_id") && 
				user == null) {

			OtherUser storedUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0L));

			if (storedUser != null) { 
				storedUser.initORMData();
				user = storedUser;
			}
		}


        // Only SUCCESS creates the map; every other result shows a toast and leaves mapView null,
        // so the lifecycle methods skip it.
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        switch (playServicesStatus) {
            case ConnectionResult.SUCCESS:
                try {

                    mapView = (MapView) root.findViewById(R.id.map_container);
                    // MapView must receive onCreate with the saved state before getMapAsync. Any
                    // exception leaves mapView null.
                    mapView.onCreate(savedInstanceState);

                    if (mapView != null) {
                        mapView.getMapAsync(this);
                    }
                } catch (Exception e) {
                    mapView = null;
                }
                break;

            case ConnectionResult.SERVICE_MISSING:
                ChocoApplication.getInstance().showToast(mContext.getResources().getString(R.string.err_play_google_is_absent), Toast.LENGTH_SHORT);
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                ChocoApplication.getInstance().showToast(mContext.getResources().getString(R.string.err_play_google_need_update), Toast.LENGTH_SHORT);
                break;
            default:
                // Unlisted codes show the platform's own error text for that result.
                ChocoApplication.getInstance().showToast(GooglePlayServicesUtil.getErrorString(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())), Toast.LENGTH_SHORT);
                break;
        }
		
		// Builds a camera update at zoom 12 or 14 from each fix. Once the map exists, it moves the
		// camera and unregisters itself, so it recenters only once. It is registered only in
		// onMapReady and removed in onDestroy.
		locationUpdateListener = new OnLocationUpdateListener() {
			
			@Override
			public void onLocationUpdate(Location newLocation) {
				
				cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()), mapMode == MAP_MODE_STRIPE ? 12f : 14f);
				
				if (map != null) {
					
					// Posted to the main looper so that moveCamera runs on the UI thread whichever
					// thread delivers the fix.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							map.moveCamera(cameraUpdate);
						}
					});
					
					GeoLocationService.removeLocationUpdateListener(this);
				}
					
			}
			
			@Override
			public void onLocationStateChanged(boolean isEnabled) {
			}
		};

		return root;
	}
	
	@Override
	public void onMapReady(GoogleMap newMap) {
    	
		map = newMap;
		
		// The stripe is a preview: gestures and the location button are off, and any tap opens the
		// full-screen map instead.
		if (mapMode == MAP_MODE_STRIPE) {
			map.getUiSettings().setAllGesturesEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(false);
	        
	        map.setOnMarkerClickListener(new OnMarkerClickListener() {
	 	       @Override
				public boolean onMarkerClick(final Marker marker) {
	 	    	   
	 	    	  // The flag is cleared after the first accepted tap, so repeated taps before
	 	    	  // navigation cannot add several fragments.
	 	    	  if (isAllowItemClick()) {
		 	    	   new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							MeetingsMapFragment fullScreenMapFragment = new MeetingsMapFragment(parentFragment);
							fullScreenMapFragment.setUser(markersUserHolder.get(marker));
							fullScreenMapFragment.setMapMode(MeetingsMapFragment.MAP_MODE_FULL_SCREEN);
							synchronized (listLock) {
								// The list is copied under listLock, so later addNewMarker or
								// clearMarkers calls here do not change the new fragment's list.
								fullScreenMapFragment.setMeetingsList(new ArrayList<AbstractUser>(meetingsList));
							}
							UserHomeActivity.addFragment(fullScreenMapFragment, UserHomeActivity.MEETINGS_MAP_TAG, false);
						}
					});
		 	    	   
		 	    	   setAllowItemClick(false);
	 	    	  }
	 	    	   
	 	           // Returning true consumes the click, which suppresses the map's default
	 	           // centering and info window.
	 	           return true;
	 	       }
	        });
	        
	        map.setOnMapClickListener(new OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng latLng) {
					if (isAllowItemClick()) {
						new Handler().post(new Runnable() {
							
							@Override
							public void run() {
								MeetingsMapFragment fullScreenMapFragment = new MeetingsMapFragment(parentFragment);
								// A tap on empty map opens the full screen centered on the
								// signed-in account user rather than a marker's user.
								fullScreenMapFragment.setUser(ChocoApplication.getInstance().getAccountService().getUser());
								fullScreenMapFragment.setMapMode(MeetingsMapFragment.MAP_MODE_FULL_SCREEN);
								synchronized (listLock) {
									fullScreenMapFragment.setMeetingsList(new ArrayList<AbstractUser>(meetingsList));
								}
								UserHomeActivity.addFragment(fullScreenMapFragment, UserHomeActivity.MEETINGS_MAP_TAG, false);
							}
						});
						
						// The stripe map is hidden 300 ms later, after the full-screen fragment
						// has been posted.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								((MeetingsFragment)parentFragment).hideMap(mapView);
							}
						}, 300);
						
						setAllowItemClick(false);	
					}
				}
			});
		} else {
			// Markers are drawn after a 500 ms delay and only when a list was supplied; an empty
			// list leaves the marker-click listener unset.
			if (meetingsList.size() > 0) {

				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						synchronized (meetingsList) {
			    			for (AbstractUser meeting : meetingsList) {
			    				addNewMarker(meeting);
			    			}
						}
					}
				}, 500);

				
				// In full-screen mode a marker tap opens the profile of the user stored for that
				// marker.
				map.setOnMarkerClickListener(new OnMarkerClickListener() {
       			       @Override
       				public boolean onMarkerClick(final Marker marker) {
       			    	   
       			    	  if (isAllowItemClick()) {
       				 	    	   
       			    		new Handler().post(new Runnable() {
								
								@Override
								public void run() {
									OtherUserProfileFragment viewUserFragment = new OtherUserProfileFragment();
		       			    	   viewUserFragment.setOtherUser(markersUserHolder.get(marker));
		       			    	   UserHomeActivity.addFragment(viewUserFragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
								}
							});
       			    	   
       				   	       setAllowItemClick(false);

			   	    	  }
       				   	    	   
       				       return true;
       				 }
       				});

			}
		}

		// Fills cameraUpdate when no fix has set it yet, so the next line has a position to apply.
		focusOnUser();

		map.moveCamera(cameraUpdate);
		map.setMyLocationEnabled(true);
		// Registered last so that the listener's map check already sees the map.
		GeoLocationService.addLocationUpdateListener(locationUpdateListener);
    }
	
	/**
	 * Picks a start position: the first meeting of the first list entry, else the last saved
	 * location, else the Location default of 0,0. For example, with an empty list and no saved
	 * location the camera update targets 0,0. A zero latitude or longitude counts as missing.
	 */
	public void focusOnUser() {
		final Location userLocation = new Location("user loc");
		if (meetingsList != null && meetingsList.size() != 0 && meetingsList.get(0).meetings.size() != 0 && meetingsList.get(0).meetings.get(0).latitude != 0.0 && meetingsList.get(0).meetings.get(0).longitude != 0.0) {
			userLocation.setLatitude(meetingsList.get(0).meetings.get(0).latitude);
			userLocation.setLongitude(meetingsList.get(0).meetings.get(0).longitude);
		} else {
			Location lastLocation = Settings.getLastLocation();
			if (lastLocation != null && lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0) {
				
				userLocation.setLatitude(lastLocation.getLatitude());
				userLocation.setLongitude(lastLocation.getLongitude());
				
			} 
		}
		
		// keeps polling until the first meeting has a location, then centers the camera on it
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (meetingsList != null && meetingsList.size() != 0 && meetingsList.get(0).meetings.size() != 0 && meetingsList.get(0).meetings.get(0).latitude != 0.0 && meetingsList.get(0).meetings.get(0).longitude != 0.0) {
					userLocation.setLatitude(meetingsList.get(0).meetings.get(0).latitude);
					userLocation.setLongitude(meetingsList.get(0).meetings.get(0).longitude);
					
					// Stripe maps animate to the meeting; full-screen maps jump straight to it.
					cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), mapMode == MAP_MODE_STRIPE ? 12f : 14f);
					if (mapMode == MAP_MODE_STRIPE) {
						map.animateCamera(cameraUpdate);
					} else {
						map.moveCamera(cameraUpdate);
					}
				} else {
					new Handler().postDelayed(this, 100);
				}
			}
		}, 200);

		// A fix the location listener already stored takes priority. CameraUpdateFactory throws
		// when maps are not initialized; the catch then initializes them and calls this method
		// again after 200 ms.
		if (cameraUpdate == null) {
			try {
				cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), mapMode == MAP_MODE_STRIPE ? 12f : 14f);
			} catch (Exception e) {
				
				try {
					MapsInitializer.initialize(ChocoApplication.getInstance());
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							focusOnUser();
						}
					}, 200);

					
				} catch (Exception ex) {
					e.printStackTrace();
				}	
			}
		}	
	}

	/**
	 * Markers are removed from the map only if it exists, but all three collections are always
	 * emptied. meetingsList is cleared in place, so a list passed in through setMeetingsList is
	 * emptied as well.
	 */
	public void clearMarkers() {
		if (map != null) {
			for (Marker current : markersList) {
				current.remove();
			}
		}

		meetingsList.clear();
		markersList.clear();
		markersUserHolder.clear();
	}

	
	/**
	 * While the map is not ready, the call is retried every 30 ms. Null users, users without
	 * meetings and meetings with a zero coordinate are skipped. Only the first meeting of each
	 * user is drawn.
	 */
	public void addNewMarker(final AbstractUser meeting) {
		
		if (map == null) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					addNewMarker(meeting);
				}
			}, 30);
		} else {
			
			if (meeting != null && meeting.meetings.size() != 0 && meeting.meetings.get(0).latitude != 0.0 && meeting.meetings.get(0).longitude != 0.0) {
				Log.v("TEST", "addNewMarker name:" + meeting.name + " meeting.locationLatitude:" + meeting.meetings.get(0).latitude + " meeting.locationLongitude:" + meeting.meetings.get(0).longitude);
				 
				double latitude = meeting.meetings.get(0).latitude;
				double longitude = meeting.meetings.get(0).longitude;
		
				final Marker userMarker = map.addMarker(new MarkerOptions()
		        .title(meeting.name)
		        .snippet(meeting.getStatus().toString())
		        .position(new LatLng(latitude, longitude)));
		
				markersList.add(userMarker);
				
				// Stripe mode records drawn users here; full-screen mode already holds its list
				// from setMeetingsList.
				if (mapMode == MAP_MODE_STRIPE) {
					meetingsList.add(meeting);
				}
				
				markersUserHolder.put(userMarker, (OtherUser) meeting);
				
				// On start the gender stub is shown, where "M" means male and any other value
				// means female. On completion the circular avatar replaces it. On failure the stub
				// stays.
				ImageLoadingListener markerListener = new ImageLoadingListener() {
		
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						if(userMarker != null && markersList != null && markersList.contains(userMarker)){
							userMarker.setIcon(BitmapDescriptorFactory.fromBitmap("M".equals(meeting.gender) ? markerStubBitmapM : markerStubBitmapF));
						}
					}
		
					@Override
					public void onLoadingFailed(String imageUri, View view) {
					}
		
					@Override
					public void onLoadingComplete(String imageUri, View view, Drawable userAvatar) {
						
						// Assumes the loaded drawable's current frame is a BitmapDrawable;
						// the 5 px white circle border matches the stub icons.
						Bitmap avatarBitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(((BitmapDrawable)userAvatar.getCurrent()).getBitmap(), 5, Color.WHITE, avatarSize, avatarSize, null, Glide.get(ChocoApplication.getInstance()).getBitmapPool());
						if (userMarker != null && avatarBitmap != null && markersList != null && markersList.contains(userMarker)) {
							userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(avatarBitmap));
						}
					}
					};
		
					ImageLoaderHelper.getInstance().loadAndDisplayImage(meeting.getAvatar(), null, 0, true, 300, null, markerListener, 5);
					
			}
		}
	}
	
	/**
	 * The user id saved here is read back in onCreateView. Camera bearing, tilt, zoom and target
	 * go under their own keys, but only while a map with a camera position exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (user != null && user.getId() != null) {
			outState.putLong("other_user_id", user.getId());
		}
		
		if (map != null && map.getCameraPosition() != null) {

			outState.putFloat("bearing", map.getCameraPosition().bearing); /*direction of the camera*/
			outState.putFloat("tilt", map.getCameraPosition().tilt); /*angle of the camera*/
			outState.putFloat("zoom", map.getCameraPosition().zoom); /*zoom - 16 for example*/
			outState.putDouble("latitude", map.getCameraPosition().target.latitude);
			outState.putDouble("longitude", map.getCameraPosition().target.longitude); 
		}
	}

	@Override
	public String getActionBarTitle() {
		// Returns null when the fragment is not attached, since getString needs an activity.
		return getActivity() != null ? getString(R.string.str_meetins_title) : null;
	}

	public View getRoot() {
		return root;
	}

	public void setUser(AbstractUser userparam){
		user = userparam;
	}

	/**
	 * MapView needs its host's lifecycle events passed on. The null checks cover the cases where
	 * Play Services was missing or map creation failed.
	 */
	@Override
	public void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The listener is removed first so that no fix reaches this fragment after its map is
		// destroyed.
		GeoLocationService.removeLocationUpdateListener(locationUpdateListener);
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void cleanUp() {
		
	}
	
	/**
	 * Has effect only when called before onCreateView and onMapReady, which read the mode.
	 */
	public void setMapMode(int mapMode) {
		this.mapMode = mapMode;
	}

	/**
	 * Stores the reference itself, so clearMarkers and stripe-mode addNewMarker change the
	 * caller's list.
	 */
	public void setMeetingsList(ArrayList<AbstractUser> meetingsList) {
		this.meetingsList = meetingsList;
	}

	public MapView getMapView() {
		return mapView;
	}
	
	
}
