/*
 * Drives a screen that edits six function slots of the unit's profile, each a pair of spinners: a
 * function selector and the channel that drives it. On resume it asks the unit for its serial
 * number. That reply builds the SerialNumber and requests the profile, whose reply fills the
 * spinners and starts polling: diagnostic and function-value requests, each sent 100 ms after the
 * other's reply, refresh the live bars and readouts. User spinner changes are sent to the unit at
 * once and then checked against receiver type, serial version and duplicate functions. The back
 * key and two menu items are blocked while checkColision finds two slots, or a slot and a base
 * channel, on the same channel.
 */
package com.lanbelor.heli.general.function;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.exception.IndexOutOfException;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorririx.ByteOperation;
import com.dorririx.DstabiProfile;
import com.dorririx.SerialNumber;
import com.dorririx.UnitProvider;
import com.lanbelor.BaseActivity;
import com.lanbelor.R;

import java.util.ArrayList;

public class FunctionActivity extends BaseActivity {

	private final String TAG = "FunctionActivity";
	/**
	 * Request codes passed to stabiProvider; the replies come back with the same value as
	 * msg.what, and handleMessage routes them by it.
	 */
	private final int GET_SERIAL_NUMBER = 118;
	private final int PROFILE_CALL_BACK_CODE = 16;
	private final int DIAGNOSTIC_CALL_BACK_CODE = 1221;
	private final int FUNCTION_VALUE_CALL_BACK_CODE = 1220;
	private SerialNumber serial;
	/**
	 * Parallel to formItems: entry i names the profile item edited by spinner formItems[i]. Even
	 * indexes are function selectors and odd indexes the channel of the function just before, a
	 * pairing much of this class relies on.
	 */
	private final String[] protocolCode = {"FUNCTION_1", "FUNCTION_1_CHANEL", "FUNCTION_2", "FUNCTION_2_CHANEL", 
			"FUNCTION_3", "FUNCTION_3_CHANEL", "FUNCTION_4", "FUNCTION_4_CHANEL", "FUNCTION_5", 
			"FUNCTION_5_CHANEL", "FUNCTION_6", "FUNCTION_6_CHANEL"};
	/**
	 * Profile items for the base channel assignments; initGuiByProfileString keeps those whose
	 * spinner value is below 7 in basePositions for checkColision.
	 */
	private final String[] protocolCodeChanels = {"CHANNELS_THT", "CHANNELS_AIL", "CHANNELS_ELE",
			"CHANNELS_RUD", "CHANNELS_GAIN", "CHANNELS_PITH", "CHANNELS_BANK"};
	private int[] formItems = {R.id.function_1, R.id.function_1_chanel,
			R.id.function_2, R.id.function_2_chanel,
			R.id.function_3, R.id.function_3_chanel,
			R.id.function_4, R.id.function_4_chanel,
			R.id.function_5, R.id.function_5_chanel,
			R.id.function_6, R.id.function_6_chanel
	};
	/**
	 * Channel positions already taken by the base channel items; rebuilt on every profile load.
	 */
	private ArrayList<Integer> basePositions = new ArrayList<Integer>();
	/**
	 * Count of selection events still to ignore. It starts at the number of spinners, so one event
	 * per spinner is absorbed before user changes are acted on. initGuiByProfileString adds one
	 * for each spinner whose position it changes.
	 */
	private int lock = formItems.length;
	/**
	 * Number of REQUEST_FAILED replies for the function-value request answered by re-requesting
	 * diagnostics since the last diagnostic reply; handleMessage allows only one.
	 */
	private int counter = 0;
	/**
	 * Created with the activity on the UI thread, so the delayed requests it posts run on that
	 * thread's looper.
	 */
	private final Handler delayHandle = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		initSlideMenu(R.layout.function);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		((TextView)findViewById(R.id.title)).setText(
				TextUtils.concat(getTitle()," → ",getString(R.string.general_button_text)," → ",getString(R.string.function))
		);
	}

	@Override
	public int[] getFormItems() {
		return formItems;
	}

	@Override
	public boolean isEnableChangeBank() {
		return false;
	}

	@Override
	public String[] getProtocolCode() {
		return protocolCode;
	}

	@Override
	protected int getDefaultValueType() {
		return 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the connected state proceeds; otherwise the screen closes at once. The profile is
		// requested only from the serial reply, so the order is always serial, then profile, then
		// polling.
		if (stabiProvider.getState() == UnitProvider.STATE_CONNECTED) {
			((ImageView)findViewById(R.id.image_title_status)).setImageResource(R.drawable.green);
			initDefaultValue();
			showDialogRead();
			stabiProvider.getSerial(GET_SERIAL_NUMBER);
			delegateListener();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a collision super is skipped, so the base back-key handling does not run and the
		// screen stays open; checkColision has already shown the dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !checkColision()) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when no two slots share a nonzero channel and no slot uses a base channel. On
	 * the first conflict it shows a dialog naming the channel as position + 1 and returns false.
	 */
	public boolean checkColision() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		ArrayList<Integer> functions = new ArrayList<Integer>();
		for (int index = 1; index < formItems.length; index+=2) {
			Spinner spf = (Spinner) findViewById(formItems[index - 1]);
			Spinner sp = (Spinner) findViewById(formItems[index]);
			int selectedItemPosition = sp.getSelectedItemPosition();
			// Maps channel spinner position p to p for 0, p + 3 for 1 and p + 4 otherwise, so 0
			// stays 0 (no channel), 1 becomes 4, 2 becomes 6 and 3 becomes 7. functions holds the
			// paired function selection at the same index.
			positions.add((selectedItemPosition == 0 ? 0 : (selectedItemPosition == 1 ? 3 : 4))
					+selectedItemPosition);
			functions.add(spf.getSelectedItemPosition());
		}
		Log.d(TAG, "---- check Collision --");
		Log.d(TAG, positions.toString());
		Log.d(TAG, functions.toString());
		for (int i = 0; i < positions.size(); i++) {
			for (int subIndex = 0; subIndex < positions.size(); subIndex++) {
				// Two slots conflict when they share a nonzero position and the first one's
				// function lies outside 27 to 32. Example: slots 1 and 2 both at channel position
				// 2 give 6 and 6, and with function 1 at 5 the dialog names channel 7. Only
				// functions.get(i) is tested, so the pair is still caught from the other slot's
				// side unless both functions are in that range.
				if ((positions.get(i) == positions.get(subIndex)) && (i != subIndex) && (positions.get(subIndex)!=0)
						&& (functions.get(i) < 27 || functions.get(i) > 32)) {
					showConfirmDialog(
							String.format(
									getResources().getString(R.string.channelColision),
									String.valueOf(positions.get(subIndex) + 1)
							)
					);
					return false;
				}
			}
		}

		for (int i = 0; i < positions.size(); i++) {
			for (int subIndex = 0; subIndex < basePositions.size(); subIndex++) {
				// Second pass: a slot whose position equals any base channel position also
				// conflicts, with no function exemption.
				if ((positions.get(i) == basePositions.get(subIndex) ) && (positions.get(i)!=0)) {
					showConfirmDialog(
							String.format(
									getResources().getString(R.string.channelColision),
									String.valueOf(basePositions.get(subIndex) + 1)
							)
					);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * In basic mode, disables each spinner whose profile item is marked inactive there; every
	 * other spinner is enabled.
	 */
	protected void initBasicMode() {
		for (int i = 0; i < formItems.length; i++) {
			Spinner spinner = (Spinner) findViewById(formItems[i]);
					DstabiProfile.ProfileItem item = profileCreator
							.getProfileItemByName(protocolCode[i]);
			spinner.setEnabled(!(getAppBasicMode() && item.isDeactiveInBasicMode()));
		}
	}

	protected void initByTypeReceiver() {

	}

	private void delegateListener() {
		for (int i = 0; i < formItems.length; i++) {
			((Spinner) findViewById(formItems[i]))
					.setOnItemSelectedListener(spinnerListener);
		}
	}

	protected AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
		                           long id) {
			// selection events caused by programmatic setSelection calls are skipped until lock reaches zero
			if (lock == 0) {
				lock = Math.max(lock - 1, 0);
				// Finds the slot whose spinner raised the event; i indexes both formItems and
				// protocolCode.
				for (int i = 0; i < formItems.length; i++) {
					if (parent.getId() != formItems[i]) {
						continue;
					}
					DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName(protocolCode[i]);
							// The new value is sent before the checks below. A rejected choice is
							// undone with setSelection(0), whose own selection event, processed
							// since lock is 0, then sends position 0.
							item.setValueFromSpinner(pos);
					stabiProvider.sendDataNoWaitForResponce(item);
					if (protocolCode[i] == "CHANNELS_BANK") {
						checkBankNumber(profileCreator);
					}
					// Function selector: its channel spinner is usable only while a function is
					// chosen, and choosing position 0 also resets the channel to 0.
					if ((i == 0) || (i == 2) || (i == 4) || (i == 6) || (i == 8) || (i == 10)) {
						Spinner channel = (Spinner) findViewById(formItems[i + 1]);
						channel.setEnabled(pos > 0);
						if (pos <= 0) {
							channel.setSelection(0);
						}
					}

					// With RECEIVER at 65, channel spinners accept positions up to 2 on pro units
					// and up to 1 otherwise; a higher choice is reset to 0 with a dialog.
					if ((profileCreator.getProfileItemByName("RECEIVER")).getValueInteger() == 65
					    && ((i == 1) || (i == 3) || (i == 5) || (i == 7) || (i == 9) || (i == 11))) {
						if (serial.isProVersion()) {
							if (pos > 2) {
								((Spinner) findViewById(formItems[i])).setSelection(0);
								showConfirmDialog(getResources()
										.getString(R.string.allowedPWMChannelsFunctionPro));
							}
						} else {
							if (pos > 1) {
								((Spinner) findViewById(formItems[i])).setSelection(0);
								showConfirmDialog(getResources()
										.getString(R.string.allowedPWMChannels));
							}
						}
					}
					// With RECEIVER at 66 the channel limit is position 3.
					if ((profileCreator.getProfileItemByName("RECEIVER")).getValueInteger() == 66
							&& ((i == 1) || (i == 3) || (i == 5) || (i == 7) || (i == 9) || (i == 11))) {
						if (pos > 3) {
							((Spinner) findViewById(formItems[i])).setSelection(0);
							showConfirmDialog(getResources().getString(
									R.string.allowedPPMChannels));
						}
					}

					// Function positions 21, 26 and 35 are kept only for the serial versions
					// tested in each condition; otherwise the selector resets to 0 with a dialog.
					if (!serial.isProVersion() && !serial.isGTVersion() && !serial.isGTRVersion() 
					    && ((i == 0) || (i == 2)|| (i == 4)|| (i == 6)|| (i == 8) || (i == 10)) && pos == 21) {
						((Spinner) findViewById(formItems[i])).setSelection(0);
						showConfirmDialog(getResources().getString(R.string.onlyPro));
					}
					if (!serial.isProVersion() && !serial.is2Version() && !serial.isRSVersion() && !serial.isGTVersion() && !serial.isGTRVersion()
					    && ((i == 0) || (i == 2)|| (i == 4)|| (i == 6)|| (i == 8) || (i == 10)) 
					    && pos == 26) {
						((Spinner) findViewById(formItems[i])).setSelection(0);
						showConfirmDialog(getResources().getString(R.string.onlyPro2RS));
					}
					if (!serial.isGTVersion() && !serial.isGTRVersion()
					    && ((i == 0) || (i == 2)|| (i == 4)|| (i == 6)|| (i == 8) || (i == 10)) 
					    && pos == 35) {
						((Spinner) findViewById(formItems[i])).setSelection(0);
						showConfirmDialog(getResources().getString(R.string.onlyGTGTR));
					}
					// Rejects a function already chosen in another slot. The loop steps through
					// even indexes, so only selectors are compared, and a match at a nonzero
					// position resets this selector to 0.
					if (((i == 0) || (i == 2)|| (i == 4)|| (i == 6)|| (i == 8) || (i == 10)) ) {
						Spinner mainSpinner=(Spinner) findViewById(formItems[i]);
						for (int subIndex = 0; subIndex < protocolCode.length; subIndex += 2) {
							Spinner subSpinner=(Spinner) findViewById(formItems[subIndex]);
							if ((subSpinner.getSelectedItemPosition() == pos) && (i != subIndex) && (pos>0)) {
								mainSpinner.setSelection(0);
								showConfirmDialog(getResources().getString(R.string.functionColision));
							}
						}
					}				
					showInfoBarWrite();
					break;
				}
				// Runs for every processed event, after the matching slot has been handled.
				initDefaultValue();
			} else {
				lock--;
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * Shows the read dialog and requests the profile, whose reply arrives as
	 * PROFILE_CALL_BACK_CODE. Also run again on BANK_CHANGED.
	 */
	private void initConfiguration() {
		showDialogRead();
		stabiProvider.getProfile(PROFILE_CALL_BACK_CODE);
	}

	/**
	 * Expects six bytes, one unsigned value per slot in order; any other length is logged and
	 * ignored. The readout format depends on the slot's selected function: position 3 shows a
	 * percentage, 6 shows ten times the value as a percentage, 8 shows a tenth of it in seconds,
	 * and anything else shows the raw number. Example: byte value 15 reads 15 %, 150 %, 1.5 s or
	 * 15.
	 */
	protected void updateByFunctionValueGui(byte[] data) {
		if (data.length != 6) {
			Log.d(TAG, "updateByFunctionValueGui - not enough data: "
					+ data.length);
			return;
		}
		Spinner function_s1 = (Spinner) findViewById(formItems[0]);
		Spinner function_s2 = (Spinner) findViewById(formItems[2]);
		Spinner function_s3 = (Spinner) findViewById(formItems[4]);
		Spinner function_s4 = (Spinner) findViewById(formItems[6]);
		Spinner function_s5 = (Spinner) findViewById(formItems[8]);
		Spinner function_s6 = (Spinner) findViewById(formItems[10]);
		
		int function1 = ByteOperation.byteToUnsignedInt(data[0]);
		switch (function_s1.getSelectedItemPosition()) {
		case 3:
			((TextView) findViewById(R.id.function_1_progress_text))
					.setText(String.valueOf(function1) + " %");
			break;
		case 6:
			((TextView) findViewById(R.id.function_1_progress_text))
					.setText(String.valueOf(function1 * 10) + " %");
			break;
		case 8:
			((TextView) findViewById(R.id.function_1_progress_text))
					.setText(String.valueOf(function1 / 10f) + " s");
			break;
		default:
			((TextView) findViewById(R.id.function_1_progress_text))
					.setText(String.valueOf(function1));
			break;
		}

		// Slots 2 to 6 repeat the same mapping, each on its own byte and views.
		int function2 = ByteOperation.byteToUnsignedInt(data[1]);
		switch (function_s2.getSelectedItemPosition()) {
		case 3:
			((TextView) findViewById(R.id.function_2_progress_text))
					.setText(String.valueOf(function2) + " %");
			break;
		case 6:
			((TextView) findViewById(R.id.function_2_progress_text))
					.setText(String.valueOf(function2 * 10) + " %");
			break;
		case 8:
			((TextView) findViewById(R.id.function_2_progress_text))
					.setText(String.valueOf(function2 / 10f) + " s");
			break;
		default:
			((TextView) findViewById(R.id.function_2_progress_text))
					.setText(String.valueOf(function2));
			break;
		}

		int function3 = ByteOperation.byteToUnsignedInt(data[2]);
		switch (function_s3.getSelectedItemPosition()) {
		case 3:
			((TextView) findViewById(R.id.function_3_progress_text))
					.setText(String.valueOf(function3) + " %");
			break;
		case 6:
			((TextView) findViewById(R.id.function_3_progress_text))
					.setText(String.valueOf(function3 * 10) + " %");
			break;
		case 8:
			((TextView) findViewById(R.id.function_3_progress_text))
					.setText(String.valueOf(function3 / 10f) + " s");
			break;
		default:
			((TextView) findViewById(R.id.function_3_progress_text))
					.setText(String.valueOf(function3));
			break;
		}

		int function4 = ByteOperation.byteToUnsignedInt(data[3]);
		switch (function_s4.getSelectedItemPosition()) {
		case 3:
			((TextView) findViewById(R.id.function_4_progress_text))
					.setText(String.valueOf(function4) + " %");
			break;
		case 6:
			((TextView) findViewById(R.id.function_4_progress_text))
					.setText(String.valueOf(function4 * 10) + " %");
			break;
		case 8:
			((TextView) findViewById(R.id.function_4_progress_text))
					.setText(String.valueOf(function4 / 10f) + " s");
			break;
		default:
			((TextView) findViewById(R.id.function_4_progress_text))
					.setText(String.valueOf(function4));
			break;
		}

		int function5 = ByteOperation.byteToUnsignedInt(data[4]);
		switch (function_s5.getSelectedItemPosition()) {
		case 3:
			((TextView) findViewById(R.id.function_5_progress_text))
					.setText(String.valueOf(function5) + " %");
			break;
		case 6:
			((TextView) findViewById(R.id.function_5_progress_text))
					.setText(String.valueOf(function5 * 10) + " %");
			break;
		case 8:
			((TextView) findViewById(R.id.function_5_progress_text))
					.setText(String.valueOf(function5 / 10f) + " s");
			break;
		default:
			((TextView) findViewById(R.id.function_5_progress_text))
					.setText(String.valueOf(function5));
			break;
		}
		
		int function6 = ByteOperation.byteToUnsignedInt(data[5]);
		switch (function_s6.getSelectedItemPosition()) {
		case 3:
			((TextView) findViewById(R.id.function_6_progress_text))
					.setText(String.valueOf(function6) + " %");
			break;
		case 6:
			((TextView) findViewById(R.id.function_6_progress_text))
					.setText(String.valueOf(function6 * 10) + " %");
			break;
		case 8:
			((TextView) findViewById(R.id.function_6_progress_text))
					.setText(String.valueOf(function6 / 10f) + " s");
			break;
		default:
			((TextView) findViewById(R.id.function_6_progress_text))
					.setText(String.valueOf(function6));
			break;
		}
	}

	/**
	 * Needs a 29-byte diagnostic reply, of which only bytes 14 to 25 are read, as six signed
	 * two-byte values, one per slot. Each is scaled by 100/340 with integer division and shifted
	 * by 100, so -340 gives 0, 0 gives 100, 170 gives 150 and 340 gives 200.
	 */
	protected void updateGui(byte[] data) {
		if (data.length != 29) {
			Log.d(TAG, "updateGui - not enough data: " + data.length);
			return;
		}
		int function1 = (ByteOperation.twoByteToSigInt(data[14], data[15]));
		int function1Percent = function1*100/340;
		((ProgressBar) findViewById(R.id.function_1_progress)).setProgress(function1Percent+100);
		int function2 = (ByteOperation.twoByteToSigInt(data[16], data[17]));
		int function2Percent = function2*100/340;
		((ProgressBar) findViewById(R.id.function_2_progress)).setProgress(function2Percent+100);
		int function3 = (ByteOperation.twoByteToSigInt(data[18], data[19]));
		int function3Percent = function3*100/340;
		((ProgressBar) findViewById(R.id.function_3_progress)).setProgress(function3Percent+100);
		int function4 = (ByteOperation.twoByteToSigInt(data[20], data[21]));
		int function4Percent = function4*100/340;
		((ProgressBar) findViewById(R.id.function_4_progress)).setProgress(function4Percent+100);
		int function5 = (ByteOperation.twoByteToSigInt(data[22], data[23]));
		int function5Percent = function5*100/340;
		((ProgressBar) findViewById(R.id.function_5_progress)).setProgress(function5Percent+100);
		int function6 = (ByteOperation.twoByteToSigInt(data[24], data[25]));
		int function6Percent = function6*100/340;
		((ProgressBar) findViewById(R.id.function_6_progress)).setProgress(function6Percent+100);
		
	}

	/**
	 * Parses the profile reply and fills the screen. An invalid profile, or an IndexOutOfException
	 * while reading items, ends with the damaged-profile error and starts no polling.
	 */
	private void initGuiByProfileString(byte[] profile) {
		profileCreator = new DstabiProfile(profile);
		if (!profileCreator.isValid()) {
			errorInActivity(R.string.damage_profile);
			return;
		}
		initByTypeReceiver();
		checkBankNumber(profileCreator);
		initBasicMode();
		try {
			for (int i = 0; i < formItems.length; i++) {
				Spinner tempSpinner = (Spinner) findViewById(formItems[i]);
				int pos = profileCreator.getProfileItemByName(
						protocolCode[i]).getValueForSpinner(
						tempSpinner.getCount());
				// Setting a new position raises a selection event. lock is raised once per changed
				// spinner so the listener skips that event instead of sending the loaded value
				// back to the unit.
				if (pos != tempSpinner.getSelectedItemPosition()) {
					lock++;
				}
				tempSpinner.setSelection(pos);
			}
		    basePositions = new ArrayList<Integer>();
			for (int i = 0; i < protocolCodeChanels.length; i++) {
			    // Only base channel values below 7 are recorded; larger values take no part in the
			    // collision check.
			    if ( profileCreator.getProfileItemByName(protocolCodeChanels[i]).getValueForSpinner(99)<7){
					basePositions.add(
							profileCreator.getProfileItemByName(protocolCodeChanels[i] ).getValueForSpinner(99)
					);
			    }				
			}
			// Same rule as the listener: a channel spinner is enabled only while its function is
			// nonzero, and is reset to 0 otherwise.
			for (int i = 0; i < formItems.length; i+=2) {
				Spinner tempSpinner = (Spinner) findViewById(formItems[i]);
				int pos = profileCreator.getProfileItemByName(protocolCode[i]).getValueForSpinner(tempSpinner.getCount());
				Spinner channel = (Spinner) findViewById(formItems[i+1]);
				channel.setEnabled(pos > 0);
				if (pos <= 0) {
					channel.setSelection(0);
				}
			}
		} catch (IndexOutOfException e) {
			errorInActivity(R.string.damage_profile);
			return;
		}
		// Both requests start here, and each reply in handleMessage schedules the other kind, so
		// polling continues as long as replies arrive. Requests still waiting from an earlier load
		// are dropped first.
		delayHandle.removeCallbacksAndMessages(null);
		getPositionFromUnit();
		getFunctionValueFromUnit();
	}

	/**
	 * Posts the diagnostic request 100 ms later; its reply comes back as
	 * DIAGNOSTIC_CALL_BACK_CODE.
	 */
	protected void getPositionFromUnit() {
		delayHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				stabiProvider.getDiagnostic(DIAGNOSTIC_CALL_BACK_CODE);
			}
		}, 100L);
	}

	/**
	 * Posts the function-value request 100 ms later; its reply comes back as
	 * FUNCTION_VALUE_CALL_BACK_CODE.
	 */
	protected void getFunctionValueFromUnit() {
		delayHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				stabiProvider.getFunctionValue(FUNCTION_VALUE_CALL_BACK_CODE);
			}
		}, 100L);
	}

	/**
	 * Keeps the serial for the version checks in the spinner listener, then loads the profile.
	 */
	public void initSerialNumber(byte[] data) {
		serial = new SerialNumber(data);
		initConfiguration();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Group 5 id 5 (the credits entry added in onCreateOptionsMenu) and group 3 id 4 go
		// through only when checkColision passes; otherwise false is returned without calling
		// super.
		if ((item.getGroupId() == 5) && (item.getItemId() == 5)) {
			return checkColision()?super.onOptionsItemSelected(item):false;
		}
		if ((item.getGroupId() == 3) && (item.getItemId() == 4)) {
			return checkColision()?super.onOptionsItemSelected(item):false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean handleMessage(Message msg) {
		int callBackCode = 0;
		switch (msg.what) {
		// When REQUEST_FAILED carries the function-value callback code and a valid profile is
		// loaded, the first such message since the last diagnostic reply re-requests diagnostics
		// instead of going to the base handler. Later ones go to the base handler until the
		// diagnostic branch resets counter.
		case UnitProvider.REQUEST_FAILED:
			if (msg.getData().containsKey("callBack")) {
				callBackCode = msg.getData().getInt("callBack");
			}
			if ((profileCreator != null && profileCreator.isValid()) && (callBackCode == FUNCTION_VALUE_CALL_BACK_CODE)) {
				if  (counter < 1) {
				    getPositionFromUnit();
				    counter++;
				} else {
				    super.handleMessage(msg);
				}
			} else {
			   super.handleMessage(msg);
			}
			break;
		case GET_SERIAL_NUMBER:
			// Closes the read dialog before the serial is processed, even when the reply has no
			// data.
			sendInSuccessDialog();
			if (msg.getData().containsKey("data")) {
				initSerialNumber(msg.getData().getByteArray("data"));
			}
			break;
		case PROFILE_CALL_BACK_CODE:
			// A profile reply without data is ignored, and sendInSuccessDialog is not called for
			// it.
			if (msg.getData().containsKey("data")) {
				initGuiByProfileString(msg.getData().getByteArray("data"));
				sendInSuccessDialog();
				initDefaultValue();
			}
			break;
		case DIAGNOSTIC_CALL_BACK_CODE:
			// Diagnostic reply: update the bars, schedule the function-value request and allow one
			// more retry in the REQUEST_FAILED branch.
			if (msg.getData().containsKey("data")) {
				updateGui(msg.getData().getByteArray("data"));
			    getFunctionValueFromUnit();
			    counter=0;
			}
			break;
		case FUNCTION_VALUE_CALL_BACK_CODE:
			// Function-value reply: update the readouts and schedule the next diagnostic request.
			if (msg.getData().containsKey("data")) {
				updateByFunctionValueGui(msg.getData().getByteArray("data"));
				getPositionFromUnit();
			}
			break;
		case UnitProvider.BANK_CHANGED:
			// BANK_CHANGED reloads the profile before the base handling.
			initConfiguration();
			super.handleMessage(msg);
			break;
		default:
			super.handleMessage(msg);
			break;
		}
		// Every message is reported as handled, including those passed to super.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(6, 55, 0, R.string.profile_diff);
		// The credits entry, group 5 id 5, is one of the items onOptionsItemSelected gates on
		// checkColision.
		menu.add(5, 5, 0, R.string.credits);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports activity start and stop to the Google Analytics tracker.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		delayHandle.removeCallbacksAndMessages(null);
		EasyTracker.getInstance(this).activityStop(this);
	}

}
