package com.tordavex.core.runtime

import kotlinx.serialization.json.JsonObject

/**
 * Das Ergebnis eines Schritts pro Turn.
 *
 * @property nodeId       Aktueller Knoten.
 * @property nodeType     Typ des Knotens.
 * @property checkpointsPassed  IDs der Checkpoints, die in diesem Schritt *bestanden* wurden.
 * @property traversed    Knoteninhalte, die in diesem Schritt durchlaufen wurden.
 */
data class StepResult(
    val nodeId: String,
    val nodeType: String,
    val checkpointsPassed: List<String>,
    val traversed: List<JsonObject> = emptyList()
) {
    /**
     * Terminal is decided by nodeType alone, through membership in TERMINAL_TYPES; nodeId plays no
     * part.
     */
    val isTerminal: Boolean get() = nodeType in TERMINAL_TYPES
}
