/*
 * Captures a Context for the SDK when Android creates this provider, and keeps it in a companion
 * field that other code reads through getAppContext. Until onCreate has run, or after
 * setAppContext(null), callers get null and skip their work.
 */
package com.sydenor.attribution.attributionsdk.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Grabs the app context as soon
 * as the SDK is added
 */
class AttributionContentProvider : ContentProvider() {
    /**
     * Returning true tells Android the provider loaded.
     */
    override fun onCreate(): Boolean {
        setAppContext(context)
        return true
    }

    /**
     * The data operations return null or 0, so the provider serves no content.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    companion object {
        private var context: Context? = null

        fun getAppContext(): Context? {
            return context
        }

        fun setAppContext(ctx: Context?) {
            context = ctx
        }
    }
}
