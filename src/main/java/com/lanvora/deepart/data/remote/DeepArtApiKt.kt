@file:JvmName("DeepArtApiKt")

package com.lanvora.deepart.data.remote

/**
 * The leading slash makes every endpoint resolve from the host root, ignoring any path in the base
 * URL.
 */
const val PREFIX = "/api"

/**
 * The style server's address: the system property deepart.server.url where it is set (a run on
 * this machine points it at the server there), else the server's own address.
 */
val BASE_URL: String
    get() = System.getProperty("deepart.server.url") ?: "https://api.example/"
