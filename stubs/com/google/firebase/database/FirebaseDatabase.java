// Stand-in for the Firebase Realtime Database class FirebaseDatabase (not served here): gives references into the local JSON document named by the system property firebase.database.file.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The root of the document. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }
}
