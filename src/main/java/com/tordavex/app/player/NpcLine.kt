package com.tordavex.app.player

/** One NPC line as spoken; [lineId] is the authored line id. */
data class NpcLine(val speaker: String, val lineId: String, val text: String)
