/*
 * Maps the JSON data array onto the styles list through Gson's SerializedName.
 */
package com.lanvora.deepart.data.remote.response

import com.lanvora.deepart.data.model.Style
import com.google.gson.annotations.SerializedName

class StylesResponse(@SerializedName("data") val styles: List<Style>) : BaseResponse()
