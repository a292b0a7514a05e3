/*
 * Holds the id returned for uploaded media.
 */
package com.lanvora.deepart.data.remote.response

class UploadMediaResponse(val id: String) : BaseResponse()
