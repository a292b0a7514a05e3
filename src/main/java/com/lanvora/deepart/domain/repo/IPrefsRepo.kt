/*
 * Reads and writes result data stored for one media id and style pair.
 */
package com.lanvora.deepart.domain.repo

import com.lanvora.deepart.data.model.ResultMediaData
import com.lanvora.deepart.domain.model.Style

interface IPrefsRepo {
    fun getResultMediaData(mediaId: String, style: Style): ResultMediaData?
    fun setResultMediaData(mediaId: String, data: ResultMediaData?, style: Style)
}
