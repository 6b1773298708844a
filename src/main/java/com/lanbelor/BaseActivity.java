/*
 * The parts every screen shares: the connection to the unit (the active screen receives its
 * answers in handleMessage), the read, error and confirm dialogs, the written-value notice, the
 * defaults marker, basic mode, the bank indicator and bank change, and the profile diff and
 * credits menu items.
 */
package com.lanbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.customWidget.picker.ProgresEx;
import com.dorririx.DstabiProfile;
import com.dorririx.UnitProvider;
import com.lib.ChangeInProfile;

/**
 * Each screen hands its handler to the shared UnitProvider, and answers are delivered through
 * handleMessage; MainActivity overrides it and passes the codes it does not handle back here.
 */
public class BaseActivity extends Activity implements Handler.Callback {
    private static final int GROUP_BANKS = 2;
    private static final int BANKS_MENU = 100;

    /**
     * One provider is shared by every screen, so the connection and its state survive moving
     * between screens.
     */
    protected UnitProvider stabiProvider = UnitProvider.getInstance();
    protected DstabiProfile profileCreator;

    /**
     * Bound to the main looper, so messages posted from the provider's worker thread are handled
     * on the UI thread, where views and dialogs may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private ProgressDialog readDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stabiProvider.setHandler(handler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on resume because only the screen that last set its handler receives answers;
        // returning from another screen must take them back.
        stabiProvider.setHandler(handler);
    }

    /** Sets the screen's layout. */
    protected void initSlideMenu(int layout) {
        setContentView(layout);
    }

    /**
     * Screens override these to describe their form. The defaults allow bank change and give no
     * form items, so initDefaultValue marks nothing.
     */
    public boolean isEnableChangeBank() {
        return true;
    }

    /**
     * Read in parallel with getProtocolCode: the view at index i shows the profile item named at
     * index i, so the code array must be at least as long as this one.
     */
    public int[] getFormItems() {
        return new int[0];
    }

    public String[] getProtocolCode() {
        return new String[0];
    }

    /** The kind of every form item: 1 spinner, 2 checkbox, 3 ProgresEx, 4 per item from getDefaultValueTypes. */
    protected int getDefaultValueType() {
        // The default 0 matches none of the kinds, so every item is skipped.
        return 0;
    }

    protected int[] getDefaultValueTypes() {
        return new int[0];
    }

    public boolean getAppBasicMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("basic_mode", false);
    }

    /** Marks each form item whose value differs from its profile item's default. */
    protected void initDefaultValue() {
        // Without a valid profile there are no defaults to compare against, and any marks are left
        // as they are.
        if (profileCreator == null || !profileCreator.isValid()) {
            return;
        }
        int[] formItems = getFormItems();
        String[] protocolCode = getProtocolCode();
        for (int i = 0; i < formItems.length; i++) {
            View view = findViewById(formItems[i]);
            DstabiProfile.ProfileItem item = profileCreator.getProfileItemByName(protocolCode[i]);
            // With kind 4, getDefaultValueTypes must have an entry for every form item.
            int type = getDefaultValueType() == 4 ? getDefaultValueTypes()[i] : getDefaultValueType();
            boolean changed;
            if (view == null || item == null) {
                continue;
            } else if (type == 1) {
                // A spinner position counts from the item's minimum. RECEIVER's default 0x41 with
                // minimum 0x41 is position 0, so any other position is marked.
                changed = ((Spinner) view).getSelectedItemPosition() != item.getDefaultValue() - item.getMinimum();
            } else if (type == 2) {
                // A default of 0 means unchecked; any other default means checked.
                changed = ((CheckBox) view).isChecked() != (item.getDefaultValue() != 0);
            } else if (type == 3) {
                // ProgresEx holds the raw value, so it is compared with the default directly, for
                // example GPS_ALT_LIM against 100.
                changed = ((ProgresEx) view).getCurrent() != item.getDefaultValue();
            } else {
                continue;
            }
            // Setting null removes a mark left by an earlier check once the value is back at its
            // default.
            view.setForeground(changed ? getResources().getDrawable(R.drawable.not_equal) : null);
        }
    }

    protected void showDialogRead() {
        // Created once and reused. It is not cancelable, so it stays up until sendInSuccessDialog
        // dismisses it.
        if (readDialog == null) {
            readDialog = new ProgressDialog(this);
            readDialog.setMessage(getString(R.string.read_please_wait));
            readDialog.setCancelable(false);
        }
        readDialog.show();
    }

    protected void sendInSuccessDialog() {
        // readDialog stays null until the first showDialogRead, so a call before any read does
        // nothing.
        if (readDialog != null) {
            readDialog.dismiss();
        }
    }

    /** Shows the message, and closes the screen when it is confirmed. */
    protected void errorInActivity(int message) {
        // Closes the read dialog first so it does not stay up behind the error.
        sendInSuccessDialog();
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    protected void showConfirmDialog(int message) {
        showConfirmDialog(getString(message));
    }

    protected void showConfirmDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    protected void showConfirmDialogWithCancel(int message, DialogInterface.OnClickListener ok,
            DialogInterface.OnClickListener cancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, ok)
                .setNegativeButton(R.string.cancel, cancel).show();
    }

    /** The notice that a value was written to the unit. */
    protected void showInfoBarWrite() {
        Toast.makeText(this, R.string.write_data, Toast.LENGTH_SHORT).show();
    }

    /** Shows the unit's active bank in the title, grey while no channel switches banks. */
    protected void checkBankNumber(DstabiProfile profile) {
        TextView banks = (TextView) findViewById(R.id.title_banks);
        if (banks == null) {
            return;
        }
        // BANKS and CHANNELS_BANK are both in the profile table, so these lookups never return
        // null; a BANKS value of 1 shows the short code followed by 1.
        banks.setText(getString(R.string.bank_short_code) + profile.getProfileItemByName("BANKS").getValueInteger());
        // 7 is CHANNELS_BANK's default value in the profile table.
        banks.setTextColor(getResources().getColor(profile.getProfileItemByName("CHANNELS_BANK").getValueInteger() == 7
                ? R.color.grey : R.color.text_color_white));
    }

    protected void createBanksSubMenu(Menu menu) {
        // The submenu has the id BANKS_MENU, and each bank item has its index as its id, all in
        // GROUP_BANKS; onOptionsItemSelected tells them apart by that id.
        SubMenu banks = menu.addSubMenu(GROUP_BANKS, BANKS_MENU, 0, R.string.banks);
        String[] names = getResources().getStringArray(R.array.bank_values);
        for (int i = 0; i < names.length; i++) {
            banks.add(GROUP_BANKS, i, i, names[i]);
        }
    }

    /** A tap on the bank indicator offers the banks, where this screen may change them. */
    public void changeBankOpenDialog(View v) {
        // Screens that return false here ignore the tap, and onCreateOptionsMenu adds no bank menu
        // for them either.
        if (!isEnableChangeBank()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.choose_bank)
                .setItems(R.array.bank_values, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeBank(which);
                    }
                }).show();
    }

    private void changeBank(int bank) {
        // The read dialog stays up until a message ends it; a failed request closes it through
        // handleMessage here.
        showDialogRead();
        stabiProvider.changeBank(bank);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isEnableChangeBank()) {
            createBanksSubMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Fixed group and item ids select the diff and credits items before the bank group is
        // checked.
        if (item.getGroupId() == 6 && item.getItemId() == 55) {
            showProfileDiff();
            return true;
        }
        if (item.getGroupId() == 5 && item.getItemId() == 5) {
            new AlertDialog.Builder(this).setTitle(R.string.credits).setMessage(getString(R.string.app_name) + " "
                    + getString(R.string.version) + " " + BuildConfig.VERSION_NAME)
                    .setPositiveButton(R.string.ok, null).show();
            return true;
        }
        // The submenu entry itself shares GROUP_BANKS and is excluded, so any other item in the
        // group is a bank index.
        if (item.getGroupId() == GROUP_BANKS && item.getItemId() != BANKS_MENU) {
            changeBank(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists each item changed since the profile was first read after connecting. */
    private void showProfileDiff() {
        // Null until a valid profile has been read; in that case, or without a valid current
        // profile, the dialog shows no_diff.
        DstabiProfile original = ChangeInProfile.getInstance().getOriginalProfile();
        StringBuilder diff = new StringBuilder();
        if (original != null && profileCreator != null && profileCreator.isValid()) {
            // Both profiles come from the same table, so every name yields an item. A changed item
            // reads, for example, "GPS_ALT_LIM: 100 → 120".
            for (String name : DstabiProfile.getItemNames()) {
                int before = original.getProfileItemByName(name).getValueInteger();
                int now = profileCreator.getProfileItemByName(name).getValueInteger();
                if (before != now) {
                    diff.append(name).append(": ").append(before).append(" → ").append(now).append('\n');
                }
            }
        }
        new AlertDialog.Builder(this).setTitle(R.string.profile_diff)
                .setMessage(diff.length() == 0 ? getString(R.string.no_diff) : diff.toString())
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every failure shows the same connection error, whatever call-back code its bundle
        // carries under "callBack".
        if (msg.what == UnitProvider.REQUEST_FAILED) {
            sendInSuccessDialog();
            showConfirmDialog(R.string.connection_error);
        }
        // Returning true marks every message as handled, including those not recognised here.
        return true;
    }
}
