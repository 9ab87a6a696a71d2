/*
 * Describes the JSON body for uploading sync events, with each event kept as an untyped JSON
 * object.
 */
package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SyncEventsRequest(
      @SerialName("device_id") val deviceId: String,
      val checkpoint: String? = null,
      val events: List<JsonObject>,
  )
