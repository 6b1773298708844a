/*
 * Writes the unit's log as a PDF: the title (the previous-flight title when the log is from the
 * previous flight), the time it was made, one numbered entry per log row with the text of each of
 * its lines, and the values of the profile read after connecting.
 */
package com.lib;

import android.content.Context;

import com.dorririx.DstabiProfile;
import com.lanbelor.R;
import com.lanbelor.aero.diagnostic.LogActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Builds every text line in memory first (title, creation time, numbered log entries, then the
 * profile values) and only then lays them out with PDFBox, so a page break never depends on which
 * section a line came from. The page loop keeps one open content stream and a running baseline y.
 * It opens a fresh page whenever y drops below the margin. Any IOException or
 * IllegalArgumentException ends the whole write with false, and nothing partial is saved.
 */
public class LogPdf {
    /**
     * Used both as the left and top offset and as the lowest baseline allowed before a new page
     * starts.
     */
    private static final float MARGIN = 50;
    private static final float LEADING = 16;

    private final Context context;
    /**
     * Entry index to its rows; each row's TITLE_FOR_LOG value is a string resource id, not text.
     */
    private final HashMap<Integer, ArrayList<HashMap<Integer, Integer>>> log;
    private final boolean prewLog;
    /**
     * May be null; the profile section is then left out.
     */
    private final DstabiProfile originalProfile;

    public LogPdf(Context context, HashMap<Integer, ArrayList<HashMap<Integer, Integer>>> log, boolean prewLog,
            DstabiProfile originalProfile) {
        this.context = context;
        this.log = log;
        this.prewLog = prewLog;
        this.originalProfile = originalProfile;
    }

    /** Writes the PDF at path, making its folders; false when it can't be written. */
    public boolean create(String path) {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add(context.getString(prewLog ? R.string.pdf_title_prew_flight : R.string.pdf_title));
        lines.add(context.getString(R.string.pdf_time_create) + " " + DateFormat.getDateTimeInstance().format(new Date()));
        lines.add("");
        // Reads keys 0 to size-1 in order, so the keys must run from 0 with no gaps; entries print
        // as 1., 2., and so on.
        for (int i = 0; i < log.size(); i++) {
            lines.add((i + 1) + ".");
            for (HashMap<Integer, Integer> line : log.get(i)) {
                // The stored Integer is unboxed to a resource id for getString.
                lines.add("    " + context.getString(line.get(LogActivity.TITLE_FOR_LOG)));
            }
        }
        // An invalid profile is skipped like a missing one, so the PDF still holds the log.
        if (originalProfile != null && originalProfile.isValid()) {
            lines.add("");
            lines.add(context.getString(R.string.profile));
            for (String name : DstabiProfile.getItemNames()) {
                lines.add("    " + name + " = " + originalProfile.getProfileItemByName(name).getValueInteger());
            }
        }
        File file = new File(path);
        // The result of mkdirs is not checked; a folder that can't be made shows up only when save
        // throws, which returns false.
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            // Stays null until the first line, which always exists because the title is added
            // unconditionally.
            PDPageContentStream content = null;
            float y = 0;
            for (String line : lines) {
                // Worked example: a default PDPage is US Letter, 792 pt high, so y starts at 742.
                // Each line takes 16 pt, so 44 lines fit (742 down to 54), and the 45th opens a
                // page.
                if (content == null || y < MARGIN) {
                    // Each page has its own stream, which must be ended and closed before the next
                    // page gets one.
                    if (content != null) {
                        content.endText();
                        content.close();
                    }
                    PDPage page = new PDPage();
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    content.beginText();
                    content.setFont(font, 12);
                    y = page.getMediaBox().getHeight() - MARGIN;
                    content.newLineAtOffset(MARGIN, y);
                }
                // Helvetica here can't encode every character; such text throws
                // IllegalArgumentException, which the catch turns into false.
                content.showText(line);
                // Offsets are relative to the current line, so this moves the baseline down one
                // line.
                content.newLineAtOffset(0, -LEADING);
                y -= LEADING;
            }
            content.endText();
            content.close();
            document.save(file);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
