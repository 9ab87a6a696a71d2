package com.tordavex.app.player

/** Tokenized pattern text: static words, or a drop slot when [slotName] is set. */
data class PatternSegment(val text: String, val slotName: String? = null)
