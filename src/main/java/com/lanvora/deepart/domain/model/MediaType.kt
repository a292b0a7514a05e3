package com.lanvora.deepart.domain.model

/**
 * value is the server's name for the type, compared ignoring case with a style's mediaType.
 */
enum class MediaType(val value: String) {
    IMAGE("image"),
    VIDEO("video")
}
