/*
 * Carries a media id as a one-field object nested in request bodies.
 */
package com.lanvora.deepart.data.remote.request

data class MediaRequest(val id: String)
