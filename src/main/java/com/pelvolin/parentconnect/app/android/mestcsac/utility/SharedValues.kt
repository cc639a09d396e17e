/*
 * Reads and writes string values in one private SharedPreferences file, "PRIF", shared by keys
 * such as badge count, token and school code.
 */
package com.pelvolin.parentconnect.app.android.mestcsac.utility

import android.content.Context

class SharedValues {
    companion object {

        const val SHARED_PRIF_NAME = "PRIF"

        fun get(context: Context?, key: String, defaultValue: String?): String? {
            // A null context returns the default instead of failing.
            return if (context == null) {
                defaultValue
            } else {
                val sharedPreferences = context.getSharedPreferences(SHARED_PRIF_NAME, Context.MODE_PRIVATE)
                sharedPreferences.getString(key, defaultValue)
            }
        }

        fun add(context: Context, key: String, value: String?) {
            val sharedPreferences = context.getSharedPreferences(SHARED_PRIF_NAME, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(key, value)
            // apply updates memory at once and writes to disk in the background, so a get made
            // right after sees the new value.
            editor.apply()
        }

    }


}
