/*
 * Fetches the unit's event log, shows it as a list and writes it to a PDF file. onCreate sends the
 * user to preferences when no "main_dir" is stored; otherwise initConfiguration asks the unit for
 * the log. The reply is decoded by updateGuiByLog into logListData, with one row of title/icon
 * entries per two-byte event code, and put into a new list adapter. A background thread then runs
 * saveLogToFile, which builds a timestamped path and reports the result through toasts on the UI
 * thread. The refresh menu item repeats the request, and prewLog, taken from the reply, survives
 * state saving and goes into the PDF.
 */
package com.lanbelor.aero.diagnostic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.dorririx.ByteOperation;
import com.dorririx.LogListAdapter;
import com.dorririx.UnitProvider;
import com.lib.ChangeInProfile;
import com.lib.LogPdf;
import com.lanbelor.BaseActivity;
import com.lanbelor.PrefsActivity;
import com.lanbelor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SdCardPath")
public class LogActivity extends BaseActivity {
    private final String TAG = LogActivity.class.getSimpleName();

    /**
     * Appended after "-log." in the saved file name.
     */
    static final String FILE_LOG_EXT = "pdf";

    /**
     * The title key holds a string resource and the icon key holds a drawable resource in each
     * entry map that LogListAdapter and LogPdf receive.
     */
    public static Integer TITLE_FOR_LOG = 4;
    public static Integer ICO_RESOURCE_LOG = 5;

    /**
     * Bit flags tested one by one against each 16-bit event code; several can be set in the same
     * code.
     */
    static final Integer LOG_EVENT_OK               = 0;
    static final Integer LOG_EVENT_AIL_OUT_OF_RANGE = 1 << 0;
    static final Integer LOG_EVENT_ELE_OUT_OF_RANGE = 1 << 1;
    static final Integer LOG_EVENT_RUDD_OUT_OF_RANGE= 1 << 2;
    static final Integer LOG_EVENT_VIBES            = 1 << 3;
    static final Integer LOG_EVENT_HANG             = 1 << 4;
    static final Integer LOG_EVENT_RXLOSS           = 1 << 5;
    static final Integer LOG_EVENT_LOWVOLT          = 1 << 6;
    static final Integer LOG_EVENT_RXCORRUPT        = 1 << 8;
    /**
     * Matches only when all 16 low bits are set, for example a code read as -1 by the signed
     * conversion.
     */
    static final Integer LOG_EVENT_FAILED           = 0xFFFF;

    private ListView logList;

    /**
     * Row index (in reply order) mapped to that row's entries; it stays null until the first log
     * reply is decoded.
     */
    private HashMap<Integer, ArrayList<HashMap<Integer, Integer>>> logListData;

    /**
     * Sent with the request and returned as msg.what for the reply.
     */
    private final int LOG_CALL_BACK_CODE = 20;

    /**
     * Group and item ids of the refresh entry; onOptionsItemSelected checks both.
     */
    protected final int GROUP_LOG = 4;
    protected final int LOG_REFRESH = 2;

    /**
     * Two-digit year, month, day, hours, minutes and seconds with no separators give each saved
     * file a time-based name.
     */
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat sdf = new SimpleDateFormat("yy_MM_dd_HHmmss");
    // Лог от предыдущего полета
    private boolean prewLog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initSlideMenu(R.layout.log);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        ((TextView)findViewById(R.id.title)).setText(
                TextUtils.concat(
                        "... → ",
                        getString(R.string.diagnostic_button_text),
                        " → ",
                        getString(R.string.log_button_text)
                )
        );

        logList = (ListView) findViewById(R.id.logList);
        // The list gets an empty adapter first so it is usable before any reply arrives.
        LogListAdapter adapter = new LogListAdapter(this, new HashMap<Integer, ArrayList<HashMap<Integer, Integer>>>());
        logList.setAdapter(adapter);

        // Первый запуск программы и если переменной рабочей папки нет в префах,
        // то посылаем в настройки выбрать рабочую папку
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains(
                "main_dir")) {
            Toast.makeText(getApplicationContext(), R.string.first_choose_directory,
                    Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, PrefsActivity.class);
            startActivity(i);
            finish();
        } else {
            initConfiguration();
        }
    }

    @Override
    public boolean isEnableChangeBank() {
        return false;
    }

    /**
     * Сохранение активити
     *
     * @param outState в новое активити
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only prewLog is kept; onRestoreInstanceState reads it back, with a default of false.
        outState.putBoolean("prewLog", prewLog);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        prewLog = savedInstanceState.getBoolean("prewLog", false);
    }

    @SuppressWarnings("UnusedParameters")
    public void changeBankOpenDialog(View v) {}

    private void initConfiguration() {
        // The read dialog is closed by sendInSuccessDialog when the reply reaches handleMessage.
        showDialogRead();
        stabiProvider.getLog(LOG_CALL_BACK_CODE);
    }

    /**
     * Обновить лист на GUI
     *
     * @param d информация от устройства
     */
    @SuppressLint("UseSparseArrays")
    protected void updateGuiByLog(byte[] d) {
        // d[0] is the unsigned entry count; doubling it gives the number of code bytes. For
        // example d[0] = 3 gives quantity 6, and the loop reads d[2..7] as three codes.
        int quantity = ByteOperation.byteToUnsignedInt(d[0]) * 2;

        // The previous-flight byte d[1] is read only when there is at least one entry; with none,
        // prewLog keeps its earlier value.
        if (quantity > 1) {
            if (ByteOperation.byteToUnsignedInt(d[1]) == 1) {
                prewLog = true;
            } else {
                prewLog = false;
            }
            if (prewLog) {
                showConfirmDialog(R.string.log_from_previous_flight);
            }
        }

        // Each reply replaces the previous data completely.
        logListData = new HashMap<>();

        int logCounter = 0;
        // i runs from 2 to quantity+1 inclusive in steps of 2, so the reply needs at least
        // quantity+2 bytes.
        for (int i = 2; i <= quantity + 1; i += 2) {
            byte[] tmp = {d[i], d[i + 1]};
            ArrayList<HashMap<Integer, Integer>> rowInLog = new ArrayList<HashMap<Integer, Integer>>();
            int currentCode = ByteOperation.byte2ArrayToSigInt(tmp);
            // The first row always starts with the calibration entry, before any flag entries.
            if (i == 2) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.log_event_cal);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_info);
                rowInLog.add(col);
            }
            // Each set bit adds its own entry, so code 0x0009 yields an aileron entry followed by
            // a vibration entry.
            if ((LOG_EVENT_AIL_OUT_OF_RANGE & currentCode) != 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.aero_log_event_ail);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn);
                rowInLog.add(col);
            }
            if ((LOG_EVENT_ELE_OUT_OF_RANGE & currentCode) != 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.aero_log_event_ele);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn);
                rowInLog.add(col);
            }
            if ((LOG_EVENT_RUDD_OUT_OF_RANGE & currentCode) != 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.aero_log_event_rud);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn);
                rowInLog.add(col);
            }
            if ((LOG_EVENT_VIBES & currentCode) != 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.aero_log_event_vib);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn2);
                rowInLog.add(col);
            }
            if ((LOG_EVENT_HANG & currentCode) != 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.aero_log_event_hang);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn2);
                rowInLog.add(col);
            }
            if ((LOG_EVENT_RXLOSS & currentCode) != 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.aero_log_event_lost);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn2);
                rowInLog.add(col);
            }
            if ((LOG_EVENT_LOWVOLT & currentCode) != 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.aero_log_event_power_low);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn2);
                rowInLog.add(col);
            }
            if ((LOG_EVENT_RXCORRUPT & currentCode) != 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.aero_log_event_receiver_corrupted);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn);
                rowInLog.add(col);
            }
            // The OK entry needs a zero code and an empty row, so the first row, which already
            // holds the calibration entry, never gets it.
            if (currentCode == LOG_EVENT_OK && rowInLog.size() == 0) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.log_event_ok);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_ok);
                rowInLog.add(col);
            }

            // A failed-save code discards everything gathered for this row, including the
            // calibration entry, and leaves only the failure entry.
            if ((LOG_EVENT_FAILED & currentCode) == LOG_EVENT_FAILED) {
                HashMap<Integer, Integer> col = new HashMap<Integer, Integer>();
                col.put(TITLE_FOR_LOG, R.string.log_event_save_failed);
                col.put(ICO_RESOURCE_LOG, R.drawable.ic_warn);
                rowInLog = new ArrayList<HashMap<Integer, Integer>>();
                rowInLog.add(col);
            }

            // Rows are keyed 0, 1, 2 in the order the codes appear in the reply.
            logListData.put(logCounter, rowInLog);
            logCounter++;
        }
        // A fresh adapter is set rather than updating the old one, since logListData is a new map
        // on each reply.
        LogListAdapter adapter = new LogListAdapter(this, logListData);
        logList.setAdapter(adapter);
        logList.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stabiProvider.getState() == UnitProvider.STATE_CONNECTED) {
            ((ImageView)findViewById(R.id.image_title_status)).setImageResource(R.drawable.green);
        } else {
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LOG_CALL_BACK_CODE:
                // The dialog is closed before the data check, so a reply without data also closes
                // it.
                sendInSuccessDialog();
                if (msg.getData().containsKey("data")) {
                    updateGuiByLog(msg.getData().getByteArray("data"));
                    // Writing the PDF runs off the UI thread; saveLogToFile posts its toasts back
                    // with runOnUiThread, and its return value is ignored here.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            saveLogToFile();
                        }
                    };
                    thread.start();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The refresh entry is added to whatever menu the base class built.
        menu.add(GROUP_LOG, LOG_REFRESH, 0, R.string.refresh_log);
        return true;
    }

    /**
     * Save log in PDF file
     */
    private boolean saveLogToFile() {
        // Toasts can only be shown on the UI thread, hence the runOnUiThread wrapper even for this
        // early return.
        if (logListData == null) {
            // Делаем на UI Thread & создаем тост на UI Thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.not_log_for_save,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Путь сохранения файла
        if (sharedPrefs.contains("main_dir")) {
            // The path is main_dir, then the app prefix, then "log//", then the timestamp and
            // "-log.pdf"; any separator between main_dir and the prefix has to come from the
            // stored values.
            String fileNameForSave = sharedPrefs.getString("main_dir", "")
                    + PrefsActivity.PREF_APP_PREFIX + "log//" + sdf.format(new Date())
                    + "-log." +  LogActivity.FILE_LOG_EXT;

            // The PDF gets the decoded rows, the previous-flight flag and the original profile
            // held by the ChangeInProfile singleton.
            LogPdf log = new LogPdf(this, logListData, prewLog, ChangeInProfile
                    .getInstance().getOriginalProfile());
            // Файл сохранён
            if (log.create(fileNameForSave)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.save_done,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // Не удалось сохранить файл
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.not_save,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Returns true whenever a directory is configured, even if creating the file failed;
            // false means there was no data or no directory.
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        // Selections outside the log group have already been passed to the base class; this code
        // only reports them as not consumed.
        if (item.getGroupId() != GROUP_LOG) return false;

        // Refreshing repeats the request, so its reply shows the list again and writes another PDF
        // under a new timestamp.
        if (item.getItemId() == LOG_REFRESH) {
            initConfiguration();
        }
        return false;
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
