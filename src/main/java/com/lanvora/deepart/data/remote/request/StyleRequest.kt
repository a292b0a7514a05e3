/*
 * Carries a style id as a one-field object nested in stylize requests.
 */
package com.lanvora.deepart.data.remote.request

data class StyleRequest(val id: String)
