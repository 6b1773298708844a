/*
 * Shows live input-channel readings from the connected unit and keeps refreshing them.
 * initConfiguration shows a read dialog and asks for the profile. handleMessage passes the profile
 * reply to initByProfileString, which reads the stick deadband and starts polling through
 * getPositionFromUnit. Each diagnostic reply is drawn by updateGui and triggers the next request
 * 50 ms later, so the loop runs until a request fails twice in a row or onDestroy drops the
 * pending request. The profile object, the deadband and the retry counter are shared between the
 * message handler and the drawing code.
 */
package com.lanbelor.aero.diagnostic;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.exception.IndexOutOfException;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorririx.ByteOperation;
import com.dorririx.DstabiProfile;
import com.dorririx.UnitProvider;
import com.lanbelor.BaseActivity;
import com.lanbelor.R;

public class InputChannelsActivity extends BaseActivity {
    private final String TAG = InputChannelsActivity.class.getSimpleName();
    /**
     * Deadband compared against the absolute raw (unscaled) value of aileron, elevator and rudder;
     * a value above it is drawn bold, so with a deadband of 20 a raw value of 21 is bold and 20 is
     * normal.
     */
    private int stickDB = 0;
    private int stabiMode = 0;

    /**
     * Callback codes are passed with each request and come back as msg.what in handleMessage; for
     * a failure they arrive instead in the "callBack" bundle entry.
     */
    private final int PROFILE_CALL_BACK_CODE = 16;
    private final int DIAGNOSTIC_CALL_BACK_CODE = 21;
    /**
     * Number of diagnostic retries since the last successful diagnostic reply; it allows one retry
     * and is reset to 0 by each data reply.
     */
    private int counter = 0;
    /**
     * Created with the activity on the UI thread, so the posted diagnostic request runs there;
     * onDestroy clears it.
     */
    private final Handler delayHandle = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before the window content is built, so it precedes
        // initSlideMenu; setFeatureInt then installs the title layout that holds R.id.title and
        // the status image.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initSlideMenu(R.layout.aero_input_channels);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.window_title);

        /* Change Title for Screen */
        ((TextView)findViewById(R.id.title)).setText(
                TextUtils.concat(
                        "... → ",
                        getString(R.string.diagnostic_button_text),
                        " → ",
                        getString(R.string.input_channels)
                )
        );
        initConfiguration();
    }

    @Override
    public boolean isEnableChangeBank() {
        return false;
    }

    @SuppressWarnings("UnusedParameters")
    public void changeBankOpenDialog(View v) {}

    private void initConfiguration() {
        // The dialog opened here is closed by sendInSuccessDialog once the profile reply arrives
        // in handleMessage.
        showDialogRead();

        stabiProvider.getProfile(PROFILE_CALL_BACK_CODE);
    }

    /**
     * Create profile creator and run receive position from GUI
     * @param command array byte
     */
    private void initByProfileString(byte[] command) {
        profileCreator = new DstabiProfile(command);
        // On an invalid profile the error path runs and polling is never started, so no diagnostic
        // requests are sent.
        if (!profileCreator.isValid()) {
            errorInActivity(R.string.damage_profile);
        } else {
            this.stickDB  = profileCreator.getProfileItemByName("AERO_STICK_DB").getValueInteger();
            this.stabiMode  = profileCreator.getProfileItemByName("AERO_ALT_FUNCTION").getValueInteger();
            // Starts the polling loop only after both profile values are read, since updateGui
            // depends on the profile.
            getPositionFromUnit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen only makes sense with a live connection; otherwise it closes on every resume.
        if (stabiProvider.getState() == UnitProvider.STATE_CONNECTED) {
            ((ImageView)findViewById(R.id.image_title_status)).setImageResource(R.drawable.green);
        } else {
            finish();
        }
    }

    /**
     * Send command for receive position from unit
     */
    @SuppressWarnings("ConstantConditions")
    protected void getPositionFromUnit() {
        // Each call posts exactly one request, so the refresh rate is bounded by the reply time
        // plus this 50 ms delay.
        delayHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                stabiProvider.getDiagnostic(DIAGNOSTIC_CALL_BACK_CODE);
            }
        }, 50);
    }

    /**
     * Update Gui from Unit
     * @param d parameter
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    protected void updateGui(byte[] d) {
        // Reply layout as byte pairs turned into signed ints: 0-1 aileron, 2-3 elevator, 6-7
        // rudder, 8-9 gyro, 10-11 bank, 12-13 throttle, 14-19 three key functions; the last three
        // bytes are shown raw. Channels scale with integer math raw*100/340 and the bar is offset
        // by 100: raw 340 gives 100 and bar 200, raw -170 gives -50 and bar 50, raw 5 truncates to
        // 1.
        int tmp = ByteOperation.twoByteToSigInt(d[0], d[1]);
            /* Aileron channel */
        tmp = tmp * 100 / 340;
        ((ProgressBar) findViewById(R.id.aileron_progress_diagnostic)).setProgress(tmp + 100);
        ((TextView) findViewById(R.id.aileron_value_diagnostic)).setText(String.valueOf(tmp));
            /* DB highlight */
        if (Math.abs(ByteOperation.twoByteToSigInt(d[0], d[1])) > stickDB) {
            ((TextView) findViewById(R.id.aileron_value_diagnostic)).setTypeface(null, Typeface.BOLD);
        }  else {
            ((TextView) findViewById(R.id.aileron_value_diagnostic)).setTypeface(null, Typeface.NORMAL);
        }

            /* Elevation channel */
        tmp = ByteOperation.twoByteToSigInt(d[2], d[3]);
        // The elevator sign is flipped after scaling: raw 170 gives 50 and then -50, putting the
        // bar at 50.
        tmp = tmp * 100 / 340 * -1;
        ((ProgressBar) findViewById(R.id.elevator_progress_diagnostic)).setProgress(tmp + 100);
        ((TextView) findViewById(R.id.elevator_value_diagnostic)).setText(String.valueOf(tmp));
            /* DB highlight */
        if (Math.abs(ByteOperation.twoByteToSigInt(d[2], d[3])) > stickDB) {
            ((TextView) findViewById(R.id.elevator_value_diagnostic)).setTypeface(null, Typeface.BOLD);
        }  else {
            ((TextView) findViewById(R.id.elevator_value_diagnostic)).setTypeface(null, Typeface.NORMAL);
        }

            /* Rudder channel */
        tmp = ByteOperation.twoByteToSigInt(d[6], d[7]);
        tmp = tmp * 100 / 340;
        ((ProgressBar) findViewById(R.id.rudder_progress_diagnostic)).setProgress(tmp + 100);
        ((TextView) findViewById(R.id.rudder_value_diagnostic)).setText(String.valueOf(tmp));
            /* DB highlight */
        if (Math.abs(ByteOperation.twoByteToSigInt(d[6], d[7])) > stickDB) {
            ((TextView) findViewById(R.id.rudder_value_diagnostic)).setTypeface(null, Typeface.BOLD);
        }  else {
            ((TextView) findViewById(R.id.rudder_value_diagnostic)).setTypeface(null, Typeface.NORMAL);
        }

            /* Gyro channel */
        tmp = ByteOperation.twoByteToSigInt(d[8], d[9]);
        // The unscaled value is kept because the mode and stabi checks below test raw thresholds,
        // not percentages.
        int rawValue = tmp;
        // The gyro uses a divisor of 388, so raw 388 gives 100; the text shows the absolute value
        // while the bar keeps the sign.
        tmp = tmp * 100 / 388;
        // Read from the profile on every update; for example a stored value of 66 gives flightMode
        // 1.
        int flightMode = profileCreator.getProfileItemByName("AERO_ALT_FUNCTION").getValueInteger() - 65;
        String postEnd = " Head-Lock";
        // The suffix stays " Head-Lock" unless flightMode is 0 or 5 and the raw gyro value is
        // negative.
        if ((flightMode == 0 || flightMode == 5)) {
            if (rawValue < 0) {
                postEnd = " Normal";
            }
        }

        // The else-if chain sets at most one flag, for the first function slot holding 15; if
        // slots 1 and 2 both hold it, only spec_stabi is set.
        boolean spec_stabi = false;
        boolean spec_stabi2 = false;
        boolean spec_stabi3 = false;
        if (profileCreator.getProfileItemByName("AERO_FUNCTION_1").getValueInteger() == 15) {
            spec_stabi = true;
        } else if (profileCreator.getProfileItemByName("AERO_FUNCTION_2").getValueInteger() == 15) {
            spec_stabi2 = true;
        } else if (profileCreator.getProfileItemByName("AERO_FUNCTION_3").getValueInteger() == 15) {
            spec_stabi3 = true;
        }
        int key_function_1 = ByteOperation.twoByteToSigInt(d[14], d[15]);
        int key_function_2 = ByteOperation.twoByteToSigInt(d[16], d[17]);
        int key_function_3 = ByteOperation.twoByteToSigInt(d[18], d[19]);

        // With no slot holding 15, a raw gyro value below 10 adds the mode suffix; with a slot
        // holding 15, only that slot's key value (>= 0) decides and the gyro value is ignored.
        if ((!spec_stabi && !spec_stabi2 && !spec_stabi3 && rawValue < 10) // no special stabi key, and stabi off.
                || (spec_stabi && key_function_1 >= 0) // special stabi key, and stabi off
                || (spec_stabi2 && key_function_2 >= 0) // special stabi key 2, and stabi off
                || (spec_stabi3 && key_function_3 >= 0) // special stabi key 3, and stabi off
                ) {
            // flightMode 1-2 adds the rescue text, 3-6 adds the stabi text with a trailing period,
            // and 0 or any other value adds nothing; for example flightMode 3 with gyro 42 shows
            // "42 Head-Lock+" plus the stabi text and ".".
            switch (flightMode) {
                case 1:
                case 2:
                    postEnd += "+".concat(getString(R.string.rescue));
                    break;
                case 3:
                case 4:
                case 6:
                    postEnd += "+".concat(getString(R.string.stabi).concat("."));
                    break;
                case 5:
                    postEnd += "+".concat(getString(R.string.stabi).concat("."));
                    break;
                case 0:
                default:
                    break;
            }
        }
        ((ProgressBar) findViewById(R.id.gyro_progress_diagnostic)).setProgress(tmp + 100);
        ((TextView) findViewById(R.id.gyro_value_diagnostic)).setText(
                String.valueOf(Math.abs(tmp)) + postEnd
        );

            /* Bank channel */
        tmp = ByteOperation.twoByteToSigInt(d[10], d[11]);
        rawValue = tmp;
        tmp = tmp * 100 / 340;
        // The bank index comes from raw thresholds with exclusive bounds: -121 gives 0, 121 gives
        // 2, and any value from -120 to 120, including both ends, gives 1.
        int bank = 1;
        if (rawValue < -120) {
            bank = 0;
        } else if (rawValue > 120) {
            bank = 2;
        }
        TextView bankValueDiagnostic = (TextView) findViewById(R.id.bank_value_diagnostic);
        // If getValueForSpinner throws, the exception is only printed; the colour keeps its last
        // value and the bar and text are still updated.
        try {
            int allBanks = getResources().getStringArray(
                    R.array.channels_values).length;
            // The spinner value is resolved against the length of the channels_values array; a
            // result of 7 greys the bank text.
            if (profileCreator != null && profileCreator.getProfileItemByName(
                    "CHANNELS_BANK").getValueForSpinner(allBanks).intValue()
                    == 7) {
                bankValueDiagnostic.setTextColor(getResources().getColor(R.color.grey));
            } else {
                bankValueDiagnostic.setTextColor(getResources().getColor(R.color.text_color));
            }
        } catch (IndexOutOfException e) {
            e.printStackTrace();
        }

        ((ProgressBar) findViewById(R.id.bank_progress_diagnostic)).setProgress(tmp + 100);
        bankValueDiagnostic.setText(
                getString(R.string.bank) + " " + String.valueOf(bank)
        );

            /* Throttle channel */
        tmp = ByteOperation.twoByteToSigInt(d[12], d[13]);
        // Throttle is clamped to -500..400 and scaled by 50/340 around a bar centre of 50: raw 340
        // gives 50 (bar 100), the 400 clamp gives 58 (bar 108), and the -500 clamp gives -73 (bar
        // -23).
        if (tmp > 400) tmp = 400;
        if (tmp < -500) tmp = -500;
        int throttleProgressPoint = tmp * 50 / 340;
        ((ProgressBar) findViewById(R.id.throttle_progress_diagnostic)).setProgress(throttleProgressPoint + 50);
        ((TextView) findViewById(R.id.diagnostic_x)).setText(String.valueOf(d[d.length - 3]));
        ((TextView) findViewById(R.id.diagnostic_y)).setText(String.valueOf(d[d.length - 2]));
        ((TextView) findViewById(R.id.diagnostic_z)).setText(String.valueOf(d[d.length - 1]));
    }

    @Override
    protected void createBanksSubMenu(Menu menu) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // REQUEST_FAILED for a diagnostic request, while the profile is valid, is retried once.
            // The counter is reset only by a data reply, so a second failure in a row goes to the
            // base class.
            case UnitProvider.REQUEST_FAILED:
                // A failure without a "callBack" entry keeps 0, which never equals the diagnostic
                // code, so it goes to the base class.
                int callBack = 0;
                if (msg.getData().containsKey("callBack")) {
                    callBack = msg.getData().getInt("callBack");
                }

                if (profileCreator == null || !profileCreator.isValid() || callBack != DIAGNOSTIC_CALL_BACK_CODE) {
                    super.handleMessage(msg);
                } else if(counter < 1){
                    getPositionFromUnit();
                    counter++;
                } else {
                    super.handleMessage(msg);
                }
                break;
            // The profile reply closes the read dialog only when it carries data; profile parsing
            // and the start of polling happen before that.
            case PROFILE_CALL_BACK_CODE:
                if (msg.getData().containsKey("data")) {
                    initByProfileString(msg.getData().getByteArray("data"));
                    sendInSuccessDialog();
                }
                break;
            // The next request is scheduled before the counter is reset; both happen only for
            // replies that carry data.
            case DIAGNOSTIC_CALL_BACK_CODE:
                if (msg.getData().containsKey("data")) {
                   updateGui(msg.getData().getByteArray("data"));
                   getPositionFromUnit();
                   counter = 0;
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
        // Every message is reported as handled, including those passed to the base class.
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
      // Drops a pending diagnostic request so no request is sent from a destroyed activity.
      delayHandle.removeCallbacksAndMessages(null);
    }
}
