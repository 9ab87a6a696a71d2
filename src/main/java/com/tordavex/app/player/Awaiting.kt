/*
 * Wait state of scene playback: NPC lines, one learner input kind, or finished.
 */
package com.tordavex.app.player

enum class Awaiting { NPC, SPEECH, CHOICE, ACTION, DONE }
