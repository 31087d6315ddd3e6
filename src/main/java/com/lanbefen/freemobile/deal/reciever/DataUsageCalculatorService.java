/*
 * Every INTERVAL ms, reads each stored app's received plus sent byte counters and adds the growth
 * since the previous reading to that app's total. onHandleIntent loops on the service's worker
 * thread and calls measure on each pass. measure parses the stored JSON, updates every campaign
 * object and writes the whole array back.
 */
package com.lanbefen.freemobile.deal.reciever;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.lanbefen.freemobile.deal.utils.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Measures the data each stored campaign's app uses while the device is on mobile data. The
 * stored campaign data (see DealsFragment3) holds the id list at element 0 and one campaign
 * object per id after it; each object's "data" collects the bytes used and "last_data_count"
 * keeps the app's traffic counter at the last measurement. Runs until the static flag stopped is set.
 */
public class DataUsageCalculatorService extends IntentService {

	/**
	 * Stop flag: DealsFragment3 clears it before starting the service and sets it when the device
	 * is not on mobile data.
	 */
	public static volatile boolean stopped = true;

	/**
	 * Time between two measurements.
	 */
	private static final long INTERVAL = 5000;

	public DataUsageCalculatorService() {
		super("DataUsageCalculatorService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		UserSession prefs = new UserSession(this);
		// The first pass of a run only takes each app's counter, so traffic made while the
		// service was stopped is not counted.
		boolean baseline = true;
		// The flag is checked before each pass, so setting it ends the loop within one interval.
		// An interrupt during the sleep ends it at once.
		while(!stopped) {
			measure(prefs, baseline);
			baseline = false;
			try {
				Thread.sleep(INTERVAL);
			}catch(InterruptedException ex) {
				return;
			}
		}
	}

	private void measure(UserSession prefs, boolean baseline) {
		try {
			JSONArray dataArray = new JSONArray(prefs.getCampaignData());
			// Starts at 1 because element 0 is the id list.
			for(int i=1; i<dataArray.length(); i++) {
				JSONObject campaign = dataArray.getJSONObject(i);
				long used;
				try {
					int uid = getPackageManager().getApplicationInfo(campaign.optString("packageName"), 0).uid;
					used = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
				}catch(PackageManager.NameNotFoundException ex) {
					// The app is gone: the next sync reports its data and drops it.
					campaign.put("isApp", 1);
					continue;
				}
				// A negative total means the platform has no counters for that uid, so the entry
				// is left unchanged.
				if(used < 0)
					continue;
				long last = campaign.optLong("last_data_count", 0);
				if(!baseline) {
					// A counter below the last one was reset (reboot), so all of it is new.
					long added = used >= last ? used - last : used;
					// e.g. last 1000 and now 1500 adds 500. After a reboot, now 300 adds the whole
					// 300.
					campaign.put("data", campaign.optLong("data", 0) + added);
				}
				campaign.put("last_data_count", used);
			}
			// Written back on every pass, including the first one, so the baseline counters and
			// the isApp marks are stored too.
			prefs.setCampaignData(dataArray.toString());
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
