// Stand-in for Firebase's DatabaseReference: a path in FirebaseDatabase's in-memory values.
package com.google.firebase.database

class DatabaseReference(private val database: FirebaseDatabase, private val path: String) {
    /**
     * The real child throws on keys with '.', '#', '$', '[' or ']'; this stub takes any key.
     */
    fun child(pathString: String) = DatabaseReference(database, "$path/$pathString")

    fun setValue(value: Any) {
        database.values[path] = value
    }
}
