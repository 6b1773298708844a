/*
 * Shows and edits the GeoLink altitude-limit settings of the connected unit: a checkbox for
 * GPS_ALT_EN and four ProgresEx pickers for the other protocol codes, matched to formItems by
 * array index. onCreate prepares the pickers, asks the provider for the profile and attaches
 * listeners. The profile reply arrives in handleMessage, which fills the widgets. Every user
 * change looks up the ProfileItem at the same index, updates it and sends it at once without
 * waiting for a reply.
 */
package com.lanbelor.heli.general.geolink;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.customWidget.picker.ProgresEx;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorririx.DstabiProfile;
import com.dorririx.UnitProvider;
import com.lib.translate.GeoLinkALimMaxProgressExTranslate;
import com.lib.translate.StabiPichProgressExTranslate;
import com.lanbelor.BaseActivity;
import com.lanbelor.R;

public class GeoLinkAidALimActivity extends BaseActivity {
	@Override
	public int[] getFormItems() {
		return formItems;
	}

	@Override
	public String[] getProtocolCode() {
		return protocolCode;
	}

	@Override
	protected int getDefaultValueType() {
		return 4;
	}

	@Override
	protected int[] getDefaultValueTypes() {
		// Five entries, the same count and order as formItems and protocolCode.
		return new int[] { 2, 3, 3, 3, 3 };
	}

	private final String TAG = "GeoLinkAidALimActivity";

	private final int PROFILE_CALL_BACK_CODE = 0x10;

	/** hidden chars in protokool pro danou stranku */
	private final String[] protocolCode = {"GPS_ALT_EN","GPS_ALT_LIM","GPS_ALT_HIGH","GPS_ALT_ACC","STABI_COL"};

	/** form items to interact */
	private int[] formItems = new int[] { R.id.geolink_aid_alim, 
			R.id.geolink_aid_altlim, R.id.geolink_aid_altmax, R.id.geolink_aid_altacc, R.id.geolink_aid_colpit}; 

	/** titels of checkbox or number picker */
	private int[] formItemsTitle = new int[]{ R.string.geolink_aid_alim, 
			R.string.geolink_aid_altlim, R.string.geolink_aid_altmax, R.string.geolink_aid_altacc, R.string.stabi_col};

	/**
	 * Number of checkbox callbacks still to be ignored. initGuiByProfileString raises it by one
	 * just before it flips the checkbox, so that programmatic change is not written back to the
	 * unit.
	 */
	private int lock = 0;

	private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A programmatic change is pending: use up one count and send nothing.
			if (lock != 0) {
				lock--;
			} else {
				// lock is zero here, so --lock gives -1 and Math.max brings it back to 0.
				lock = Math.max(--lock, 0);
				// Index i ties the view id to its protocol code. delegateListener attaches this
				// listener only to position 0, so GPS_ALT_EN is the only code written here.
				for(int i = 0; i < formItems.length; i++){
					if(buttonView.getId() == formItems[i]){
						DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName(protocolCode[i]);
						item.setValueFromCheckBox(isChecked);
						stabiProvider.sendDataNoWaitForResponce(item);
						showInfoBarWrite();
					}
				}
				initDefaultValue();
			}
		}
	};

	protected ProgresEx.OnChangedListener numberPickerListener = new ProgresEx.OnChangedListener() {

		@Override
		public void onChanged(ProgresEx parent, int newVal) {
			// Finds the picker's position to get its protocol code; if the profile has no item of
			// that name, the null check skips the send.
			for (int i = 0; i < formItems.length; i++) {
				if (parent.getId() == formItems[i]) {
					showInfoBarWrite();
					DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName(protocolCode[i]);
					if(item != null){
						item.setValue(newVal);
						stabiProvider.sendDataNoWaitForResponce(item);
					}
				}
			}
			// Runs after every change, even when no id matched.
			initDefaultValue();
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The layout must be inflated here before initGui and delegateListener look views up by
		// id.
		initSlideMenu(R.layout.geolink_aid_alim);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		((TextView) findViewById(R.id.title)).setText(TextUtils.concat("... \u2192 ", getString(R.string.geolink_aid_alim)));
		initGui();
		// The profile request goes out before the listeners are attached; its reply is handled
		// later in handleMessage.
		initConfiguration();
		delegateListener();
	}

	private void initConfiguration(){
		showDialogRead();
		// The reply comes back as a Message whose what equals PROFILE_CALL_BACK_CODE.
		stabiProvider.getProfile(PROFILE_CALL_BACK_CODE);
	}

	private void delegateListener() {
		for (int i = 0; i < formItems.length; i++) {
			// Position 0 is the only checkbox and positions 1 to 4 are ProgresEx pickers; the
			// casts depend on the layout keeping that order.
			if(i == 0){
				((CheckBox)findViewById(formItems[i])).setOnCheckedChangeListener(checkboxListener);
			}else{
				((ProgresEx)findViewById(formItems[i])).setOnChangeListener(numberPickerListener);
			}
		}
	}

	private void initGui() {
		for(int i = 0; i < formItems.length; i++){
			if(i != 0){
				ProgresEx tempPicker = (ProgresEx)findViewById(formItems[i]);
				tempPicker.setTitle(formItemsTitle[i]);
				// Pickers 1 and 2 (GPS_ALT_LIM, GPS_ALT_HIGH) share one display translation.
				// Picker 3 gets none here. Picker 4 (STABI_COL) uses the pitch translation with
				// range 0 to 100.
				if(i == 1 || i == 2){
					tempPicker.setTranslate(new GeoLinkALimMaxProgressExTranslate());	
				}else if(i == 4){
					tempPicker.setTranslate(new StabiPichProgressExTranslate());
					tempPicker.setRange(0, 100, 0, 100);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the connected state keeps the screen open; any other state finishes the activity.
		if(stabiProvider.getState() == UnitProvider.STATE_CONNECTED){
			((ImageView) findViewById(R.id.image_title_status)).setImageResource(R.drawable.green);
			initDefaultValue();
		}else{
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initGuiByProfileString(byte[] message) {
		profileCreator = new DstabiProfile(message);
		// A profile that fails validation ends in an error and leaves the widgets untouched.
		if (!profileCreator.isValid()) {
			errorInActivity(R.string.damage_profile);
		} else {
			checkBankNumber(profileCreator);
			for (int i = 0; i < formItems.length; i++) {
				if(i == 0){
					CheckBox tempCheckbox = (CheckBox) findViewById(formItems[i]);
					Boolean checked = profileCreator.getProfileItemByName(protocolCode[i]).getValueForCheckBox();
					// setChecked notifies the listener only when the state actually changes, so
					// lock is raised only then, giving exactly one callback to swallow.
					if (tempCheckbox.isChecked() != checked) {
						lock++;
					}
					tempCheckbox.setChecked(checked);
				}else{
					ProgresEx tempPicker = (ProgresEx) findViewById(formItems[i]);
					DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName(protocolCode[i]);
					// The range comes from the profile item. The value is then set without
					// notifying numberPickerListener, so loading sends nothing back.
					tempPicker.setRange(item.getMinimum(), item.getMaximum());
					tempPicker.setCurrentNoNotify(item.getValueInteger());
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case PROFILE_CALL_BACK_CODE:
			// Messages without a data entry are ignored.
			if (msg.getData().containsKey("data")) {
				initGuiByProfileString(msg.getData().getByteArray("data"));
				sendInSuccessDialog();
				initDefaultValue();
			}
			break;
		case UnitProvider.BANK_CHANGED:
			// Re-requests the profile, and with no break the message then also goes to the base
			// handler.
			initConfiguration();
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
}
