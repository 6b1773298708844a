/*
 * Lets the user assign up to six auxiliary functions and a receiver channel for each on a
 * connected unit, and shows live readings for each function. On resume it asks the unit for its
 * serial number. That reply triggers a profile read, and the profile fills twelve spinners. Two
 * delayed requests then start polling, in which each diagnostic reply schedules a function-value
 * request and each function-value reply schedules a diagnostic request. User changes go straight
 * to the unit through the shared spinnerListener, which resets choices that break receiver, serial
 * or duplicate rules. The back key and certain menu items are refused while checkColision finds a
 * channel used twice.
 */
package com.lanbelor.aero.general.function;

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

/**
 * Works on fields and helpers inherited from BaseActivity, such as stabiProvider, profileCreator
 * and the dialogs. getFormItems and getProtocolCode hand the base class the same index-aligned
 * arrays used here.
 */
public class FunctionActivity extends BaseActivity
{

    // logCat tag
    private final String TAG = "FunctionActivity";

    // defined call back code
    private final int GET_SERIAL_NUMBER = 118;
    /**
     * Each callback code is passed with a request to stabiProvider and comes back as msg.what,
     * which is how handleMessage tells the replies apart. The codes must stay distinct from each
     * other and from the REQUEST_FAILED and BANK_CHANGED cases handled there.
     */
    private final int PROFILE_CALL_BACK_CODE = 16;

    private final int DIAGNOSTIC_CALL_BACK_CODE = 1221;

    private final int FUNCTION_VALUE_CALL_BACK_CODE = 1220;

    /**
     * Profile item names, index-aligned with formItems: even indices are function selectors, and
     * each odd index is the channel for the function just before it.
     */
    private final String[] protocolCode = {
            "AERO_FUNCTION_1",
            "AERO_FUNCTION_1_CHANEL",
            "AERO_FUNCTION_2",
            "AERO_FUNCTION_2_CHANEL",
            "AERO_FUNCTION_3",
            "AERO_FUNCTION_3_CHANEL",
            "AERO_FUNCTION_4",
            "AERO_FUNCTION_4_CHANEL",
            "AERO_FUNCTION_5",
            "AERO_FUNCTION_5_CHANEL",
            "AERO_FUNCTION_6",
            "AERO_FUNCTION_6_CHANEL"
    };

    /**
     * Profile items holding the main channel assignments. initGuiByProfileString turns their
     * values into basePositions, which checkColision treats as channels already taken.
     */
    private final String[] protocolCodeChanels = {
            "CHANNELS_THT",
            "CHANNELS_AIL",
            "CHANNELS_ELE",
            "AERO_CHANNELS_RUD",
            "AERO_CHANNELS_GAIN",
            "AERO_CHANNELS_PITH",
            "CHANNELS_BANK"
    };

    /**
     * Spinner ids. Index i here and protocolCode[i] describe the same setting, and a function
     * spinner at even index i always has its channel spinner at i+1.
     */
    private int[] formItems = {
            R.id.function_1,
            R.id.function_1_chanel,
            R.id.function_2,
            R.id.function_2_chanel,
            R.id.function_3,
            R.id.function_3_chanel,
            R.id.function_4,
            R.id.function_4_chanel,
            R.id.function_5,
            R.id.function_5_chanel,
            R.id.function_6,
            R.id.function_6_chanel,
    };


    @Override
    public boolean isEnableChangeBank()
    {
        return false;
    }

    @Override
    public int[] getFormItems()
    {
        return this.formItems;
    }

    @Override
    public String[] getProtocolCode()
    {
        return this.protocolCode;
    }

    @Override
    protected int getDefaultValueType() {
        return 1;
    }

    // serial number of stabi
    private SerialNumber serial;
    /**
     * Channel values already used by main channels, read from the profile with only values below 7
     * kept. It stays empty until a profile has been read, and then checkColision only compares the
     * function channels with each other.
     */
    private ArrayList<Integer> basePositions = new ArrayList<Integer>();


    // lock onChange method for init form
    private int lock = formItems.length;
    /**
     * Counts retries made after a REQUEST_FAILED for the function-value request. Each diagnostic
     * reply resets it to 0, so at most one retry happens between successful polls.
     */
    private int counter = 0;

    // init handler
    private final Handler delayHandle = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android only accepts requestWindowFeature before content is added, so this call comes
        // before initSlideMenu and before the title layout is set below.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initSlideMenu(R.layout.aero_function);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        TextView windowTitle = (TextView) findViewById(R.id.title);
        // The title reads as a path: activity title, then the general button text, then the
        // function label.
        windowTitle.setText(TextUtils.concat(getTitle(), " → ", getString(R.string.general_button_text), " → ", getString(R.string.function)));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The connected state is the only one in which this screen runs; in any other state the
        // activity closes at once.
        if (this.stabiProvider.getState() == UnitProvider.STATE_CONNECTED)
        {
            ((ImageView) findViewById(R.id.image_title_status)).setImageResource(R.drawable.green);
            this.initDefaultValue();
            this.showDialogRead();
            // Starts the load chain: serial reply, then initSerialNumber, then the profile
            // request, then initGuiByProfileString, then polling.
            this.stabiProvider.getSerial(GET_SERIAL_NUMBER);
            this.delegateListener();
        }
        else
        {
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is swallowed while checkColision reports a clash; by then it has already
        // shown the dialog naming the channel.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !checkColision())
        {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when no channel is used twice; otherwise it shows a dialog for the first clash
     * and returns false. Each channel spinner position p maps to 0 when p is 0 and to p+3
     * otherwise. For example, position 2 becomes 5 and is reported as channel 6, since the dialog
     * shows value+1. Nonzero values are compared first with each other, then with basePositions; 0
     * means unassigned and never clashes.
     */
    public boolean checkColision()
    {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 1; i < this.formItems.length; i+= 2)
        {
            Spinner sp = (Spinner) findViewById(this.formItems[i]);
            int selectedItemPosition = sp.getSelectedItemPosition();
            positions.add(((selectedItemPosition == 0) ?0 : 3)+selectedItemPosition);
        }
        Log.d(TAG, "---- check Collision --");
        Log.d(TAG, positions.toString());
        for (int i = 0; i < positions.size(); i++)
        {
            for (int subIndex = 0; subIndex < positions.size(); subIndex++)
            {
                // i != subIndex keeps an entry from matching itself. Each pair is met twice, but
                // the method returns on the first hit.
                if ((positions.get(i) == positions.get(subIndex)) && (i != subIndex) && (positions.get(subIndex) != 0))
                {
                    showConfirmDialog(String.format(this.getResources().getString(R.string.channelColision),String.valueOf(positions.get(subIndex)+1)));
                    return false;
                }
            }
        }

        // Second pass: a function channel equal to a main-channel value from the profile is a
        // clash, and the dialog reports that value plus one.
        for (int i = 0; i < positions.size(); i++)
        {
            for (int subIndex = 0; subIndex < this.basePositions.size(); subIndex++)
            {
                if (positions.get(i) == this.basePositions.get(subIndex) && (positions.get(i) != 0))
                {
                    this.showConfirmDialog(String.format(this.getResources().getString(R.string.channelColision),String.valueOf(this.basePositions.get(subIndex)+1)));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * While the app is in basic mode, disables every spinner whose profile item is marked inactive
     * in basic mode. It looks items up with protocolCode[i], so profileCreator must already hold a
     * profile that has been read.
     */
    protected void initBasicMode()
    {
        for (int i = 0; i < this.formItems.length; i++)
        {
            Spinner tempSpinner = (Spinner) findViewById(this.formItems[i]);
            DstabiProfile.ProfileItem item = this.profileCreator.getProfileItemByName(this.protocolCode[i]);
            tempSpinner.setEnabled(!(this.getAppBasicMode() && item.isDeactiveInBasicMode()));
        }
    }

    /**
     * Runs on every resume and attaches the same listener to all twelve spinners; the listener
     * works out which setting changed from parent.getId().
     */
    private void delegateListener()
    {
        for (int i = 0; i < this.formItems.length; i++)
        {
            ((Spinner) findViewById(this.formItems[i])).setOnItemSelectedListener(this.spinnerListener);
        }
    }

    /**
     * Shows the read dialog and requests the profile, whose reply arrives as
     * PROFILE_CALL_BACK_CODE. BANK_CHANGED also calls this to reload.
     */
    private void initConfiguration()
    {
        this.showDialogRead();
        this.stabiProvider.getProfile(PROFILE_CALL_BACK_CODE);
    }

    // show current function values as text, formatted by the selected function
    protected void updateByFunctionValueGui(byte[] data)
    {
        // Needs at least six bytes, one per function in order. Each byte is read unsigned (0..255)
        // and formatted by that function spinner's position. Position 4 multiplies by ten,
        // positions 1, 2, 3, 6 and 9 show a percent, and every other position shows the raw
        // number. For example, byte 15 shows "150 %" at position 4, "15 %" at position 2 and "15"
        // at position 5.
        Spinner function_s1 = (Spinner) findViewById(formItems[0]);
        Spinner function_s2 = (Spinner) findViewById(formItems[2]);
        Spinner function_s3 = (Spinner) findViewById(formItems[4]);
        Spinner function_s4 = (Spinner) findViewById(formItems[6]);
        Spinner function_s5 = (Spinner) findViewById(formItems[8]);
        Spinner function_s6 = (Spinner) findViewById(formItems[10]);

        int function1 = ByteOperation.byteToUnsignedInt(data[0]);
        switch (function_s1.getSelectedItemPosition())
        {
            case 4:
                ((TextView) findViewById(R.id.function_1_progress_text)).setText(String.valueOf(function1 * 10) + " %");
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
                ((TextView) findViewById(R.id.function_1_progress_text)).setText(String.valueOf(function1) + " %");
                break;
            default:
                ((TextView) findViewById(R.id.function_1_progress_text)).setText(String.valueOf(function1));
                break;
        }
        int function2 = ByteOperation.byteToUnsignedInt(data[1]);
        switch (function_s2.getSelectedItemPosition())
        {
            case 4:
                ((TextView) findViewById(R.id.function_2_progress_text)).setText(String.valueOf(function2 * 10) + " %");
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
                ((TextView) findViewById(R.id.function_2_progress_text)).setText(String.valueOf(function2) + " %");
                break;
            default:
                ((TextView) findViewById(R.id.function_2_progress_text)).setText(String.valueOf(function2));
                break;
        }
        int function3 = ByteOperation.byteToUnsignedInt(data[2]);
        switch (function_s3.getSelectedItemPosition())
        {
            case 4:
                ((TextView) findViewById(R.id.function_3_progress_text)).setText(String.valueOf(function3 * 10) + " %");
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
                ((TextView) findViewById(R.id.function_3_progress_text)).setText(String.valueOf(function3) + " %");
                break;
            default:
                ((TextView) findViewById(R.id.function_3_progress_text)).setText(String.valueOf(function3));
                break;
        }
        int function4 = ByteOperation.byteToUnsignedInt(data[3]);
        switch (function_s4.getSelectedItemPosition())
        {
            case 4:
                ((TextView) findViewById(R.id.function_4_progress_text)).setText(String.valueOf(function4 * 10) + " %");
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
                ((TextView) findViewById(R.id.function_4_progress_text)).setText(String.valueOf(function4) + " %");
                break;
            default:
                ((TextView) findViewById(R.id.function_4_progress_text)).setText(String.valueOf(function4));
                break;
        }
        int function5 = ByteOperation.byteToUnsignedInt(data[4]);
        switch (function_s5.getSelectedItemPosition())
        {
            case 4:
                ((TextView) findViewById(R.id.function_5_progress_text)).setText(String.valueOf(function5 * 10) + " %");
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
                ((TextView) findViewById(R.id.function_5_progress_text)).setText(String.valueOf(function5) + " %");
                break;
            default:
                ((TextView) findViewById(R.id.function_5_progress_text)).setText(String.valueOf(function5));
                break;
        }
        int function6 = ByteOperation.byteToUnsignedInt(data[5]);
        switch (function_s6.getSelectedItemPosition())
        {
            case 4:
                ((TextView) findViewById(R.id.function_6_progress_text)).setText(String.valueOf(function6 * 10) + " %");
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
                ((TextView) findViewById(R.id.function_6_progress_text)).setText(String.valueOf(function6) + " %");
                break;
            default:
                ((TextView) findViewById(R.id.function_6_progress_text)).setText(String.valueOf(function6));
                break;
        }
    }

    /**
     * Reads six signed two-byte values from data[14..25], two bytes per function in order. Each
     * becomes a bar position around a centre of 100, using value*100/340 with integer division and
     * then adding 100. So 340 gives 200, 0 gives 100, -170 gives 50, and 100 gives 129.
     */
    protected void updateGui(byte[] data)
    {
        int function1 = ByteOperation.twoByteToSigInt(data[14], data[15]) ;
        int function1Percent = (function1*100) / 340;
        ((ProgressBar) findViewById(R.id.function_1_progress)).setProgress(function1Percent+100);

        int function2 = ByteOperation.twoByteToSigInt(data[16], data[17]);
        int function2Percent = (function2*100) / 340;
        ((ProgressBar) findViewById(R.id.function_2_progress)).setProgress(function2Percent+100);

        int function3 = ByteOperation.twoByteToSigInt(data[18], data[19]);
        int function3Percent = (function3*100) / 340;
        ((ProgressBar) findViewById(R.id.function_3_progress)).setProgress(function3Percent+100);

        int function4 = ByteOperation.twoByteToSigInt(data[20], data[21]);
        int function4Percent = (function4*100) / 340;
        ((ProgressBar) findViewById(R.id.function_4_progress)).setProgress(function4Percent+100);

        int function5 = ByteOperation.twoByteToSigInt(data[22], data[23]);
        int function5Percent = (function5*100) / 340;
        ((ProgressBar) findViewById(R.id.function_5_progress)).setProgress(function5Percent+100);

        int function6 = ByteOperation.twoByteToSigInt(data[24], data[25]);
        int function6Percent = (function6*100) / 340;
        ((ProgressBar) findViewById(R.id.function_6_progress)).setProgress(function6Percent+100);

    }

    /**
     * Builds the profile, then fills the screen in three passes: set each spinner from its profile
     * item, collect basePositions, then enable each channel spinner only when its function is
     * nonzero. Polling starts only after all three passes succeed. An invalid profile or an
     * IndexOutOfException shows the damaged-profile error and skips polling.
     */
    private void initGuiByProfileString(byte[] profile)
    {
        this.profileCreator = new DstabiProfile(profile);
        if (!this.profileCreator.isValid())
        {
            this.errorInActivity(R.string.damage_profile);
        }
        else
        {
            // Bank and basic-mode state are applied before any spinner is set.
            this.checkBankNumber(this.profileCreator);
            this.initBasicMode();
            try
            {
                for (int i = 0; i < this.formItems.length; i++)
                {
                    Spinner tempSpinner = (Spinner) this.findViewById(this.formItems[i]);
                    int pos = this.profileCreator.getProfileItemByName(this.protocolCode[i]).getValueForSpinner(tempSpinner.getCount());

                    // Android fires a selection callback only when the position actually changes.
                    // lock is therefore raised once for each spinner that will move, so the
                    // listener skips these programmatic changes instead of sending them back to
                    // the unit.
                    if (pos != tempSpinner.getSelectedItemPosition())
                    {
                        lock++;
                    }
                    tempSpinner.setSelection(pos);
                }
                basePositions = new ArrayList<Integer>();
                for (int i = 0; i < this.protocolCodeChanels.length; i++)
                {
                    // Only values below 7 are kept as taken channels; any other value is left out
                    // of basePositions.
                    if (this.profileCreator.getProfileItemByName(this.protocolCodeChanels[i]).getValueForSpinner(99) < 7)
                    {
                        basePositions.add(this.profileCreator.getProfileItemByName(this.protocolCodeChanels[i]).getValueForSpinner(99));
                    }
                }

                for (int i = 0; i < formItems.length; i+= 2)
                {
                    Spinner tempSpinner = (Spinner) this.findViewById(this.formItems[i]);
                    int pos = this.profileCreator.getProfileItemByName(this.protocolCode[i]).getValueForSpinner(tempSpinner.getCount());
                    Spinner channel = (Spinner) findViewById(this.formItems[i+1]);
                    channel.setEnabled((pos > 0));
                    // A function at 0 leaves its channel spinner disabled and set back to 0.
                    if (pos <= 0)
                    {
                        channel.setSelection(0);
                    }
                }
            }
            catch (IndexOutOfException e)
            {
                this.errorInActivity(R.string.damage_profile);
                return;
            }
            // Both requests are posted with the same 100 ms delay. Since each reply schedules the
            // other request, two alternating request chains keep running while replies come back.
            // Requests still waiting from an earlier load are dropped first.
            delayHandle.removeCallbacksAndMessages(null);
            this.getPositionFromUnit();
            this.getFunctionValueFromUnit();
        }
    }

    /**
     * Posts the diagnostic request on delayHandle 100 ms later; its reply arrives as
     * DIAGNOSTIC_CALL_BACK_CODE.
     */
    protected void getPositionFromUnit()
    {
        delayHandle.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                stabiProvider.getDiagnostic(DIAGNOSTIC_CALL_BACK_CODE);
            }
        },100);

    }

    /**
     * Same 100 ms delay as getPositionFromUnit, for the function-value request answered as
     * FUNCTION_VALUE_CALL_BACK_CODE.
     */
    protected void getFunctionValueFromUnit()
    {
        delayHandle.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                stabiProvider.getFunctionValue(FUNCTION_VALUE_CALL_BACK_CODE);
            }
        },100);

    }

    /**
     * Keeps the serial for the pro-version checks in spinnerListener, then loads the profile.
     * serial must be set before the listener handles any change, since the listener calls
     * serial.isProVersion().
     */
    public void initSerialNumber(byte[] serialNumber)
    {
        this.serial = new SerialNumber(serialNumber);
        this.initConfiguration();
    }

    /**
     * Writes each user change to the unit, then enforces the rules for it. The checks run after
     * the value has been sent, and each reset through setSelection(0) fires a new callback that
     * sends 0 for that setting.
     */
    protected AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            // lock holds the number of callbacks still to ignore. It starts at the number of
            // spinners, covering the initial selection each spinner reports, and
            // initGuiByProfileString adds one for each spinner it moves. While lock is above 0 the
            // callback only counts it down; at 0 the change is handled and lock stays 0.
            if (lock == 0)
            {
                lock = Math.max(lock-1,0);
                for (int i = 0; i < formItems.length; i++)
                {
                    if (parent.getId() == formItems[i])
                    {
                        // The profile item is updated in memory before sending, so profileCreator
                        // stays in step with what the unit was told.
                        DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName(protocolCode[i]);
                        item.setValueFromSpinner(pos);
                        stabiProvider.sendDataNoWaitForResponce(item);
                        if (protocolCode[i] == "CHANNELS_BANK")
                        {
                            checkBankNumber(profileCreator);
                        }
                        // A function spinner enables its channel only for a nonzero function;
                        // choosing 0 also resets the channel to 0.
                        if ((i == 0) || (i == 2) || (i == 4) || (i == 6) || (i == 8) || (i ==10))
                        {
                            Spinner channel = (Spinner) findViewById(formItems[i+1]);
                            channel.setEnabled((pos > 0));
                            if (pos <= 0)
                            {
                                channel.setSelection(0);
                            }
                        }
                        // When the TYPE item is 0x42, function position 3 is refused: the spinner
                        // goes back to 0 and a dialog explains why.
                        if ((profileCreator.getProfileItemByName("TYPE").getValueInteger() == 0x42) &&
                                ((i == 0) || (i == 2) || (i == 4) || (i == 6) || (i == 8) || (i ==10)) && (pos == 3)
                                )
                        {
                            ((Spinner) findViewById(formItems[i])).setSelection(0);
                            showConfirmDialog(getResources().getString(R.string.aeroNotAllowedForFlyingWing));
                        }
                        // With RECEIVER at 0x41, a channel spinner is limited to positions 0..3 on
                        // a pro unit and 0..2 otherwise. For example, position 3 passes on a pro
                        // unit but resets to 0 on any other.
                        if ((profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 0x41) &&
                                ((i == 1) || (i == 3) || (i == 5) || (i == 7) || (i == 9) || (i ==11)))
                        {
                            if (serial.isProVersion())
                            {
                                if (pos > 3)
                                {
                                    ((Spinner) findViewById(formItems[i])).setSelection(0);
                                    showConfirmDialog(getResources().getString(R.string.aeroAllowedPWMChannelsPro));
                                }
                            }
                            else
                            {
                                if (pos > 2)
                                {
                                    ((Spinner) findViewById(formItems[i])).setSelection(0);
                                    showConfirmDialog(getResources().getString(R.string.aeroAllowedPWMChannels));
                                }
                            }
                        }
                        // With RECEIVER at 0x42, channel positions above 4 are reset to 0.
                        if ((profileCreator.getProfileItemByName("RECEIVER").getValueInteger() == 0x42) &&
                                ((i == 1) || (i == 3) || (i == 5) || (i == 7) || (i == 9) || (i == 11)) &&
                                (pos > 4))
                        {
                            ((Spinner) findViewById(formItems[i])).setSelection(0);
                            showConfirmDialog(getResources().getString(R.string.aeroAllowedPPMChannels));
                        }
                        // Function position 10 is accepted only on a pro unit; otherwise it resets
                        // to 0.
                        if (!serial.isProVersion() && ((i == 0) || (i == 2) || (i == 4) || (i == 6) || (i == 8) || (i ==10)) && (pos == 10))
                        {
                            ((Spinner) findViewById(formItems[i])).setSelection(0);
                            showConfirmDialog(getResources().getString(R.string.onlyPro));
                        }
                        // A nonzero function already chosen on another function spinner is a
                        // clash. The spinner just changed goes back to 0, and the dialog appears
                        // once per match found.
                        if ((i == 0) || (i == 2) || (i == 4) || (i == 6) || (i == 8) || (i ==10))
                        {
                            Spinner mainSpinner = (Spinner) findViewById(formItems[i]);
                            for (int subIndex = 0; subIndex < protocolCode.length; subIndex += 2)
                            {
                                Spinner subSpinner = (Spinner) findViewById(formItems[subIndex]);
                                if ((subSpinner.getSelectedItemPosition() == pos) && (i != subIndex) && (pos > 0))
                                {
                                    mainSpinner.setSelection(0);
                                    showConfirmDialog(getResources().getString(R.string.functionColision));
                                }
                            }
                        }
                        // break ends the search once the spinner is found; initDefaultValue then
                        // runs after every handled change.
                        showInfoBarWrite();
                        break;
                    }
                }
                initDefaultValue();
            }
            else
            {
                lock--;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    /**
     * Group 5 item 5 is the credits entry added in onCreateOptionsMenu. That entry and group 3
     * item 4 are refused while channels clash, as with the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ((item.getGroupId() == 5) && (item.getItemId() == 5) && !checkColision())
        {
            return false;
        }
        if ((item.getGroupId() == 3) && (item.getItemId() == 4) && !checkColision())
        {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes replies by callback code and hands codes it does not own to the base class; it always
     * returns true.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case PROFILE_CALL_BACK_CODE:
                if (msg.getData().containsKey("data"))
                {
                    this.initGuiByProfileString(msg.getData().getByteArray("data"));
                    this.sendInSuccessDialog();
                    initDefaultValue();
                }
                break;

            // The read dialog is closed here before initConfiguration opens it again for the
            // profile read.
            case GET_SERIAL_NUMBER:
                this.sendInSuccessDialog();
                if (msg.getData().containsKey("data"))
                {
                    this.initSerialNumber(msg.getData().getByteArray("data"));
                }
                break;

            // Each diagnostic reply moves the bars, asks for function values next and clears the
            // retry counter.
            case DIAGNOSTIC_CALL_BACK_CODE:
                if (msg.getData().containsKey("data"))
                {
                    this.updateGui(msg.getData().getByteArray("data"));
                    this.getFunctionValueFromUnit();
                    counter = 0;
                }
                break;

            // Each function-value reply updates the value texts and asks for positions again,
            // which keeps the polling loop going.
            case FUNCTION_VALUE_CALL_BACK_CODE:
                if (msg.getData().containsKey("data"))
                {
                    this.updateByFunctionValueGui(msg.getData().getByteArray("data"));
                    this.getPositionFromUnit();
                }
                break;

            // A REQUEST_FAILED for the function-value request, with a valid profile, is retried
            // once by requesting positions. A second one in a row, or any other REQUEST_FAILED,
            // goes to the base class.
            case UnitProvider.REQUEST_FAILED:
                {
                    int callBackCode = 0;
                    if (msg.getData().containsKey("callBack"))
                    {
                        callBackCode = msg.getData().getInt("callBack");
                    }
                    if ((this.profileCreator != null) && this.profileCreator.isValid() && (callBackCode == FUNCTION_VALUE_CALL_BACK_CODE))
                    {
                        if (counter < 1)
                        {
                            this.getPositionFromUnit();
                            counter++;
                        }
                        else
                        {
                            super.handleMessage(msg);
                        }
                    }
                    else
                    {
                        super.handleMessage(msg);
                    }
                }
                break;
            // Reloads the profile and also passes the message on to the base class.
            case UnitProvider.BANK_CHANGED:
                {
                    this.initConfiguration();
                    super.handleMessage(msg);
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
        return true;
    }

    /**
     * Adds the profile diff entry (group 6, id 55) and the credits entry (group 5, id 5) that
     * onOptionsItemSelected checks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(6,55,0,R.string.profile_diff);
        menu.add(5,5,0,R.string.credits);
        return true;
    }

    /**
     * Reports screen start and stop to Google Analytics through EasyTracker, paired here and in
     * onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        delayHandle.removeCallbacksAndMessages(null);
        EasyTracker.getInstance(this).activityStop(this);
    }
}
