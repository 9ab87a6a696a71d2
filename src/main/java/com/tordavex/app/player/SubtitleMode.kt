/*
 * Lists the three modes that SceneUiState.subtitleMode can hold; it defaults to AUTO.
 */
package com.tordavex.app.player

enum class SubtitleMode { AUTO, ON, OFF }
