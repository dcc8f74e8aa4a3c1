/*
 * Tracks the device location through Android's LocationManager, choosing the network provider
 * before GPS. Each fix is stored through Settings, may be sent to the server, and is passed to
 * static listeners on the main thread, which also hear when providers turn on or off. The
 * constructor picks a provider and seeds the last location. startLocationUpdates then registers
 * the listener, or starts a polling thread when no provider is enabled, and stopLocationUpdates
 * undoes both. getProvider is called from many paths, and each call also refreshes
 * isLocationServicesEnabled and the stored last location.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.listener.OnLocationUpdateListener;
import ru.beltabex.data.ChocoResponse;

public class GeoLocationService {
	private static final String TAG = GeoLocationService.class.getSimpleName();

	/**
	 * Minimum distance in meters between updates, passed to requestLocationUpdates.
	 */
	private static final int UPDATE_MIN_DISTANCE = 500;
	/**
	 * 300000 ms, or five minutes; sleep mode multiplies it by 5 to give 1500000 ms, or 25 minutes.
	 */
	private static final int UPDATE_MIN_TIME = 1000 * 60 * 5;

	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Non-null while a server update is running; any fix that arrives then is dropped, not queued.
	 */
	private LPAsyncTask<Double, Void, ChocoResponse> updateTask;
	/**
	 * Set only while startLocationUpdates waits for a provider; stopLocationUpdates interrupts it
	 * and sets it back to null.
	 */
	private Thread providerWaitThread;
	/**
	 * Rewritten by each getProvider call; true only when the network or GPS provider exists and is
	 * enabled.
	 */
	private boolean isLocationServicesEnabled = false;

	// Receivers of every new fix, called on the main thread; a listener may remove itself there.
	private static final List<OnLocationUpdateListener> locationUpdateListeners = new CopyOnWriteArrayList<OnLocationUpdateListener>();
	/**
	 * Bound to the main looper, so listeners run on the UI thread whichever thread raised the
	 * event.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Null and already registered listeners are skipped, so each listener is called once per
	 * event.
	 */
	public static void addLocationUpdateListener(OnLocationUpdateListener listener) {
		if (listener != null && !locationUpdateListeners.contains(listener))
			locationUpdateListeners.add(listener);
	}

	public static void removeLocationUpdateListener(OnLocationUpdateListener listener) {
		locationUpdateListeners.remove(listener);
	}

	/**
	 * Posting returns at once; listeners run later, in registration order, with the same Location
	 * object.
	 */
	private static void notifyLocationUpdate(final Location location) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnLocationUpdateListener listener : locationUpdateListeners)
					listener.onLocationUpdate(location);
			}
		});
	}

	/**
	 * The flag value is captured when the event is posted, not read again when listeners run.
	 */
	private static void notifyLocationStateChanged(final boolean isEnabled) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnLocationUpdateListener listener : locationUpdateListeners)
					listener.onLocationStateChanged(isEnabled);
			}
		});
	}
	

	/**
	 * The listener is built here but receives nothing until startLocationUpdates registers it.
	 */
	public GeoLocationService() {
		locationManager = (LocationManager) ChocoApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);

		String bestProvider = getProvider();

		if (bestProvider != null)
			Settings.setLastLocation(locationManager
					.getLastKnownLocation(bestProvider));

		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

				// The fix is stored first, so code reading the last location during the calls
				// below already sees it.
				Settings.setLastLocation(location);

				Log.v("TEST", "onLocationChanged " + location.toString() +
						" location getLatitude:" + location.getLatitude()+
						" location getLongitude:" + location.getLongitude());

				// The send happens only when the user setting allows it, and
				// updateLocationOnServer drops the fix while an earlier send is still running.
				if (Settings.getSendUserLocationPermissionIsEnabled())
					updateLocationOnServer(location.getLatitude(),
							location.getLongitude());

				notifyLocationUpdate(location);

			}

			public void onProviderDisabled(String provider) {
				Log.d("TEST", "disabled provider " + provider);
				// getProvider is called first so the event carries the new state; disabling GPS
				// while the network provider is on still reports true.
				getProvider();
				notifyLocationStateChanged(isLocationServicesEnabled);
			}

			public void onProviderEnabled(String provider) {
				Log.d("TEST", "enabled provider " + provider);
				getProvider();
				notifyLocationStateChanged(isLocationServicesEnabled);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.d("TEST",
						provider + " provider, status changed to " + status);
				// Status changes refresh the flag but notify no listeners.
				getProvider();

			}
		};

	}
	
	/*
	 * Return Geocoder coding response
	 * @param Location location
	 * @return String[] address string array:
	 * [0] - country name 
	 * [1] - city name
	 */
	public String[] getCeoCodingData(Location location){
		
		// The result always has two slots; both stay null when the lookup fails or finds no
		// address.
		String[] data = new String[2];
		
		Geocoder geocoder = new Geocoder(ChocoApplication.getInstance(),
				ChocoApplication.currentLocale);
		try {
			// At most one address is requested, and the lookup runs synchronously on the calling
			// thread.
			List<Address> addresses = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses.size() > 0) {
				
				Log.v("TEST", "addresses.get(0):" + addresses.get(0).toString());
				
				String city = addresses.get(0).getAddressLine(1);
				String country = addresses.get(0).getAddressLine(2);
				
				data[0] = country;
				data[1] = city;
			}
		} catch (Exception e) {
			// Any exception, including an IOException from an unavailable geocoder, is printed and
			// leaves the slots empty.
			e.printStackTrace();
		}
		
		return data ;
	}
	

	public void startLocationUpdates(final boolean sleepMode) {
		
		// The background step does nothing; the real work runs in onPostExecute, which AsyncTask
		// runs on the main thread, so the listener is registered from a looper thread.
		new LPAsyncTask<Void, Void, Void>(null) {
			@Override
			protected Void doInBackground(Void... params) {	
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try{
					String bestProvider = getProvider();
					Log.v("TEST", "startLocationUpdates sleepMode" + sleepMode + " bestProvider:" + bestProvider);
					if (bestProvider != null) {
						// For example, normal mode asks for fixes at least 300000 ms and 500 m
						// apart, and sleep mode asks for 1500000 ms and 500 m.
						locationManager.requestLocationUpdates(bestProvider,	sleepMode ? UPDATE_MIN_TIME * 5 : UPDATE_MIN_TIME, UPDATE_MIN_DISTANCE, locationListener);
					}
					else if(locationManager.getAllProviders().size() > 0 && (providerWaitThread == null || !providerWaitThread.isAlive())){
						// When providers exist but none is enabled, this polls every 5 s until one
						// is enabled and gives a non-zero last location, or until stopLocationUpdates.
						// Updates are not requested from here.
						providerWaitThread = new Thread(){
							
							@Override
							public void run() {
								//Ожидаем подключения геолокационного провайдера 
								boolean someProviderIsEnabled = false;
								// The loop ends only when a provider is enabled and the stored
								// location has non-zero coordinates; an interrupt during the sleep
								// ends the thread at once.
								do{
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) { return; }
									
									// The network provider is preferred here as well, and
									// getProvider also refreshes the enabled flag.
									String bestProvider = getProvider();
									if(bestProvider != null){
									Settings.setLastLocation(locationManager.getLastKnownLocation(bestProvider));
											if(hasLastLocation())
												someProviderIsEnabled = true;
									}
									
								}while(!someProviderIsEnabled);
								
							}
							
						};
						// A new poller starts only when no earlier one is still alive, so repeated
						// start calls share one thread.
						providerWaitThread.start();
					}
				
				}catch(Exception e){
					Log.e(TAG, "", e);
				}
			}
		}.executeInThreadPool();
	}

	public void stopLocationUpdates(final boolean sleepMode) {
		
		// This also runs on the main thread through an empty background step, like
		// startLocationUpdates.
		new LPAsyncTask<Void, Void, Void>(null) {
			@Override
			protected Void doInBackground(Void... params) {	
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				locationManager.removeUpdates(locationListener);
				if (providerWaitThread != null) {
					// The interrupt wakes the poller from its sleep so it returns, and clearing
					// the field lets a later start create a new one.
					providerWaitThread.interrupt();
					providerWaitThread = null;
				}
				
				Log.v("TEST", "stopLocationUpdates sleepMode" + sleepMode);
				
				if (sleepMode) {
				}
			}
		}.executeInThreadPool();
	}

	public void updateLocationOnServer(final double lastLatitude,
			final double lastLongitude) {
		
		// Only one request is in flight at a time; coordinates passed while it runs are discarded.
		if (updateTask == null) {
			// A null context means LPAsyncTask shows no progress dialog.
			updateTask = new LPAsyncTask<Double, Void, ChocoResponse>(null) {

				@Override
				protected ChocoResponse doInBackground(Double... params) {
					// params[0] is the latitude and params[1] the longitude, in the order given to
					// executeInThreadPool below.
					return ChocoApplication
							.getInstance().getAccountService()
							.updateLocation(params[0], params[1]);
				}

				@Override
				protected void onPostExecute(ChocoResponse result) {
					super.onPostExecute(result);

					if (!result.ok) {
						if ((result.strErr != null) && (result.strErr.length() > 0)) {
						}
					}
					// The field is cleared on both completion and cancellation, so the next fix
					// can start a new send.
					updateTask = null;
				}

				@Override
				protected void onCancelled(ChocoResponse result) {
					super.onCancelled(result);
					updateTask = null;
				}

			};
			updateTask.executeInThreadPool(lastLatitude,
					lastLongitude);
		}
	}

	/**
	 * If both providers are enabled, network wins; if neither is, the method returns null and sets
	 * the flag false. A found provider also refreshes the stored last location.
	 */
	private String getProvider() {
		String provider = null;

		if ((locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
				&& (locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			provider = LocationManager.NETWORK_PROVIDER;
	 	} else if ((locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
				&& (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
			provider = LocationManager.GPS_PROVIDER;
		}

		if (provider != null) {
			Settings.setLastLocation(locationManager.getLastKnownLocation(provider));
			isLocationServicesEnabled = true;
		} else {
			isLocationServicesEnabled = false;
		}

		return provider;
	}

	/**
	 * Returns the value cached by the last getProvider call without checking the providers again.
	 */
	public boolean isLocationServicesEnabled() {
		return isLocationServicesEnabled;
	}

	/**
	 * Refreshes the provider state and returns whether location is on.
	 */
	public boolean checkIsLocationServicesEnabled(final Activity activity, boolean showDialog) {
		getProvider();
		return isLocationServicesEnabled;
	}

	public boolean hasLastLocation(){
		// A coordinate of exactly 0 on either axis counts as no location; for example, (0.0, 37.6)
		// gives false.
		return Settings.getLastLocation().getLatitude() != 0 && Settings.getLastLocation().getLongitude() !=0; 
	}
}
