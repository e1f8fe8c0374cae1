/*
 * Signs stub user u1 in, builds SignedInActivity and idles the main looper so the database stub's
 * posted callbacks run, then checks the screen through its spinners, photo view, save button,
 * Toasts, the users tree and default SharedPreferences. The cases cover preselection from the
 * record whose userid matches, loading the photo, the order of save's checks, what a successful
 * save writes, and when WRITE_EXTERNAL_STORAGE is requested with code 5, directly or from the
 * Snackbar action.
 */
package com.example.notes_system;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.R.id;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

/** The profile screen: preselection and photo, save, storage permission. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference(Constant.DB);
    /**
     * A file URI that names no file; a test sets its own value before open(), which passes the
     * current value to signIn.
     */
    private String photoUrl = "file:///none.png";

    @Before
    public void emptyDatabase() {
        // The stub tree lives for the whole process, so each test starts empty.
        root.setValue(null);
    }

    private SignedInActivity open() {
        FirebaseAuth.getInstance().signIn(new FirebaseUser("u1", "Asha", "asha@example.com", photoUrl));
        SignedInActivity activity = Robolectric.buildActivity(SignedInActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Listens instead of reading directly because the stub only hands out values through posted
     * callbacks; idling runs the first one, and null means nothing stands at path.
     */
    private Object read(String path) {
        final Object[] value = new Object[1];
        root.child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(getMainLooper()).idle();
        return value[0];
    }

    private static void assertSelected(SignedInActivity activity, String branch, String college, String semester) {
        assertEquals(branch, activity.spnBranch.getSelectedItem());
        assertEquals(college, activity.spnCollege.getSelectedItem());
        assertEquals(semester, activity.spnSemester.getSelectedItem());
    }

    @Test
    public void onlyTheSignedInUsersRecordIsPreselectedAndThePhotoLoads() throws Exception {
        File photo = File.createTempFile("asha", ".png");
        // Writes the decoded image bytes to a temp .png whose file URI becomes the signed-in
        // user's photo.
        Files.write(photo.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        photoUrl = Uri.fromFile(photo).toString();
        // Another user's record under key a leaves every spinner on its placeholder.
        root.child("users/a").setValue(new User("Ben", "u2", null, "City Institute of Technology", null, "Fifth Semester", "Civil", null));
        SignedInActivity activity = open();
        assertSelected(activity, "Select Branch", "Select College", "Select Semester");

        // Key b differs from the uid, so the match is on the userid field; the screen keeps
        // listening and reselects after this write.
        root.child("users/b").setValue(new User("Asha", "u1", null, "Government Engineering College", null, "Third Semester", "Computer Science", null));
        shadowOf(getMainLooper()).idle();
        assertSelected(activity, "Computer Science", "Government Engineering College", "Third Semester");

        // The photo loads asynchronously; each of up to 100 tries sleeps 50 ms and advances the
        // main looper's clock by 100 ms.
        for (int i = 0; i < 100 && activity.imgUser.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(activity.imgUser.getDrawable());
    }

    @Test
    public void aUserWithoutAPhotoStillOpensTheProfile() {
        // With no photo the stub user returns a null Uri, and the screen must still stay open.
        photoUrl = null;
        assertFalse(open().isFinishing());
    }

    @Test
    public void saveReportsTheFirstPlaceholderStillPickedAndWritesNothing() {
        SignedInActivity activity = open();
        activity.fab.performClick();
        // Checks run college, branch, semester; index 1 moves a spinner past its placeholder at 0,
        // and the first one still unpicked is reported.
        assertEquals("Please select college!", ShadowToast.getTextOfLatestToast());
        activity.spnCollege.setSelection(1);
        activity.fab.performClick();
        assertEquals("Please select branch!", ShadowToast.getTextOfLatestToast());
        activity.spnBranch.setSelection(1);
        activity.fab.performClick();
        assertEquals("Please select semester", ShadowToast.getTextOfLatestToast());
        // Nothing is stored while a check fails, and the screen stays open.
        assertNull(read("users"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveWritesTheProfileThatTheScreenPreselectsNextTime() {
        SignedInActivity activity = open();
        // Indices 2, 3 and 4 give the college, branch and semester asserted below.
        activity.spnCollege.setSelection(2);
        activity.spnBranch.setSelection(3);
        activity.spnSemester.setSelection(4);
        activity.fab.performClick();

        assertEquals("Account Creation success", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Stored under the uid, with name, email and photo taken from the signed-in user.
        assertEquals("u1", read("users/u1/userid"));
        assertEquals("Asha", read("users/u1/name"));
        assertEquals("asha@example.com", read("users/u1/email"));
        assertEquals(photoUrl, read("users/u1/url"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Mechanical", preferences.getString("branch_name", null));
        assertEquals("City Institute of Technology", preferences.getString("college_name", null));
        assertEquals("Fourth Semester", preferences.getString("semester", null));
        assertTrue(preferences.getBoolean("reg_status", false));

        // A fresh screen reads the saved record back into its spinners.
        assertSelected(open(), "Mechanical", "City Institute of Technology", "Fourth Semester");
    }

    @Test
    public void storagePermissionIsAskedDirectlyOnlyWhenMissing() {
        ShadowActivity.PermissionsRequest request = shadowOf(open()).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, a new screen asks nothing.
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }

    @Test
    public void storagePermissionRationaleAsksAfterOk() {
        // With a rationale due, the screen shows a Snackbar instead of asking; its action button
        // then makes the request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        SignedInActivity activity = open();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.findViewById(id.snackbar_action).performClick();
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
