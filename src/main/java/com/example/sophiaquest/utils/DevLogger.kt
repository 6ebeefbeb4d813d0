package com.example.sophiaquest.utils

import android.content.Context
import android.util.Log

/**
 * A small logger for failures that are caught and skipped, such as a phrase refused by
 * TtsSanitizer.
 */
object DevLogger {
    /**
     * Writes a warning to Logcat, with t's stack trace when one is given.
     */
    fun log(context: Context, tag: String, message: String, t: Throwable?) {
        Log.w(tag, message, t)
    }
}
