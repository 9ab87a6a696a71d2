package com.tordavex.app.sync

/** The account session kept by [AuthStore]. */
data class StoredSession(
    val userId: String,
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
)
