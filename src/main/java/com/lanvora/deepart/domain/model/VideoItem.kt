package com.lanvora.deepart.domain.model

/**@param duration in milliseconds*/
class VideoItem(val duration: Long) : MediaItem()
