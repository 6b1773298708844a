/*
 * Shows the GeoLink module's serial number and tilt. Once the profile shows GPS_ENABLE set, the
 * screen polls the module every 500 ms: first for hardware data until the serial number is shown,
 * then repeatedly for sensor data, which it smooths and turns into X and Y tilt angles. Each reply
 * handled in handleMessage calls getHwData to post the next request, and serial_received decides
 * which request that is. The calibration button asks for confirmation before it sends a
 * calibration request.
 */
package com.lanbelor.heli.general.geolink;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.dorririx.ByteOperation;
import com.dorririx.DstabiProfile;
import com.dorririx.UnitProvider;
import com.lanbelor.BaseActivity;
import com.lanbelor.R;

public class GeoLinkModActivity extends BaseActivity {

	private final String TAG = "GeoLinkModActivity";

	/**
	 * Expected reply sizes. A reply of another length is logged and not displayed, but polling
	 * still continues.
	 */
	public static final int GEOLINK_HW_LENGTH = 38;
	public static final int GEOLINK_SEN_LENGTH = 14;

	private final int PROFILE_CALL_BACK_CODE = 0x10;

	/**
	 * The what codes that mark hardware, sensor and calibration replies.
	 */
	private final int GEOLINKHW_CALL_BACK_CODE = 0x1E;

	private final int GEOLINKSEN_CALL_BACK_CODE = 0x1F;

	private final int GEOLINKCAL_CALL_BACK_CODE = 0x20;

	private TextView geolink_sn;
	private TextView geolink_incx;
	private TextView geolink_incy;
	private Button geolink_cal;

	/**
	 * Created on the UI thread, so the delayed requests run on its looper.
	 */
	private final Handler delayHandle = new Handler();

	/** true once the serial number has been read */
	private boolean serial_received = false;

	/** smoothed sensor values, -10000 means not yet set */
	private double angle_dly[] = new double[] { -10000, -10000, -10000 };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		initSlideMenu(R.layout.geolink_mod);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		((TextView) findViewById(R.id.title)).setText(TextUtils.concat("... \u2192 ",
				getString(R.string.geolink_btn), " \u2192 ", getString(R.string.geolink_menu_module)));
		geolink_sn = (TextView) findViewById(R.id.geolink_mod_sn);
		geolink_incx = (TextView) findViewById(R.id.geolink_mod_incx);
		geolink_incy = (TextView) findViewById(R.id.geolink_mod_incy);
		geolink_cal = (Button) findViewById(R.id.geolink_mod_cal);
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

	/** requests hardware info first, then sensor data, after a delay when GPS is enabled */
	protected void getHwData(){
		DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName("GPS_ENABLE");
		// The next request is posted only while GPS_ENABLE equals 1; otherwise the loop stops.
		if(item.getValueInteger() == 1 && profileCreator != null && profileCreator.isValid()){
			delayHandle.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Hardware data is requested until a correct-length reply sets
					// serial_received; after that, only sensor data is requested.
					if(!serial_received){
						stabiProvider.getGeoLinkHW(GEOLINKHW_CALL_BACK_CODE);
					}else{
						stabiProvider.getGeoLinkSen(GEOLINKSEN_CALL_BACK_CODE);
					}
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
				getHwData();
			}
		}
	}

	/** aktualizuje GUI se seriovym cislem */
	protected void updateGui(byte[] value){
		((TextView) findViewById(R.id.geolink_mod_sn)).setText(String.format("%x-%x-%x-%x-%x", value[1], value[2], value[3], value[4], value[5]));
		// The serial number is bytes 1 to 5, each printed in hex without zero padding, so 0x0A
		// shows as a. Setting the flag switches polling to sensor data.
		serial_received = true;
	}

	/** aktualizuje GUI se sklonem modulu */
	protected void updateGuiBySensor(byte[] value){
		// Tilt readings are 16-bit values at bytes 7-8 (X) and 9-10 (Y); only sensor[3] and
		// sensor[4] are filled.
		byte[] sen_x = {value[7], value[8]};
		byte[] sen_y = {value[9], value[10]};
		short[] sensor = new short[5];
		sensor[3] = ByteOperation.byteArrayToShort(sen_x);
		sensor[4] = ByteOperation.byteArrayToShort(sen_y);
		// The first sample sets the smoothed X directly. Later samples move it 40% toward a
		// reading more than 25 away and 2% toward a closer one. Example: 1000 then 1100 gives
		// 1040; a next reading of 1050 (gap 10) gives 1040.2.
		if(angle_dly[0] == -10000){
			angle_dly[0] = sensor[3];
		}else if(Math.abs(angle_dly[0] - sensor[3]) > 25){
			angle_dly[0] += (0.4f * (sensor[3] - angle_dly[0]));
		}else{
			angle_dly[0] += (0.02f * (sensor[3] - angle_dly[0]));
		}

		// The same smoothing is applied to Y.
		if(angle_dly[1] == -10000){
			angle_dly[1] = sensor[4];
		}else if(Math.abs(angle_dly[1] - sensor[4]) > 25){
			angle_dly[1] += (0.4f * (sensor[4] - angle_dly[1]));
		}else{
			angle_dly[1] += (0.02f * (sensor[4] - angle_dly[1]));
		}
	
		// Clamping to ±2100 keeps the asin argument within -1 to 1.
		if(angle_dly[0] > 2100)
			angle_dly[0] = 2100;
		else if(angle_dly[0] < -2100)
			angle_dly[0] = -2100;
		if(angle_dly[1] > 2100)
			angle_dly[1] = 2100;
		else if(angle_dly[1] < -2100)
			angle_dly[1] = -2100;

		// The angle is asin of the smoothed value over 2100, times 70. Example: 1050 gives
		// asin(0.5) = 0.5236, times 70 = 36.7 degrees.
		double angle_x = Math.asin(angle_dly[0] / 2100f) * 70f;
		double angle_y = Math.asin(angle_dly[1] / 2100f) * 70f;

		// After scaling, asin can reach about ±110, so the result is capped at ±90; the cap takes
		// effect from a smoothed value of about ±2015.
		if(angle_x > 90)
			angle_x = 90;
		else if(angle_x < -90)
			angle_x = -90;
		if(angle_y > 90)
			angle_y = 90;
		else if(angle_y < -90)
			angle_y = -90;
		
		// Any exception while writing the texts is ignored.
		try{
			((TextView) findViewById(R.id.geolink_mod_incx)).setText(String.format("%.1f", angle_x) + "°");
			((TextView) findViewById(R.id.geolink_mod_incy)).setText(String.format("%.1f", angle_y) + "°");
		}catch(Exception e){}
	}

	public synchronized void onClickCalibration(View v){
		// Nothing happens unless GPS_ENABLE equals 1; otherwise a confirm dialog is shown.
		DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName("GPS_ENABLE");
		if(item.getValueInteger() == 1){
			showConfirmDialogWithCancel(R.string.geolink_msg_cal, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On confirm, a calibration request is posted 500 ms later if the profile is
					// valid, and the button is disabled either way.
					if(profileCreator != null && profileCreator.isValid()){
						delayHandle.postDelayed(new Runnable() {

							@Override
							public void run() {
								stabiProvider.getGeoLinkCal(GEOLINKCAL_CALL_BACK_CODE);
							}
						}, 500);
					}
					geolink_cal.setEnabled(false);
				}
			},new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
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
		case GEOLINKHW_CALL_BACK_CODE:
			if (msg.getData().containsKey("data")) {
				// A wrong-length hardware reply is only logged, so serial_received stays false and
				// the hardware request is repeated.
				if(msg.getData().getByteArray("data").length != GeoLinkModActivity.GEOLINK_HW_LENGTH){
					Log.d(TAG, "Odpoved neni dlouha " + String.valueOf(GeoLinkModActivity.GEOLINK_HW_LENGTH) + " bytu");
				}else{
					updateGui(msg.getData().getByteArray("data"));
				}
				getHwData();
			}
			break;
		case GEOLINKSEN_CALL_BACK_CODE:
			if (msg.getData().containsKey("data")) {
				if(msg.getData().getByteArray("data").length != GeoLinkModActivity.GEOLINK_SEN_LENGTH){
					Log.d(TAG, "Odpoved neni dlouha " + String.valueOf(GeoLinkModActivity.GEOLINK_SEN_LENGTH) + " bytu");
				}else{
					updateGuiBySensor(msg.getData().getByteArray("data"));
				}
				// Schedules the next request, which keeps the sensor loop running for as long as
				// replies arrive.
				getHwData();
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
