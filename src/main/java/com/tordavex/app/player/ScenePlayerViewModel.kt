package com.tordavex.app.player

import java.util.UUID

private val SLOT_RE = TeachingContent.SLOT_RE
internal val LADDER = TeachingContent.LADDER

/** A v7-shaped id: the millisecond timestamp as 12 hex digits, version 7, then the tail of
 * a random UUID. */
fun uuid7like(): String {
    val t = System.currentTimeMillis()
    val r = UUID.randomUUID().toString()
    val hh = t.toString(16).padStart(12, '0')
    // The '7' takes the place of the random UUID's version digit at index 14.
    return "${hh.substring(0, 8)}-${hh.substring(8, 12)}-7${r.substring(15)}"
}
