/* Stand-in for the Firebase Realtime Database client (not served): a path in the in-memory database. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * setValue writes at once and returns a finished task, unlike Firebase, whose task waits for the
 * server; push keys have 12 characters, not Firebase's 20.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public DatabaseReference child(String pathString) {
        String[] more = FirebaseDatabase.segments(pathString);
        String[] joined = new String[path.length + more.length];
        System.arraycopy(path, 0, joined, 0, path.length);
        System.arraycopy(more, 0, joined, path.length, more.length);
        return new DatabaseReference(database, joined);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }
}
