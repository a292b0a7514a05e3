/*
 * Gives the no-videos case its own IllegalStateException subtype, without message.
 */
package com.lanvora.deepart.domain

class NoVideosFoundException : IllegalStateException()
