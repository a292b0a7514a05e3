/*
 * Holds a media check result; both fields are nullable and may be absent.
 */
package com.lanvora.deepart.data.remote.response

data class CheckMediaResponse(val finished: Boolean?, val location: String?) : BaseResponse()
