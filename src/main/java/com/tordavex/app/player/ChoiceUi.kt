package com.tordavex.app.player

/** One option of the current choice as presented. */
data class ChoiceUi(val choiceId: String, val label: String)
