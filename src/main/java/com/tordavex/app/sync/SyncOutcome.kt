/*
 * Result of a sync run: either disabled, or done with synced and rejected counts.
 */
package com.tordavex.app.sync

sealed class SyncOutcome {
    data object Disabled : SyncOutcome()

    data class Done(val synced: Int, val rejected: Int) : SyncOutcome()
}
