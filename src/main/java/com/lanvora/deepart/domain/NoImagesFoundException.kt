/*
 * Gives the no-images case its own IllegalStateException subtype, without message.
 */
package com.lanvora.deepart.domain

class NoImagesFoundException : IllegalStateException()
