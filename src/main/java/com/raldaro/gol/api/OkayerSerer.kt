/*
 * Reads the offer link from a string resource and records in private preferences that the offer
 * server was opened; `SteinStartActivity` and `StartTest` both depend on these.
 */
package com.raldaro.gol.api

import android.content.Context
import com.raldaro.gol.R

/**
 * The offer link, set as the string `link`; an empty setting gives null.
 */
fun getLink(context: Context): String? = context.getString(R.string.link).ifEmpty { null }

/**
 * Records in the app's preferences that this install has opened the offer server.
 */
fun saveOkayerSerer(context: Context) {
    // The preferences file is named after the package, and `StartTest` reads the same file and key
    // back.
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
        .putBoolean("okayerSerer", true).apply()
}
