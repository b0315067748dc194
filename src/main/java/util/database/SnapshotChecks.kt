package util.database

import com.google.firebase.database.DataSnapshot

object SnapshotChecks {
    /**
     * The rule of every setting read from the database: a key, and a value that is not empty
     * after trimming characters at or below space and is not the text "null" in any case.
     */
    fun isValid(snapshot: DataSnapshot): Boolean {
        val value = snapshot.value ?: return false
        return snapshot.key != null && value.toString().trim { it <= ' ' }.isNotEmpty() &&
            !value.toString().equals("null", ignoreCase = true)
    }
}
