/*
 * Remote stylization: upload a media file, check by id whether uploaded media is ready, fetch the
 * available styles, and stream stylization output strings for a media id and style.
 */
package com.lanvora.deepart.domain.repo

import com.lanvora.deepart.data.remote.response.CheckMediaResponse
import com.lanvora.deepart.data.remote.response.UploadMediaResponse
import com.lanvora.deepart.domain.model.MediaType
import com.lanvora.deepart.domain.model.Style
import io.reactivex.Observable
import io.reactivex.Single

interface IStylizeRepo {
    fun uploadMedia(filePath: String, mediaType: MediaType): Single<UploadMediaResponse>
    fun checkMediaReady(id: String): Single<CheckMediaResponse>
    fun getStyles(): Single<List<Style>>
    fun stylizeMedia(mediaId: String, style: Style): Observable<String>
}
