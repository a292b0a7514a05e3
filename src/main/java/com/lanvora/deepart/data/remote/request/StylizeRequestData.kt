/*
 * Pairs the media to stylize with the style applied as its effect.
 */
package com.lanvora.deepart.data.remote.request

data class StylizeRequestData(val media: MediaRequest,
                              val effect: StyleRequest)
