// Stand-in for Firebase's Realtime Database: keeps each value in memory under its path, where a
// run reads it back from values.
package com.google.firebase.database

import java.util.concurrent.ConcurrentHashMap

class FirebaseDatabase private constructor() {
    val values = ConcurrentHashMap<String, Any>()

    fun getReference(path: String) = DatabaseReference(this, path)

    companion object {
        private val instance = FirebaseDatabase()

        // No FirebaseApp setup is needed here; values stay in memory only.
        fun getInstance() = instance
    }
}
