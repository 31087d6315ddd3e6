/*
 * Works out the device's country, and where possible its area and address, then stores the country
 * in UserSession and sends a what = 0 message to MainFragmentActivity's handler. The constructor
 * starts with the SIM country, or the locale country when the SIM reports none. It then uses a
 * cached GPS or network location, registers a GPS listener, or falls back to that country at once
 * when no provider is enabled or no location is available. resolveAddress reverse-geocodes one
 * location. The locationResolved flag makes only the first location count; later locations are
 * ignored. The location fields are static, so every instance and getter shares the values last
 * written by any instance.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanbefen.freemobile.deal.MainFragmentActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;



public class LocationHelper {

	/**
	 * These static fields are shared by all instances. Constructing a new helper overwrites the
	 * values an older one wrote.
	 */
	private static String countryCode;
	private static String adminArea;
	private static String locality;
	private static String addressLine;
	private static String deviceId;
	private static String serialNumber;

	/**
	 * Set to true once a result has been chosen, whether an address or the fallback country. After
	 * that, resolveAddress ignores any further location.
	 */
	public boolean locationResolved;
	private Context context;
	private UserSession session;
	private LocationManager locationManager;
	
	public LocationHelper(Context context) {
		this.context = context;
		final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		deviceId = "123456";

		session = new UserSession(context);
		if(deviceId == null){
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// An empty SIM country ISO falls back to the locale country. For example, a device with no
		// SIM and a locale of en_US gives "US".
		countryCode = tm.getSimCountryIso();
		if (countryCode == "" || countryCode.length() == 0) {
			countryCode = context.getApplicationContext().getResources().getConfiguration().locale.getCountry();
		}
		// These are cleared on every construction, so they stay empty unless a geocoded address
		// fills them.
		adminArea = "";
		locality = "";
		addressLine = "";
		try{
			
			//Resolve Location
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// With neither provider enabled, the SIM or locale country is stored and the handler
			// is told at once.
			if (!isGPSEnabled && !isNetworkEnabled) {

				//IF Location not enabled
				locationResolved = true;
				session.setCountry(countryCode);
				// Every path through this class ends by storing the country and sending this same
				// what = 0 message.
				Message.obtain(MainFragmentActivity.getMessageHandler(), 0).sendToTarget();
			}else {

				//Get Last Location
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// With the network provider off and no cached GPS fix, the listener's first GPS fix
				// resolves the address.
				if(!isNetworkEnabled || location != null){

					// Registers for GPS updates with no minimum time or distance, so the first
					// reading triggers resolution. resolveAddress(null) on the next line then
					// returns at once.
					if(location == null)
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					//IF Last Location already resolved
					resolveAddress(location);
				}else {

					//Get Last Location
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					// A cached network location is used only when there is no cached GPS location.
					// If there is none either, the code falls back to the SIM or locale country.
					if(location == null && !locationResolved){

					    //IF Location is null
						locationResolved = true;
						session.setCountry(countryCode);
						Message.obtain(MainFragmentActivity.getMessageHandler(), 0).sendToTarget();
					}else {

						if(!locationResolved) {
							resolveAddress(location);
						}
					}
				}
			}

		} 
		catch (Exception e) {
			// Any exception in the lookup, such as a SecurityException when location permission is
			// missing, falls back to the SIM or locale country.
			e.printStackTrace();
			locationResolved = true;
			session.setCountry(countryCode);
			Message.obtain(MainFragmentActivity.getMessageHandler(), 0).sendToTarget();
		}
	}

	//===============================Listener=================================

	LocationListener locationListener = new LocationListener() {

		// The field holding this listener is set before the constructor body runs, so it is
		// non-null when registered. Each reading goes to resolveAddress, which acts only on the
		// first.
		public void onLocationChanged(Location location) {
			resolveAddress(location);			
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};


	/**
	 * Ignores null contexts and locations. The first accepted location sets locationResolved and
	 * stops GPS updates, and every later call returns early.
	 */
	private void resolveAddress(Location location){

		if (context != null && location != null) {
			if(!locationResolved) {
				locationResolved = true;
				try {
					// Updates are removed only for a GPS location, because the listener is
					// registered only for GPS. Any exception from the removal is ignored.
					if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						locationManager.removeUpdates(locationListener);
					}
				}
				catch (Exception e) {}
			}else
				return;

			Geocoder geocoder;
			geocoder = new Geocoder(context, Locale.getDefault());
			try {
				List<Address> addresses = null;
				try {
					// Asks for at most one address. After any exception it retries once; an
					// IOException from the retry is caught below, but other exception types reach
					// the caller.
					addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				}catch (Exception e){
					e.printStackTrace();
					addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				}
				if(addresses.size() > 0){
					locality = addresses.get(0).getLocality();
					adminArea = addresses.get(0).getAdminArea();
					countryCode =  addresses.get(0).getCountryCode();		
					addressLine = addresses.get(0).getAddressLine(0);
					String countryName = addresses.get(0).getCountryName();
					// A non-blank country name replaces the country code. For example, code "IN"
					// with name "India" stores "India", so the session's country may hold a full
					// name rather than a code.
					if(countryName != null && countryName.trim().length() > 0){
						countryCode = countryName;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs even when geocoding failed or found nothing, in which case the SIM or locale
			// country is stored.
			session.setCountry(countryCode);
			Message.obtain(MainFragmentActivity.getMessageHandler(), 0).sendToTarget();
		}
	}

	//===============================Getter=================================


	public String getCountryCode() {
		// All getters return the shared static values, so they reflect whichever instance wrote
		// last.
		return countryCode;
	}

	public String getAdminArea() {
		return adminArea;
	}

	public String getLocality() {
		return locality;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	//===============================Destroyer=================================
	
	public void stopLocationUpdates(){
		// Until this is called, the LocationManager keeps the GPS listener, and through it this
		// helper and its context. Any exception from the removal is ignored.
		try {
			locationManager.removeUpdates(locationListener);
		}
		catch (Exception e) {}
	}
}
