/*
 * Lists uploaded files whose notes_type is "Syllabus" and downloads one when its row is tapped.
 * The Mobile Ads SDK is initialized and an interstitial requested first; the ad is reloaded after
 * each close and shown from onResume when ready. A Realtime Database listener then fills three
 * parallel lists (description, URL, subject) with uploads matching the semester, branch and
 * college saved in default SharedPreferences. Picking a subject copies the matching descriptions
 * and URLs into the two lists behind the ListView, so nothing shows until data has arrived and a
 * subject is chosen.
 */
package com.example.notes_system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class SyllabusList extends AppCompatActivity {
    ListView listView;
    /**
     * Full results: index i of lstNotes, lstUri and lstSubject refers to the same upload, because
     * the listener clears and appends to all three together.
     */
    ArrayList<String> lstNotes = new  ArrayList<String>();
    /**
     * Rows on screen; lstUriTemp grows in step with it, so a row's position also indexes its URL.
     */
    ArrayList<String> lstNotesTemp = new ArrayList<>();
    ArrayList<String> lstUriTemp= new ArrayList<String>();
    ArrayList<String> lstUri = new  ArrayList<String>();
    ArrayList<String> lstSubject = new  ArrayList<String>();
    NotesAdapter notesAdapter;
    FirebaseDatabase database;
    DatabaseReference myRef;
    Context context;
    Spinner spnSubjects;
    SharedPreferences prefrences;
    ValueEventListener uploadsListener;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        listView = findViewById(R.id.list);
        // The adapter receives lstNotesTemp itself; the subject filter refills that list and calls
        // notifyDataSetChanged rather than replacing the adapter.
        notesAdapter = new NotesAdapter(SyllabusList.this,R.layout.custum_list,lstNotesTemp);
        listView.setAdapter(notesAdapter);

        // Runs before the interstitial below is created and its first request sent.
        MobileAds.initialize(getApplicationContext(), Constant.ca_app_id);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Constant.ca_interstitial);
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.i("Ads", "onAdLoaded");

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.i("Ads", "onAdFailedToLoad" + errorCode);

            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                Log.i("Ads", "onAdOpened");

            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.i("Ads", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                // A shown ad is not shown again, so a fresh one is requested on close to be ready
                // for the next onResume.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });

        database = FirebaseDatabase.getInstance();
        myRef = database.getReference(Constant.DB);

        prefrences = PreferenceManager.getDefaultSharedPreferences(this);

        spnSubjects = findViewById(R.id.spnSubjects);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is valid for lstUriTemp because that list was filled alongside the
                // rows; the task is only constructed, with the tapped row's URL.
                new DownloadTask(context, lstUriTemp.get(position));
            }
        });

        database = FirebaseDatabase.getInstance();
        myRef = database.getReference(Constant.DB);

        prefrences = PreferenceManager.getDefaultSharedPreferences(this);




        spnSubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // The placeholder leaves current rows as they are. Comparison ignores case:
                    // with lstSubject = [Physics, physics, Maths] and "Physics" selected, entries
                    // 0 and 1 are shown.
                    if (!spnSubjects.getSelectedItem().toString().equalsIgnoreCase("Select Subject")) {

                        lstUriTemp.clear();
                        lstNotesTemp.clear();
                        int i = 0;
                        for (; i < lstNotes.size(); i++) {
                            if (spnSubjects.getSelectedItem().toString().equalsIgnoreCase(lstSubject.get(i))) {
                                lstNotesTemp.add(lstNotes.get(i));

                                //add uri into list
                                lstUriTemp.add(lstUri.get(i));
                            }
                        }
                        // i ends at lstNotes.size(), so every real selection notifies the adapter,
                        // even one matching nothing, which leaves an empty list.
                        if (i >= 0)
                            notesAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Delivers all uploads, sorted by description, on attach and after every change until
        // onDestroy. Only the full lists are rebuilt; the visible rows refresh on the next subject
        // selection.
        uploadsListener = myRef.child("upload/").orderByChild("description").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared together so indexes stay aligned across the three lists.
                lstUri.clear();
                lstNotes.clear();
                lstSubject.clear();


                for (DataSnapshot snapShot:dataSnapshot.getChildren()) {
                    // First- and second-semester users get every syllabus regardless of branch,
                    // college or semester; any other stored semester requires the upload's branch,
                    // college_name and semester to equal the saved values, ignoring case.
                    if(prefrences.getString("semester", "").equalsIgnoreCase("First Semester") ||
                            prefrences.getString("semester", "").equalsIgnoreCase("Second Semester")){
                        if(snapShot.child("notes_type").getValue().toString().equalsIgnoreCase("Syllabus")) {
                            lstNotes.add(snapShot.child("description").getValue().toString());
                            lstUri.add(snapShot.child("url").getValue().toString());
                            lstSubject.add(snapShot.child("subject").getValue().toString());
                        }
                    }
                    else if(snapShot.child("branch").getValue().toString().equalsIgnoreCase(prefrences.getString("branch_name", "")) &&
                            snapShot.child("college_name").getValue().toString().equalsIgnoreCase(prefrences.getString("college_name", "")) &&
                            snapShot.child("semester").getValue().toString().equalsIgnoreCase(prefrences.getString("semester", "")) &&
                            snapShot.child("notes_type").getValue().toString().equalsIgnoreCase("Syllabus")){

                        lstNotes.add(snapShot.child("description").getValue().toString());
                        lstUri.add(snapShot.child("url").getValue().toString());
                        lstSubject.add(snapShot.child("subject").getValue().toString());

                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same path and ordering as when attaching, then detaches the stored listener so
        // updates stop refilling these lists.
        myRef.child("upload/").orderByChild("description").removeEventListener(uploadsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called right after onCreate too, when the first request has just gone out, and again
        // each time the activity returns to the foreground, including after the interstitial
        // closes.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }
}
