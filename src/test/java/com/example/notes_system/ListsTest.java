/*
 * Seeds the in-memory database with eight uploads before each test, stores a profile in the
 * default SharedPreferences, opens QuestionPaperList or SyllabusList, and checks the screen's
 * lstNotes and the rows its ListView shows. The cases cover matching on branch, college and
 * semester regardless of letter case, ordering by description, first and second semester showing
 * every upload of the type, the subject spinner, detaching on destroy, and downloading through
 * DownloadTask from a local HTTP server. Each step idles the main looper because the database stub
 * delivers listener callbacks by posting to it.
 */
package com.example.notes_system;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The list screens: question papers, syllabus, the subject filter, and download. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference(Constant.DB);

    private void upload(String key, String description, String subject, String type, String branch, String college, String semester) {
        Map<String, String> upload = new HashMap<>();
        upload.put("description", description);
        upload.put("url", key + ".pdf");
        upload.put("subject", subject);
        upload.put("notes_type", type);
        upload.put("branch", branch);
        upload.put("college_name", college);
        upload.put("semester", semester);
        root.child("upload").child(key).setValue(upload);
    }

    @Before
    public void uploads() {
        // The database stub keeps one tree per process, so earlier tests' writes would remain
        // without this clear.
        root.setValue(null);
        String cs = "Computer Science", gec = "Government Engineering College", third = "Third Semester";
        // a fits the profile and b fits only when case is ignored; c differs in subject alone; d,
        // e and f each miss on branch, college or semester; g and h are syllabus entries, h
        // fitting only a first-semester profile.
        upload("a", "Maths Paper B", "Mathematics", "Question Paper", cs, gec, third);
        upload("b", "Maths Paper A", "mathematics", "Question Paper", "computer science", "GOVERNMENT ENGINEERING COLLEGE", "third semester");
        upload("c", "Physics Paper", "Physics", "Question Paper", cs, gec, third);
        upload("d", "Civil Paper", "Mathematics", "Question Paper", "Civil", gec, third);
        upload("e", "Other College Paper", "Mathematics", "Question Paper", cs, "City Institute of Technology", third);
        upload("f", "Fourth Semester Paper", "Mathematics", "Question Paper", cs, gec, "Fourth Semester");
        upload("g", "Maths Syllabus", "Mathematics", "Syllabus", cs, gec, third);
        upload("h", "First Semester Syllabus", "Physics", "Syllabus", "Civil", "City Institute of Technology", "First Semester");
    }

    /**
     * The profile is written before the activity is built so it is in place when the screen
     * starts; idling then runs the posted database callbacks that fill lstNotes.
     */
    private <T extends Activity> T open(Class<T> screen, String semester) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("branch_name", "Computer Science")
                .putString("college_name", "Government Engineering College")
                .putString("semester", semester).apply();
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void pick(Activity activity, String subject) {
        Spinner subjects = activity.findViewById(R.id.spnSubjects);
        // Picks by the subject's index in R.array.strSubjects, then idles so the spinner's
        // selection callback runs.
        subjects.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.strSubjects)).indexOf(subject));
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Reads the adapter, since after a subject is picked the shown rows can differ from
        // lstNotes.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void questionPapersKeepUploadsThatFitTheProfileInDescriptionOrder() {
        QuestionPaperList activity = open(QuestionPaperList.class, "Third Semester");
        // d, e, f and g drop out; Maths Paper A comes first although its key b sorts after a.
        assertEquals(Arrays.asList("Maths Paper A", "Maths Paper B", "Physics Paper"), activity.lstNotes);
    }

    @Test
    public void syllabusKeepsUploadsThatFitTheProfile() {
        SyllabusList activity = open(SyllabusList.class, "Third Semester");
        assertEquals(Arrays.asList("Maths Syllabus"), activity.lstNotes);
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheUploads() {
        // Stores a First Semester profile, which the second screen built below also reads.
        open(SyllabusList.class, "First Semester");
        ActivityController<SyllabusList> screen = Robolectric.buildActivity(SyllabusList.class).setup();
        shadowOf(getMainLooper()).idle();
        screen.destroy();
        root.child("upload/g").setValue(null);
        shadowOf(getMainLooper()).idle();
        // Still both entries after g is removed: the destroyed screen got no further callback.
        assertEquals(Arrays.asList("First Semester Syllabus", "Maths Syllabus"), screen.get().lstNotes);
    }

    @Test
    public void firstAndSecondSemesterKeepEveryUploadOfTheType() {
        // Every question paper, whatever its branch, college or semester; the lowercase second
        // semester below still counts as second.
        assertEquals(Arrays.asList("Civil Paper", "Fourth Semester Paper", "Maths Paper A", "Maths Paper B", "Other College Paper", "Physics Paper"),
                open(QuestionPaperList.class, "First Semester").lstNotes);
        assertEquals(Arrays.asList("First Semester Syllabus", "Maths Syllabus"), open(SyllabusList.class, "second semester").lstNotes);
    }

    @Test
    public void pickingASubjectShowsItsRowsAndThePlaceholderLeavesThem() {
        QuestionPaperList papers = open(QuestionPaperList.class, "Third Semester");
        pick(papers, "Mathematics");
        assertEquals(Arrays.asList("Maths Paper A", "Maths Paper B"), rows(papers));
        // The placeholder keeps the previous filter rather than restoring all rows.
        pick(papers, "Select Subject");
        assertEquals(Arrays.asList("Maths Paper A", "Maths Paper B"), rows(papers));

        SyllabusList syllabus = open(SyllabusList.class, "First Semester");
        pick(syllabus, "Physics");
        assertEquals(Arrays.asList("First Semester Syllabus"), rows(syllabus));
        pick(syllabus, "Select Subject");
        assertEquals(Arrays.asList("First Semester Syllabus"), rows(syllabus));
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, idling each time so onPostExecute can
     * show its Toast; gives null if none appeared.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tappingARowDownloadsItsFile() throws Exception {
        final byte[] pdf = "%PDF-1.4 maths paper".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back below; the handler answers every path
        // with the same bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.start();
        // Upload b is Maths Paper A, row 0 after the Mathematics pick, so the tap downloads from
        // this server and the file is named maths-a.pdf.
        root.child("upload/b/url").setValue("http://127.0.0.1:" + server.getAddress().getPort() + "/papers/maths-a.pdf");
        QuestionPaperList activity = open(QuestionPaperList.class, "Third Semester");
        pick(activity, "Mathematics");
        activity.listView.performItemClick(null, 0, 0);

        assertEquals("Downloaded maths-a.pdf", awaitToast());
        server.stop(0);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "maths-a.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unreachableDownloadShowsTheFailure() throws Exception {
        // Nothing is expected to listen on port 1, so the connection fails, doInBackground returns
        // null and the Toast reports failure.
        new DownloadTask(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/papers/gone.pdf");
        assertEquals("Download failed", awaitToast());
    }
}
