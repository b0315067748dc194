// Stand-in for the Firebase Realtime Database class DatabaseError (not served here): the code and message of a cancelled read.
package com.google.firebase.database;

public class DatabaseError {
    /** The code this stand-in gives a read that failed. */
    public static final int READ_FAILED = -3;

    private final int code;
    private final String message;

    public DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(READ_FAILED, "Read failed: " + e);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
