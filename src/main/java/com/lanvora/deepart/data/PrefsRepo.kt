/*
 * Keeps one ResultMediaData entry for each pair of media path and style, stored as a Gson JSON
 * string in the private preferences file "deep-art". Reading a missing key returns null.
 */
package com.lanvora.deepart.data

import android.content.Context
import android.content.SharedPreferences

import com.lanvora.deepart.data.model.ResultMediaData
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.domain.repo.IPrefsRepo
import com.google.gson.Gson

/**
 * A repository for application preferences
 */
class PrefsRepo(
    private val context: Context
) : IPrefsRepo {

    companion object {
        const val KEY_RESULT_MEDIA_DATA = "KEY_RESULT_MEDIA_DATA"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "deep-art",
        Context.MODE_PRIVATE
    )

    private val gson = Gson()

    private fun getEditor(): SharedPreferences.Editor {
        return prefs.edit()
    }

    /**
     * Get result data for the media source
     */
    override fun getResultMediaData(path: String, style: Style): ResultMediaData? {
        // Keys that are absent return null before Gson is called.
        return prefs.getString(getMediaKey(path, style), null)?.let {
            gson.fromJson(it, ResultMediaData::class.java)
        }
    }

    /**
     * Set result data for the media source
     */
    override fun setResultMediaData(path: String, data: ResultMediaData?, style: Style) {
        // Gson turns a null value into the text "null", which reads back as null, so passing null
        // clears the entry in effect. apply() writes asynchronously.
        getEditor()
            .putString(
                getMediaKey(path, style),
                gson.toJson(data)
            )
            .apply()
    }

    /**
     * Combine key using media path and style
     */
    private fun getMediaKey(path: String, style: Style): String {
        // For example, path "/a.jpg" with style id 3 gives the key
        // "KEY_RESULT_MEDIA_DATA/a.jpg_style-3".
        return "$KEY_RESULT_MEDIA_DATA${path}_style-${style.id}"
    }
}
