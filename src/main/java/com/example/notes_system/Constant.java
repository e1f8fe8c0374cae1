package com.example.notes_system;

/**
 * Names shared by the screens: the database's root node and the AdMob ids (Google's published
 * test ids).
 */
public class Constant {
    public static final String DB = "notes_system";
    public static final String ca_interstitial = "ca-app-pub-3940256099942544/1033173712";
    public static final String ca_app_id = "ca-app-pub-3940256099942544~3347511713";
}
