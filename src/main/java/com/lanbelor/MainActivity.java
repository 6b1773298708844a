/*
 * The start: connects to the unit at the address in the settings and disconnects, shows the
 * state, reads the profile once after connecting and keeps it as the original, and opens the
 * settings and this version's screens.
 */
package com.lanbelor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorririx.DstabiProfile;
import com.dorririx.UnitProvider;
import com.lanbelor.aero.diagnostic.InputChannelsActivity;
import com.lanbelor.aero.diagnostic.LogActivity;
import com.lanbelor.aero.general.ChannelsActivity;
import com.lib.ChangeInProfile;

public class MainActivity extends BaseActivity {
    /**
     * Call-back codes share Message.what with STATE_CHANGED (1), REQUEST_FAILED (3) and
     * BANK_CHANGED (150), so they must differ from those. This code only comes back inside a
     * REQUEST_FAILED bundle, when connecting fails.
     */
    private final int CONNECT_CALL_BACK_CODE = 1000;
    private final int PROFILE_CALL_BACK_CODE = 16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView in initSlideMenu, and
        // setFeatureInt after it; otherwise the custom title is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initSlideMenu(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        ((TextView) findViewById(R.id.title)).setText(getTitle());
    }

    @Override
    public boolean isEnableChangeBank() {
        // No bank menu is shown here, and a tap on the bank indicator is ignored.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state may have changed while another screen held the handler, so it is redrawn on
        // each return.
        showState();
    }

    private void showState() {
        // The button offers disconnect while connecting as well as when connected, matching
        // connection() below.
        int state = stabiProvider.getState();
        ((TextView) findViewById(R.id.status_text)).setText(state == UnitProvider.STATE_CONNECTED ? R.string.connected
                : state == UnitProvider.STATE_CONNECTING ? R.string.connecting : R.string.disconnected);
        ((Button) findViewById(R.id.connection_button)).setText(state == UnitProvider.STATE_NONE
                ? R.string.connect : R.string.disconnect);
        ((ImageView) findViewById(R.id.image_title_status)).setImageResource(state == UnitProvider.STATE_CONNECTED
                ? R.drawable.green : R.drawable.red);
    }

    public void connection(View v) {
        // Any state but STATE_NONE disconnects, connecting included; the single worker thread runs
        // the close after the pending connect attempt.
        if (stabiProvider.getState() != UnitProvider.STATE_NONE) {
            stabiProvider.disconnect();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ip = prefs.getString("wifi_ip", "").trim();
        int port;
        try {
            // An empty or non-numeric port throws and becomes -1, so it falls into the
            // invalid-address message below.
            port = Integer.parseInt(prefs.getString("wifi_port", "").trim());
        } catch (NumberFormatException e) {
            port = -1;
        }
        // Only the trimmed text is checked here, and port 0 passes. A bad address fails inside
        // connect and comes back as REQUEST_FAILED.
        if (ip.isEmpty() || port < 0 || port > 65535) {
            showConfirmDialog(R.string.invalid_ip_format);
            return;
        }
        stabiProvider.connect(ip, port, CONNECT_CALL_BACK_CODE);
    }

    public void openChannels(View v) {
        open(ChannelsActivity.class);
    }

    public void openInputChannels(View v) {
        open(InputChannelsActivity.class);
    }

    public void openLog(View v) {
        open(LogActivity.class);
    }

    public void openSettings(View v) {
        startActivity(new Intent(this, PrefsActivity.class));
    }

    private void open(Class<?> screen) {
        // Each of these screens reads from the unit, so it opens only while connected.
        if (stabiProvider.getState() != UnitProvider.STATE_CONNECTED) {
            showConfirmDialog(R.string.must_first_connect_to_device);
            return;
        }
        startActivity(new Intent(this, screen));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case UnitProvider.STATE_CHANGED:
                showState();
                // Each new connection reads the profile, with the read dialog shown until the
                // answer or a failure arrives.
                if (msg.arg1 == UnitProvider.STATE_CONNECTED) {
                    showDialogRead();
                    stabiProvider.getProfile(PROFILE_CALL_BACK_CODE);
                }
                break;
            case PROFILE_CALL_BACK_CODE:
                // Only a successful answer arrives under this code, so the bundle holds the bytes
                // under "data".
                sendInSuccessDialog();
                DstabiProfile profile = new DstabiProfile(msg.getData().getByteArray("data"));
                if (profile.isValid()) {
                    // Stored as the original that showProfileDiff compares against; an invalid
                    // profile is not stored.
                    ChangeInProfile.getInstance().setOriginalProfile(profile);
                    checkBankNumber(profile);
                } else {
                    showConfirmDialog(R.string.damage_profile);
                }
                break;
            default:
                // Other codes, REQUEST_FAILED among them, go to BaseActivity.
                super.handleMessage(msg);
                break;
        }
        return true;
    }
}
