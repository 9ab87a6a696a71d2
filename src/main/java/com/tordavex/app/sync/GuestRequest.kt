/*
 * Serializable request body for guest sign-in, carrying an optional JSON device_name.
 */
package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuestRequest(
    @SerialName("device_name") val deviceName: String? = null,
)
