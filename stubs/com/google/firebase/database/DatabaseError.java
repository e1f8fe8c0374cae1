// Stand-in: part of the in-memory Firebase Realtime Database replacement; it never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
}
