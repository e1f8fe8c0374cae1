package com.example.notes_system;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Row adapter of the list screens: each description is shown in a custum_list row, whose root is
 * a TextView.
 */
public class NotesAdapter extends ArrayAdapter<String> {
    public NotesAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
    }
}
