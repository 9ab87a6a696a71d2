/*
 * Serializable record of a rejected event: optional event_id plus error messages.
 */
package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RejectedEvent(@SerialName("event_id") val eventId: String? = null, val errors: List<String>)
