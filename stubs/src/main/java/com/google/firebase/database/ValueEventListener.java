// Stand-in for Firebase Realtime Database: listens to the value of a node of the FirebaseDatabase
// stand-in; onDataChange runs on the main thread once when added and again after each change.
package com.google.firebase.database;

public interface ValueEventListener {

	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
