/*
 * Shows live GeoLink status. Once the profile is read and GPS_ENABLE is set, the screen polls the
 * unit for a status packet and shows link state, firmware version, satellites, precision, altitude
 * and a smoothed heading. The loop runs through handleMessage: each status reply updates the views
 * and calls getStatData, which posts the next request through delayHandle after 500 ms. If
 * GPS_ENABLE is off or the profile is invalid, no polling starts.
 */
package com.lanbelor.heli.general.geolink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.dorririx.ByteOperation;
import com.dorririx.DstabiProfile;
import com.dorririx.UnitProvider;
import com.lanbelor.BaseActivity;
import com.lanbelor.R;

public class GeoLinkInfoActivity extends BaseActivity {

	private final String TAG = "GeoLinkInfoActivity";
	
	/**
	 * Expected status reply size. A reply of another length is only logged and left out of
	 * updateGui, which reads fixed offsets up to byte 23.
	 */
	public static final int GEOLINK_STAT_LENGTH = 25;

	private final int PROFILE_CALL_BACK_CODE = 0x10;
	
	/**
	 * The what code that marks status replies in handleMessage.
	 */
	private final int GEOLINKSTAT_CALL_BACK_CODE = 0x1D;

	private TextView geolink_link;
	private TextView geolink_ver;
	private TextView geolink_sats;
	private TextView geolink_prec;
	private TextView geolink_alt;
	private TextView geolink_head;

	/** smoothed heading */
	private double geolink_angle_dly;
	
	/**
	 * Created on the UI thread, so the delayed requests run on its looper.
	 */
	private final Handler delayHandle = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		initSlideMenu(R.layout.geolink_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		((TextView) findViewById(R.id.title)).setText(TextUtils.concat("... \u2192 ",
				getString(R.string.geolink_btn), " \u2192 ", getString(R.string.geolink_menu_info)));
		geolink_link = (TextView) findViewById(R.id.geolink_info_link);
		geolink_ver = (TextView) findViewById(R.id.geolink_info_version);
		geolink_sats = (TextView) findViewById(R.id.geolink_info_sats);
		geolink_prec = (TextView) findViewById(R.id.geolink_info_prec);
		geolink_alt = (TextView) findViewById(R.id.geolink_info_altitude);
		geolink_head = (TextView) findViewById(R.id.geolink_info_head);
		initConfiguration();
	}

	@Override
	public boolean isEnableChangeBank() {
		return false;
	}

	@Override
	protected void createBanksSubMenu(Menu menu) {

	}

	private void initConfiguration(){
		showDialogRead();
		stabiProvider.getProfile(PROFILE_CALL_BACK_CODE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the connected state keeps the screen open; any other state finishes it.
		if(stabiProvider.getState() == UnitProvider.STATE_CONNECTED){
			((ImageView) findViewById(R.id.image_title_status)).setImageResource(R.drawable.green);
		}else{
			finish();
		}
	}

	/** requests the GeoLink status after a delay when GPS is enabled */
	protected void getStatData(){
		DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName("GPS_ENABLE");
		// Polling continues only while GPS_ENABLE equals 1. Each request is sent 500 ms after the
		// previous reply is handled, so the real rate also depends on reply time.
		if(item.getValueInteger() == 1 && profileCreator != null && profileCreator.isValid()){
			delayHandle.postDelayed(new Runnable() {

				@Override
				public void run() {
					stabiProvider.getGeoLinkStat(GEOLINKSTAT_CALL_BACK_CODE);
				}
			}, 500);
		}
	}
	
	private void initByProfileString(byte[] message) {
		profileCreator = new DstabiProfile(message);
		if (!profileCreator.isValid()) {
			errorInActivity(R.string.damage_profile);
		} else {
			// The GPS_ENABLE checkbox value decides between an error and starting the poll loop.
			boolean gpsEnabled = profileCreator.getProfileItemByName("GPS_ENABLE").getValueForCheckBox();
			if(!gpsEnabled){
				errorInActivity(R.string.geolink_msg_en);
			}else{
				getStatData();
			}
		}
	}

	/** aktualizuje GUI pro zobrazeni dat */
	protected void updateGui(byte[] value){
		// Altitude and heading are 16-bit values at bytes 7-8 and 22-23, decoded by
		// ByteOperation.byteArrayToShort.
		byte[] alt = {value[7], value[8]};
		byte[] angle = {value[22], value[23]};
		// The low two bits of byte 0 give the link state: 0, 1 and 2 each pick a text, and 3 keeps
		// the not-available text.
		int link = value[0] & 3;
		String linkText;
		linkText = getString(R.string.geolink_info_na);
		if(link == 0) linkText = getString(R.string.geolink_link_nc);
		else if(link == 1) linkText = getString(R.string.geolink_link_con);
		else if(link == 2) linkText = getString(R.string.geolink_link_confix);
		((TextView) findViewById(R.id.geolink_info_link)).setText(linkText);
		((TextView) findViewById(R.id.geolink_info_version)).setText(String.valueOf(value[1]) + "." + String.valueOf(value[2]) + "." + String.valueOf(value[3]));
		// Satellites and precision are shown only for link state 2. Satellites are the low five
		// bits of byte 4 (0 to 31). Precision is byte 6 in tenths of a metre, so 25 shows 2.5 m.
		if(link == 2){ 
			((TextView) findViewById(R.id.geolink_info_sats)).setText(String.valueOf(value[4] & 31));
			((TextView) findViewById(R.id.geolink_info_prec)).setText(String.format("%.1f", (value[6] & 0xFF) / 10.0f) + " m");
		}else{
			((TextView) findViewById(R.id.geolink_info_sats)).setText(getString(R.string.geolink_info_na));
			((TextView) findViewById(R.id.geolink_info_prec)).setText(getString(R.string.geolink_info_na));
			// With no link, every field shows not available and an error is raised.
			if(link == 0){
				((TextView) findViewById(R.id.geolink_info_version)).setText(getString(R.string.geolink_info_na));
				((TextView) findViewById(R.id.geolink_info_altitude)).setText(getString(R.string.geolink_info_na));
				((TextView) findViewById(R.id.geolink_info_head)).setText(getString(R.string.geolink_info_na));
				errorInActivity(R.string.geolink_link_error);
			}
		}

		// Altitude is stored in hundredths of a metre with an offset of 10000, so a raw 12550
		// shows 25.5 m.
		if(link != 0){
			// The heading arrives in tenths of a degree.
			double fangle = ByteOperation.byteArrayToShort(angle) / 10.0f;
			// Moves the smoothed heading 10% toward the reading; geolink_angle_dly starts at 0.
			// Example: smoothed 100 and reading 105 give 100.5, which is kept because the gap of
			// 4.5 is not above 8.
			geolink_angle_dly += 0.1f * (fangle - geolink_angle_dly);
			// If it is still more than 8 degrees off, it jumps to the reading. Example: smoothed
			// 100 and reading 150 give 105 after the step, a gap of 45, so 150 is shown. Any
			// change above about 8.9 degrees is therefore taken at once.
			if (Math.abs(geolink_angle_dly - fangle) > 8) {
				geolink_angle_dly = fangle;
			}
			((TextView) findViewById(R.id.geolink_info_altitude)).setText(String.format("%.1f", (ByteOperation.byteArrayToShort(alt) - 10000) / 100.0f) + " m");
			((TextView) findViewById(R.id.geolink_info_head)).setText(
					String.format("%.1f", geolink_angle_dly) + " °");
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case PROFILE_CALL_BACK_CODE:
			if (msg.getData().containsKey("data")) {
				initByProfileString(msg.getData().getByteArray("data"));
				sendInSuccessDialog();
			}
			break;
		// REQUEST_FAILED is shown as a GeoLink link error.
		case UnitProvider.REQUEST_FAILED:
			Log.d(TAG, "Prisla chyba");
			errorInActivity(R.string.geolink_link_error);
			break;
		case GEOLINKSTAT_CALL_BACK_CODE:
			if (msg.getData().containsKey("data")) {
				if(msg.getData().getByteArray("data").length != GeoLinkInfoActivity.GEOLINK_STAT_LENGTH){
					Log.d(TAG, "Odpoved neni dlouha " + String.valueOf(GeoLinkInfoActivity.GEOLINK_STAT_LENGTH) + " bytu");
				}else{
					updateGui(msg.getData().getByteArray("data"));
				}
				// Schedules the next request, which keeps the loop alive for as long as status
				// replies arrive.
				getStatData();
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		delayHandle.removeCallbacksAndMessages(null);
	}
}
