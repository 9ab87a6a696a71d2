/*
 * Serializable request body sending a refresh token as JSON refresh_token.
 */
package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(@SerialName("refresh_token") val refreshToken: String)
