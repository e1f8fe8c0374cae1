/*
 * Lists uploaded files whose notes_type is "Question Paper" and downloads one when its row is
 * tapped. A Realtime Database listener fills three parallel lists (description, URL, subject) with
 * entries that match the semester, branch and college saved in default SharedPreferences. Choosing
 * a subject in the spinner copies the matching descriptions and URLs into two shorter lists that
 * back the ListView, so the list stays empty until data has arrived and a subject is picked. An
 * interstitial ad is loaded at creation, reloaded after each close, and shown from onResume when
 * ready.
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class QuestionPaperList extends AppCompatActivity {
    ListView listView;
    /**
     * Full results from the database: index i of lstNotes, lstUri and lstSubject describes the
     * same upload, because the listener clears and appends to all three together.
     */
    ArrayList<String> lstNotes = new  ArrayList<String>();
    /**
     * Rows currently shown; lstUriTemp is filled in step with it, so a row's position is also the
     * index of its URL.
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
    private InterstitialAd mInterstitialAd;
    SharedPreferences prefrences;
    ValueEventListener uploadsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        listView = findViewById(R.id.list);
        // The adapter is given lstNotesTemp itself, and the subject filter refills that list and
        // calls notifyDataSetChanged instead of building a new adapter.
        notesAdapter = new NotesAdapter(QuestionPaperList.this,R.layout.custum_list,lstNotesTemp);
        listView.setAdapter(notesAdapter);
        spnSubjects = findViewById(R.id.spnSubjects);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes lstUriTemp, which was built alongside the adapter's rows; the
                // task is only constructed here, with that row's URL.
                new DownloadTask(context, lstUriTemp.get(position));
            }
        });

        database = FirebaseDatabase.getInstance();
        myRef = database.getReference(Constant.DB);

        // The listener reads the keys "semester", "branch_name" and "college_name", which
        // SignedInActivity.save writes; a missing key reads as an empty string.
        prefrences = PreferenceManager.getDefaultSharedPreferences(this);




        spnSubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The placeholder entry leaves the current rows untouched. Matching ignores
                    // case: with lstSubject = [Maths, Physics, maths] and "Maths" selected,
                    // entries 0 and 2 are shown.
                    if (!spnSubjects.getSelectedItem().toString().equalsIgnoreCase("Select Subject")) {
                        lstUriTemp.clear();
                        lstNotesTemp.clear();
                        int i = 0;
                        for (; i < lstNotes.size(); i++) {
                            if (spnSubjects.getSelectedItem().toString().equalsIgnoreCase(lstSubject.get(i))) {
                                lstNotesTemp.add(lstNotes.get(i));
                                lstUriTemp.add(lstUri.get(i));
                            }
                        }
                        // After the loop i equals lstNotes.size(), so the adapter is notified on
                        // every real selection, including one that matched nothing and empties the
                        // list.
                        if (i >= 0)
                            notesAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e){

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        // Fires with the whole upload node on attach and on every change until onDestroy, with
        // children sorted by description. It rebuilds only the full lists; the shown rows change
        // only when a subject is selected again.
        uploadsListener = myRef.child("upload/").orderByChild("description").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                lstUri.clear();
                lstNotes.clear();
                lstSubject.clear();


                for (DataSnapshot snapShot:dataSnapshot.getChildren()) {
                    // First- and second-semester users see every question paper whatever its
                    // branch, college or semester; for any other stored semester the upload's
                    // branch, college_name and semester must all equal the saved values, ignoring
                    // case.
                    if(prefrences.getString("semester", "").equalsIgnoreCase("First Semester") ||
                            prefrences.getString("semester", "").equalsIgnoreCase("Second Semester")){
                        if(snapShot.child("notes_type").getValue().toString().equalsIgnoreCase("Question Paper")) {
                                lstNotes.add(snapShot.child("description").getValue().toString());
                                lstUri.add(snapShot.child("url").getValue().toString());
                                lstSubject.add(snapShot.child("subject").getValue().toString());
                        }
                    }
                    else if(snapShot.child("branch").getValue().toString().equalsIgnoreCase(prefrences.getString("branch_name", "")) &&
                            snapShot.child("college_name").getValue().toString().equalsIgnoreCase(prefrences.getString("college_name", "")) &&
                            snapShot.child("semester").getValue().toString().equalsIgnoreCase(prefrences.getString("semester", "")) &&
                            snapShot.child("notes_type").getValue().toString().equalsIgnoreCase("Question Paper")){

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
                // Each loaded ad is shown once, so a new one is requested as soon as it closes,
                // ready for the next onResume.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Rebuilds the same path and ordering used when attaching and detaches the stored
        // listener, so callbacks stop filling this activity's lists.
        myRef.child("upload/").orderByChild("description").removeEventListener(uploadsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, when the first request has only just been sent,
        // and again whenever the activity returns to the foreground, including after the
        // interstitial closes.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }
}
