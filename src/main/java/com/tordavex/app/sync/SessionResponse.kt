package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's reply to a guest sign-up or a token refresh. */
@Serializable
data class SessionResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
)
