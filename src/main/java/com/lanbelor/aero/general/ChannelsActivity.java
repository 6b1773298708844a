/*
 * Shows and edits which receiver channel drives each of seven stabilizer inputs, and shows live
 * channel positions read from the connected unit. On resume it asks for the serial number. That
 * reply starts a profile read, and the profile reply fills the spinners and starts a diagnostic
 * poll that asks again 50 ms after each reply until onStop clears the handler. Spinner edits go
 * through spinnerListener, which enforces receiver-specific limits and writes single profile items
 * back. The lock counter is shared by profile loading and the listener so that selections made in
 * code are not sent back, and checkColision guards leaving via back or certain menu items.
 */
package com.lanbelor.aero.general;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.lanbelor.aero.general.function.FunctionActivity;

import java.util.ArrayList;

public class ChannelsActivity extends BaseActivity {
    
    /**
     * Set from the serial-number reply and read by the bank spinner's checks, so it is null until
     * that reply arrives.
     */
    private SerialNumber serial;

    private final String TAG = "ChannelsActivity";
    /**
     * The four codes below go to the provider with each request and come back as msg.what, which
     * is how handleMessage routes each reply.
     */
    private final int GET_SERIAL_NUMBER = 0x76;
    private final int PROFILE_CALL_BACK_CODE = 16;
    private final int DIAGNOSTIC_CALL_BACK_CODE = 21;
    private final int FAILSAFE_CALL_BACK_CODE = 200;
    /**
     * Matched to formItems by index: protocolCode[i] is the profile item shown by the spinner
     * formItems[i], so both arrays must keep the same order and length of seven.
     */
    private final String[] protocolCode = {"CHANNELS_THT",
        "CHANNELS_AIL",
        "CHANNELS_ELE",
        "AERO_CHANNELS_RUD",
        "AERO_CHANNELS_GAIN",
        "AERO_CHANNELS_PITH",
        "CHANNELS_BANK"};
    /**
     * Profile items for the three function channels, read only to build basePositions.
     */
    private final String[] functionCode = {"AERO_FUNCTION_1_CHANEL",
        "AERO_FUNCTION_2_CHANEL",
        "AERO_FUNCTION_3_CHANEL",};
    private int[] formItems = {R.id.tht_select_id,
        R.id.aile_select_id,
        R.id.ele_select_id,
        R.id.run_select_id,
        R.id.gain_select_id,
        R.id.pitch_select_id,
        R.id.bank_select_id};
    /**
     * Number of upcoming spinner callbacks to ignore. It starts at seven, one per spinner, and
     * initGuiByProfileString adds one for each spinner it moves in code.
     */
    private int lock = formItems.length;
    /**
     * Consecutive failed diagnostic requests, used to allow a single retry.
     */
    private int counter = 0;
    /**
     * Spinner positions already taken by function channels, filled from the profile and checked by
     * checkColision.
     */
    private ArrayList<Integer> basePositions = new ArrayList<Integer>();   
    /**
     * Owns the pending diagnostic poll, so onStop can cancel it with a single call.
     */
    private final Handler delayHandle = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature is requested before initSlideMenu installs the layout, and the
        // title layout is set after, giving a breadcrumb title of the form "app → general →
        // channels".
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initSlideMenu(R.layout.aero_channels);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        ((TextView) findViewById(R.id.title)).setText(TextUtils.concat(getTitle(), " → ",
                getString(R.string.general_button_text), " → ", getString(R.string.channels)));
    }

    @Override
    public boolean isEnableChangeBank() {
        return false;
    }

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
        return 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen runs only while the provider is connected. In any other state it closes.
        if (stabiProvider.getState() == UnitProvider.STATE_CONNECTED) {
            ((ImageView) findViewById(R.id.image_title_status)).setImageResource(R.drawable.green);
            initDefaultValue();            
            showDialogRead();
            // Start of the read chain: serial number, then profile, then repeated diagnostics,
            // each started from the previous reply in handleMessage.
            stabiProvider.getSerial(GET_SERIAL_NUMBER);
            delegateListener();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reaches the base handling only when no channel collision is found.
        // Otherwise the dialog is shown and the screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!checkColision()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returns false and shows a dialog at the first duplicate channel. Position 7 is exempt, so
     * several spinners may share it. For example, aileron and elevator both at position 2 give a
     * message naming channel 3, since the message shows position plus one.
     */
    public boolean checkColision() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < formItems.length; i++) {
            Spinner sp = (Spinner) findViewById(formItems[i]);
            positions.add(sp.getSelectedItemPosition());
        }
        for (int i = 0; i < positions.size(); i++) {
            for (int subIndex = 0; subIndex < positions.size(); subIndex++) {
                if (positions.get(i) == positions.get(subIndex) && i != subIndex) {
                    if (positions.get(subIndex) != 7) {
                        showConfirmDialog(String.format(getResources().getString(R.string.channelColision), String.valueOf(positions.get(subIndex) + 1)));
                        return false;
                    }
                }
            }
        }
        
        // Second pass: a spinner may not use a position already taken by a function channel in
        // basePositions, again except position 7.
        for (int i = 0; i < positions.size(); i++) {
            for (int subIndex = 0; subIndex < basePositions.size(); subIndex++) {
                if (positions.get(i) == basePositions.get(subIndex)) {
                    if (positions.get(i) != 7) {
                        showConfirmDialog(String.format(getResources().getString(R.string.channelColision), String.valueOf(basePositions.get(subIndex) + 1)));
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Disables a spinner only when basic mode is on and its profile item is marked inactive in
     * basic mode. Every other spinner is re-enabled.
     */
    protected void initBasicMode() {
        DstabiProfile.ProfileItem item;
        for (int i = 0; i < formItems.length; i++) {
            Spinner spinner = (Spinner) findViewById(formItems[i]);
            item = profileCreator.getProfileItemByName(protocolCode[i]);
            spinner.setEnabled(!(getAppBasicMode() && item.isDeactiveInBasicMode()));
        }
    }    
    
    /**
     * Runs after initBasicMode, so for receiver value 0x41 these disables win over the enables set
     * there.
     */
    protected void initByTypeReceiver() {
        if (profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 0x41) {
            int[] ppmDisallow = {R.id.tht_select_id, R.id.aile_select_id, R.id.ele_select_id, R.id.run_select_id,
                R.id.pitch_select_id};
            for (int item : ppmDisallow) {
                Spinner spinner = (Spinner) findViewById(item);
                spinner.setEnabled(false);
            }
        }
        // With the same receiver value 0x41, the failsafe button is disabled as well.
        if (profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 0x41) {
            Button failsafe = (Button) findViewById(R.id.failsafe);
            failsafe.setEnabled(false);
        }
    }

    /**
     * Listeners are attached only on resume while connected, so spinner events before that are not
     * sent to the unit.
     */
    private void delegateListener() {
        for (int i = 0; i < formItems.length; i++) {
            ((Spinner) findViewById(formItems[i])).setOnItemSelectedListener(spinnerListener);
        }
    }

    /**
     * Shared by the serial reply and BANK_CHANGED. It opens the read dialog and asks for the full
     * profile, answered under PROFILE_CALL_BACK_CODE.
     */
    private void initConfiguration() {
        showDialogRead();
        stabiProvider.getProfile(PROFILE_CALL_BACK_CODE);
    }

    /**
     * The unit's answer arrives as FAILSAFE_CALL_BACK_CODE and shows a confirmation.
     */
    public void setFailSafe(View v) {
        stabiProvider.setFailSafe(FAILSAFE_CALL_BACK_CODE);
    }

    /**
     * Does nothing in basic mode.
     */
    public void openFunction(View v) {
        if (!getAppBasicMode()){
            Intent i = new Intent(this, FunctionActivity.class);
            startActivity(i);
        }
    }

    /**
     * Expects at least 14 bytes: seven signed two-byte values in this order: aileron, elevator,
     * pitch, rudder, gyro, bank, throttle.
     */
    protected void updateGui(byte[] data) {
        // each channel is a signed two-byte value
        int aileron = ByteOperation.twoByteToSigInt(data[0], data[1]);
        // Aileron and elevator are negated, and each value is scaled so that ±340 maps to ±100
        // around the midpoint 100. A raw 340 gives -100, so progress 0, and a raw -170 gives
        // progress 150. Integer division truncates toward zero.
        aileron = -1 * aileron * 100 / 340;
        ((ProgressBar) findViewById(R.id.aileron_progress_diagnostic)).setProgress(100 + aileron);

        int elevator = ByteOperation.twoByteToSigInt(data[2], data[3]);
        elevator = -1 * elevator * 100 / 340;
        ((ProgressBar) findViewById(R.id.elevator_progress_diagnostic)).setProgress(100 + elevator);

        int pitch = ByteOperation.twoByteToSigInt(data[4], data[5]);
        pitch = pitch * 100 / 340;
        ((ProgressBar) findViewById(R.id.pitch_progress_diagnostic)).setProgress(100 + pitch);

        int rudder = ByteOperation.twoByteToSigInt(data[6], data[7]);
        rudder = rudder * 100 / 340;
        ((ProgressBar) findViewById(R.id.rudder_progress_diagnostic)).setProgress(100 + rudder);

        int gyro = ByteOperation.twoByteToSigInt(data[8], data[9]);
        // Gyro uses 388 as its full scale, so a raw 388 gives progress 200.
        gyro = gyro * 100 / 388;
        ((ProgressBar) findViewById(R.id.gyro_progress_diagnostic)).setProgress(100 + gyro);

        int banks = ByteOperation.twoByteToSigInt(data[10], data[11]);
        banks = banks * 100 / 340;
        ((ProgressBar) findViewById(R.id.bank_progress_diagnostic)).setProgress(100 + banks);


        int throttle = ByteOperation.twoByteToSigInt(data[12], data[13]);
        // Throttle maps ±340 onto 0–100 around 50, so a raw -340 gives 0 and a raw 340 gives 100.
        throttle = 50 * throttle / 340;
        ((ProgressBar) findViewById(R.id.throttle_progress_diagnostic)).setProgress(50 + throttle);
    }

    /**
     * Rebuilds profileCreator from the reply. An invalid profile, or an IndexOutOfException while
     * reading items, shows the damaged-profile error and stops before polling starts.
     */
    private void initGuiByProfileString(byte[] profile) {
        profileCreator = new DstabiProfile(profile);
        if (profileCreator.isValid()) {
            initBasicMode();
            initByTypeReceiver();
            checkBankNumber(profileCreator);
            try {
                Spinner tempSpinner;
                int pos;
                for (int i = 0; i < formItems.length; i++) {
                    tempSpinner = (Spinner) findViewById(formItems[i]);
                    // The profile value is turned into a position within this spinner's item
                    // count.
                    pos = profileCreator.getProfileItemByName(protocolCode[i]).getValueForSpinner(tempSpinner.getCount());
                    // The listener will fire for this programmatic change, so lock is raised by
                    // one to swallow that callback rather than echo the value back to the unit.
                    if (pos != tempSpinner.getSelectedItemPosition()){
                        lock++;
                    }
                    tempSpinner.setSelection(pos);
                    // For receiver 0x41 the first four spinners are disabled again after
                    // setSelection. The pitch spinner, which initByTypeReceiver also disables, is
                    // left out here.
                    if (profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 0x41) {
                        switch (i) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: ((Spinner) findViewById(formItems[i])).setEnabled(false);
                                break;
                        }
                    }
                }
                // Rebuilt on each profile read. A function value above zero is stored with an
                // offset of three, so a value of 1 becomes position 4. Zero adds nothing.
                basePositions = new ArrayList<Integer>();
                for (int i = 0; i < functionCode.length; i++) {
                    int selected = profileCreator.getProfileItemByName(functionCode[i]).getValueForSpinner(99);
                    if (selected > 0){
                        basePositions.add(selected + 3);
                    }
                }
            } catch (IndexOutOfException ex) {
                errorInActivity(R.string.damage_profile);
                return;
            }            
            // Runs only after a valid profile, so diagnostics never start against a damaged one.
            getPositionFromUnit();            
        } else {
            errorInActivity(R.string.damage_profile);
        }
    }
    
    /**
     * Asks for diagnostics after 50 ms. Each successful reply calls this again, which keeps the
     * progress bars updating until onStop removes the pending post.
     */
    protected void getPositionFromUnit(){
        delayHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stabiProvider.getDiagnostic(DIAGNOSTIC_CALL_BACK_CODE);
                    }
                }, 50);
    }
    
    protected AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Any callback counted by lock is skipped without writing anything.
            if (lock != 0){
                lock--;
            } else {
                // Here lock is already 0, and the Math.max keeps it at 0.
                lock = Math.max(--lock, 0);
            for (int index = 0; index < formItems.length; index++) {
                if (parent.getId() == formItems[index]) {            
                    // For receiver 65 the gain spinner accepts only positions 4 or 7. Any other
                    // choice shows a notice and resets the spinner to 4 instead of writing it.
                    if (index == 4 && profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 65 && pos != 4
                            && pos != 7) {
                        Spinner sp = (Spinner) findViewById(formItems[index]);
                        showConfirmDialog(getResources().getString(R.string.allowedPWMChannels5));
                        sp.setSelection(4);
                        return;
                    }
                    // Likewise, for receiver 65 the pitch spinner is limited to positions 5 or 7.
                    if (index == 5 && profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 65 && pos != 5
                            && pos != 7) {
                        Spinner sp = (Spinner) findViewById(formItems[index]);
                        showConfirmDialog(getResources().getString(R.string.allowedPWMChannels6));
                        sp.setSelection(5);
                        return;
                    }
                    // The bank spinner under receiver 65 allows 4 or 7 on non-pro units and 4, 6
                    // or 7 on pro units. Any other choice resets it to 4. This reads serial, so it
                    // relies on the serial reply having arrived.
                    if (index == 6) {
                        if (profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 65 && pos != 4 && pos != 7
                            && !serial.isProVersion()) {
                            Spinner sp = (Spinner) findViewById(formItems[index]);
                            showConfirmDialog(getResources().getString(R.string.allowedPWMChannels5));
                            sp.setSelection(4);
                            return;
                        } else {
                            if (profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 65 && pos != 4 && pos != 6 && pos != 7
                            && serial.isProVersion()) {
                                Spinner sp = (Spinner) findViewById(formItems[index]);
                                showConfirmDialog(getResources().getString(R.string.allowedPWMChannelsFunctionPro));
                                sp.setSelection(4);
                                return;
                            }
                        }
                    }
                    // For receiver 67, throttle may not be set to position 7 and is put back to
                    // position 0 without a notice.
                    if (profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 67 && pos == 7 && index == 0) {
                        Spinner sp = (Spinner) findViewById(formItems[index]);
                        sp.setSelection(0);
                        return;
                    }
                    // A choice that passes the checks is stored in the matching profile item and
                    // sent on its own, without waiting for a reply.
                    DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName(protocolCode[index]);
                    item.setValueFromSpinner(pos);
                    stabiProvider.sendDataNoWaitForResponce(item);
                    // Only the bank row triggers a bank-number check after writing.
                    if (protocolCode[index] == "CHANNELS_BANK") {
                        checkBankNumber(profileCreator);
                    }
                    showInfoBarWrite();
                }
            }
            // Runs for every callback that is not skipped by lock, including those that returned
            // early in the loop above.
            initDefaultValue();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The credits item added in onCreateOptionsMenu, and the item with group 3 and id 4, are
        // blocked while a channel collision exists.
        if (item.getGroupId() == 5 && item.getItemId() == 5 && !checkColision()) {
            return false;
        }
        if (item.getGroupId() == 3 && item.getItemId() == 4 && !checkColision()) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Storing the serial must come before the profile read, because the bank checks in the
     * listener read it.
     */
    public void initSerialNumber(byte[] serialNumber) {
        serial = new SerialNumber(serialNumber);
        initConfiguration();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case UnitProvider.REQUEST_FAILED:
                // If the message carries no callback code, the code stays 0 and the failure goes
                // to the base handler.
                int callBackCode = 0;
                if (msg.getData().containsKey("callBack")) {
                    callBackCode = msg.getData().getInt("callBack");
                }
                if (profileCreator != null && profileCreator.isValid() && callBackCode == DIAGNOSTIC_CALL_BACK_CODE) {
                    // A REQUEST_FAILED message for the diagnostic callback triggers exactly one
                    // re-request. A second consecutive one goes to the base handler. The counter
                    // is reset by each successful diagnostic reply.
                    if (counter < 1) {
                        getPositionFromUnit();
                        counter++;
                    } else {
                        super.handleMessage(msg);
                    }
                } else {
                    super.handleMessage(msg);                    
                }
                break;
            // The success dialog is closed before the profile read opens a new read dialog.
            case GET_SERIAL_NUMBER:
                sendInSuccessDialog();
                if (msg.getData().containsKey("data")) {
                    byte[] incomingMsg = msg.getData().getByteArray("data");
                    initSerialNumber(incomingMsg);
                }
                break;
            // After the GUI is rebuilt from the profile, initDefaultValue runs again.
            case PROFILE_CALL_BACK_CODE:
                if (msg.getData().containsKey("data")) {
                    byte[] incomingMsg = msg.getData().getByteArray("data");
                    initGuiByProfileString(incomingMsg);
                    sendInSuccessDialog();
                    initDefaultValue();
                }
                break;
            // A reply is shown, the next poll is queued, and the retry counter is reset, so a
            // later single failure gets its retry again.
            case DIAGNOSTIC_CALL_BACK_CODE:
                if (msg.getData().containsKey("data")) {
                    byte[] incomingMsg = msg.getData().getByteArray("data");
                    updateGui(incomingMsg);
                    getPositionFromUnit();
                    counter = 0;
                }
                break;
            case FAILSAFE_CALL_BACK_CODE:
                showConfirmDialog(R.string.failsafe_configured);
                break;
            // BANK_CHANGED causes the profile to be read again before the base handling runs.
            case UnitProvider.BANK_CHANGED:
                initConfiguration();
                super.handleMessage(msg);
                break;
            default:
                super.handleMessage(msg);
        }
        // Every message is reported as handled, including those passed to the base handler.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The credits item uses group 5 and id 5, which onOptionsItemSelected checks for
        // collisions.
        menu.add(6, 55, 0, R.string.profile_diff);
        menu.add(5, 5, 0, R.string.credits);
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
        // Removes the queued diagnostic request, which ends the polling loop while the screen is
        // not visible.
        delayHandle.removeCallbacksAndMessages(null);
        EasyTracker.getInstance(this).activityStop(this);
    }
}
