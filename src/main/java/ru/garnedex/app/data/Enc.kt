/*
 * URL-encodes strings as UTF-8 through one internal helper.
 */
package ru.garnedex.app.data

import java.net.URLEncoder

/**
 * Uses form encoding, so a space becomes "+" rather than "%20".
 */
internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
