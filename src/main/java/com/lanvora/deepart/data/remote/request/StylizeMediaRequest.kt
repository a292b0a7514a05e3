/*
 * Nests the media and effect pair under one data field; the secondary constructor builds that
 * wrapper.
 */
package com.lanvora.deepart.data.remote.request

data class StylizeMediaRequest(val data : StylizeRequestData) {
    constructor(media: MediaRequest, effect: StyleRequest) : this(StylizeRequestData(media, effect))
}
