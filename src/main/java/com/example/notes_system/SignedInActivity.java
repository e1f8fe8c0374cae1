/*
 * Profile screen where a signed-in Firebase user chooses college, branch and semester. The fields
 * start from the Firebase Auth profile; a listener on the "users" node then overwrites them with
 * the stored record whose userid matches and preselects the three spinners from it. save rejects
 * any spinner left on its placeholder, writes a User under users/<uid>, copies the same values
 * into default SharedPreferences with reg_status set to true, and closes the screen. Storage-write
 * permission is requested at creation when it is not yet granted.
 */
package com.example.notes_system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

public class SignedInActivity extends AppCompatActivity {

    /**
     * Profile values shared by the database listener and save; url_image stays null when the Auth
     * profile has no photo and no stored record replaces it.
     */
    String name, email, url_image=null,college_name,branch_name,semester,userid;
    FirebaseAuth auth;
    ImageView imgUser;
    String TAG = "DB";
    FloatingActionButton fab;
    DatabaseReference myRef;
    FirebaseDatabase database;
    Context context;
    Spinner spnBranch,spnCollege,spnSemester;
    String user_type;
    SharedPreferences sharedPreferences;
    ValueEventListener usersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed_in);

        context = this;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        imgUser = findViewById(R.id.imgUser);



        spnBranch= findViewById(R.id.spnBranch);
        spnCollege= findViewById(R.id.spnCollege);
        spnSemester= findViewById(R.id.spnSemester);

        auth = FirebaseAuth.getInstance();

        // Requires a signed-in user, since getCurrentUser() is dereferenced here without a check.
        toolbar.setTitle(auth.getCurrentUser().getDisplayName());
        setSupportActionBar(toolbar);


        database = FirebaseDatabase.getInstance();
        myRef = database.getReference(Constant.DB);

        // These Auth values are what save writes when no stored record matches, as on a first
        // registration.
        userid = auth.getUid();
        name = auth.getCurrentUser().getDisplayName();
        email = auth.getCurrentUser().getEmail();
        url_image = auth.getCurrentUser().getPhotoUrl() == null ? null : auth.getCurrentUser().getPhotoUrl().toString();

        // Reads the whole "users" node and matches on the "userid" field rather than the key. The
        // listener stays attached until onDestroy, so later changes run this again and reset the
        // spinners.
        usersListener = myRef.child("users").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean isFound = false;
                // Scans every child and stops at the first whose userid equals the current uid;
                // without a match the fields keep their Auth values and the spinners keep what the
                // layout gave them.
                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                    String id = (String) childDataSnapshot.child("userid").getValue();
                    if(id.equals(auth.getUid()))
                    {
                        name = (String) childDataSnapshot.child("name").getValue();
                        college_name = (String) childDataSnapshot.child("college_name").getValue();
                        email = (String) childDataSnapshot.child("email").getValue();
                        url_image = (String) childDataSnapshot.child("url").getValue();
                        semester = (String) childDataSnapshot.child("semester").getValue();
                        branch_name= (String) childDataSnapshot.child("branch_name").getValue();
                        isFound = true;
                        break;
                    }
                }
                if(isFound){
                    try {
                        // The layout's entries are replaced and preselected only when a stored record
                        // was found.
                        ArrayAdapter<CharSequence> branchAdapter = ArrayAdapter.createFromResource(context,R.array.strBranch,android.R.layout.simple_spinner_item);
                        branchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnBranch.setAdapter(branchAdapter);
                        // For a non-null string equals(null) is false, so the stored value is
                        // selected; a null field throws here, and the empty catch skips the rest
                        // of the block, leaving the later spinners without their new adapters.
                        if(!branch_name.equals(null)){
                            // getPosition returns -1 when the stored text is not one of the array
                            // resource's entries.
                            int spinnerPosition = branchAdapter.getPosition(branch_name);
                            spnBranch.setSelection(spinnerPosition);
                        }

                        ArrayAdapter<CharSequence> collegeAdapter = ArrayAdapter.createFromResource(context,R.array.strCollege,android.R.layout.simple_spinner_item);
                        collegeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnCollege.setAdapter(collegeAdapter);
                        if(!college_name.equals(null)){
                            int spinnerPosition = collegeAdapter.getPosition(college_name);
                            spnCollege.setSelection(spinnerPosition);
                        }

                        ArrayAdapter<CharSequence> semesterAdapter = ArrayAdapter.createFromResource(context,R.array.strSemester,android.R.layout.simple_spinner_item);
                        semesterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnSemester.setAdapter(semesterAdapter);
                        if(!semester.equals(null)){
                            int spinnerPosition = semesterAdapter.getPosition(semester);
                            spnSemester.setSelection(spinnerPosition);
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Runs during onCreate, before the listener's first callback can arrive, so the image
        // comes from the Auth photo URL rather than from the stored record's url.
        Picasso.with(this).load(url_image).into(imgUser);

        fab = findViewById(R.id.fab);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from the same "users" reference so later database changes no longer reset this
        // activity's spinners.
        myRef.child("users").removeEventListener(usersListener);
    }

    /**
     * When a rationale is due, the request waits until the user taps OK on an indefinite Snackbar
     * anchored on the fab; otherwise the system dialog is requested at once. Both paths use
     * request code 5.
     */
    private void requestStoragePermission() {
        Log.w("SA", "storage permission is not granted. Requesting permission");

        // Permission has not been granted and must be requested.
        final String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            final Activity thisActivity = this;

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ActivityCompat.requestPermissions(thisActivity, permissions, 5);
                }
            };

            Snackbar.make(fab, R.string.permission_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, listener)
                    .show();

        } else {
            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, permissions, 5);
        }
    }

    /**
     * Its View parameter matches the form a layout's onClick attribute calls. The three spinner
     * choices are copied into the shared fields before validation, so those fields change even
     * when a check fails.
     */
    public void save(View view) {
        college_name = spnCollege.getSelectedItem().toString();
        branch_name= spnBranch.getSelectedItem().toString();
        semester = spnSemester.getSelectedItem().toString();

        // Checks run in the order college, branch, semester, and only the first placeholder found
        // is reported; with both college and branch unset, only the college message appears.
        if (college_name.equalsIgnoreCase("Select College")) {
            Toast.makeText(SignedInActivity.this, "Please select college!", Toast.LENGTH_SHORT).show();
        } else if (branch_name.equalsIgnoreCase("Select Branch")) {
            Toast.makeText(SignedInActivity.this, "Please select branch!", Toast.LENGTH_SHORT).show();
        } else if (semester.equalsIgnoreCase("Select Semester")) {
            Toast.makeText(context, "Please select semester", Toast.LENGTH_SHORT).show();
        } else {
            final DatabaseReference database = FirebaseDatabase.getInstance().getReference(Constant.DB);
            User user = new User(name, userid,
                    url_image, college_name,
                    email, semester, branch_name,null);
            // The node is keyed by uid, so saving again replaces the same record; the write's
            // completion is not awaited and the activity finishes straight after.
            database.child("users").child(userid).setValue(user);

            // The list screens read "semester", "branch_name" and "college_name" from these
            // preferences to filter uploads; apply writes them in the background.
            sharedPreferences.edit()
                    .putString("userid",userid)
                    .putString("name",name)
                    .putString("college_name",college_name)
                    .putString("email",email)
                    .putString("branch_name",branch_name)
                    .putString("semester",semester)
                    .putString("image",url_image)
                    .putBoolean("reg_status",true).apply();

            Toast.makeText(SignedInActivity.this, "Account Creation success", Toast.LENGTH_SHORT).show();
            finish();

        }
    }
}
