/*
 * Models the reply to an event upload: the accepted event ids, the rejected events and a new
 * checkpoint.
 */
package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncEventsResponse(
      @SerialName("accepted_event_ids") val acceptedEventIds: List<String>,
      @SerialName("rejected_events") val rejectedEvents: List<RejectedEvent>,
      @SerialName("new_checkpoint") val newCheckpoint: String,
)
