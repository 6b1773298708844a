/*
 * Checks the log screen. It reads the unit's log after connecting and lists one row per entry,
 * with one line per event. It saves the log as a PDF under the working folder, and Refresh reads
 * the log again. A previous-flight log gets its own dialog and PDF title. A working folder that
 * can't be written gives "not saved", and with none set the screen opens the settings and
 * finishes.
 */
package com.lanbelor.aero.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.lanbelor.MainActivity;
import com.lanbelor.PrefsActivity;
import com.lanbelor.R;
import com.lanbelor.UnitTestCase;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest extends UnitTestCase {
    /**
     * A fresh folder per test serves as the working folder, so PDFs from one test can't show up in
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opened through the start screen after connecting, since the screen reads the log from the
     * unit.
     */
    private LogActivity openLog() {
        MainActivity main = connect();
        main.openLog(null);
        return Robolectric.buildActivity(LogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The text of every PDF in the log folder. */
    private String pdfText() {
        StringBuilder text = new StringBuilder();
        // The PDFs land in the log folder under PREF_APP_PREFIX in the working folder.
        for (File file : new File(folder.getRoot(), PrefsActivity.PREF_APP_PREFIX + "log").listFiles()) {
            // A file still being written fails to load and is skipped, so a waitFor on the text
            // simply retries.
            try (PDDocument document = Loader.loadPDF(file)) {
                text.append(new PDFTextStripper().getText(document));
            } catch (IOException e) {
                // still being written
            }
        }
        return text.toString();
    }

    /** The texts of the lines of one list row. */
    private static ArrayList<Integer> row(LogActivity screen, int position) {
        ArrayList<Integer> texts = new ArrayList<Integer>();
        // Each adapter item is a row's list of line maps; TITLE_FOR_LOG holds the line's string
        // resource id.
        for (Object line : (ArrayList<?>) ((ListView) screen.findViewById(R.id.logList)).getAdapter().getItem(position)) {
            texts.add((Integer) ((HashMap<?, ?>) line).get(LogActivity.TITLE_FOR_LOG));
        }
        return texts;
    }

    @Test
    public void showsTheLogAndSavesItAsPdf() throws Exception {
        prefs().edit().putString("main_dir", folder.getRoot().getPath()).commit();
        LogActivity screen = openLog();
        // The save_done toast marks the PDF as written.
        waitFor(() -> screen.getString(R.string.save_done).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ListView list = (ListView) screen.findViewById(R.id.logList);
        assertEquals(4, list.getAdapter().getCount());
        // The view for row 1 has one child per event line, two here.
        assertEquals(2, ((ViewGroup) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.log_list_item_layount)).getChildCount());
        String pdf = pdfText();
        assertTrue(pdf, pdf.contains(screen.getString(R.string.pdf_title)));
        assertTrue(pdf, pdf.contains(screen.getString(R.string.aero_log_event_ail)));

        // Refresh reads the log again: now one entry, from the previous flight
        unit.put("log", new byte[] {1, 1, 0, 0});
        // The menu item uses group 4 and id 2, which the screen handles as Refresh.
        screen.onOptionsItemSelected(new RoboMenu(RuntimeEnvironment.getApplication()).add(4, 2, 0, "refresh"));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(screen.getString(R.string.log_from_previous_flight), dialogMessage());
        // The save repeats after the refresh, now with the previous-flight title.
        waitFor(() -> pdfText().contains(screen.getString(R.string.pdf_title_prew_flight)));
    }

    @Test
    public void logCodesGiveTheirLines() {
        prefs().edit().putString("main_dir", folder.getRoot().getPath()).commit();
        LogActivity screen = openLog();
        waitFor(() -> ((ListView) screen.findViewById(R.id.logList)).getAdapter().getCount() == 4);
        // the first entry shows the calibration line only, code 0 later on shows OK
        assertEquals(Arrays.asList(R.string.log_event_cal), row(screen, 0));
        assertEquals(Arrays.asList(R.string.aero_log_event_ail, R.string.aero_log_event_vib), row(screen, 1));
        assertEquals(Arrays.asList(R.string.log_event_ok), row(screen, 2));
        assertEquals(Arrays.asList(R.string.log_event_save_failed), row(screen, 3));
    }

    @Test
    public void aFolderThatCantBeWrittenGivesNotSaved() throws Exception {
        // The working folder is a plain file, so the log folder can't be made, LogPdf.create
        // returns false, and the screen shows not_save.
        prefs().edit().putString("main_dir", folder.newFile("a file").getPath()).commit();
        LogActivity screen = openLog();
        waitFor(() -> screen.getString(R.string.not_save).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void noWorkingFolderOpensTheSettings() {
        // startUnit sets only the address, so no working folder is set here.
        LogActivity screen = openLog();
        assertEquals(screen.getString(R.string.first_choose_directory), ShadowToast.getTextOfLatestToast());
        assertEquals(PrefsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The screen finishes itself after sending the user to the settings.
        assertTrue(screen.isFinishing());
    }
}
