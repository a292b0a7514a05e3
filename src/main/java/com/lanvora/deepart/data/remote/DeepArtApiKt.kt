@file:JvmName("DeepArtApiKt")

package com.lanvora.deepart.data.remote

/**
 * The leading slash makes every endpoint resolve from the host root, ignoring any path in the base
 * URL.
 */
const val PREFIX = "/api"
