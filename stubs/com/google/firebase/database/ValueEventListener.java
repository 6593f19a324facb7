/* Stand-in for the Firebase Realtime Database client (not served): the listener of a path's value. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
