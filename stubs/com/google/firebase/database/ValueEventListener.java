// Stand-in for the Firebase Realtime Database interface ValueEventListener (not served here): receives the snapshot of a read, or the error that cancelled it.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
