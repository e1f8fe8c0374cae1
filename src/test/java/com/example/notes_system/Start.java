/*
 * Order matters here: the database property is set and the stub created before anything reads the
 * database, the user is signed in before the activity starts, and the main looper is idled before
 * the window is read so posted database callbacks have filled the views.
 */
package com.example.notes_system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: `mvn test -Dtest=Start -Dscreen=NAME`. It does the host's part: fills the stand-in
 * database from stubs/database.json (or -Ddatabase), signs in that file's sample user, starts the
 * screen through its launcher intent, prints the window's visible text and draws it to
 * target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "SignedInActivity");
        String file = System.getProperty("database", "stubs/database.json");
        // Written back so the stub, which reads the property only when it first creates its
        // singleton, loads the same file as the default; getInstance then loads it now, so a bad
        // file fails here.
        System.setProperty("database", file);
        FirebaseDatabase.getInstance();

        JSONObject users = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"))
                .getJSONObject(Constant.DB).getJSONObject("users");
        // The first key the JSONObject yields picks the user; getString throws if that record
        // lacks userid, name, email or url.
        JSONObject user = users.getJSONObject(users.keys().next());
        FirebaseAuth.getInstance().signIn(new FirebaseUser(user.getString("userid"),
                user.getString("name"), user.getString("email"), user.getString("url")));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = null;
        // Only launcher activities of this package are candidates; a name matches when it ends
        // with a dot and the screen, e.g. SyllabusList matches ...SyllabusList but not
        // ...MySyllabusList, and with several matches the last wins.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (intent == null) throw new IllegalArgumentException("No launcher activity " + screen);
        // Built with the launcher intent so the activity sees it from getIntent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        print(window);
        // NATIVE graphics mode makes draw render real pixels into this bitmap the size of the
        // laid-out window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew target/" + screen + ".png");
    }

    private static void print(View view) {
        // Depth-first, so texts print in view-tree order; Buttons and EditTexts count as
        // TextViews, and views not shown are skipped.
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
