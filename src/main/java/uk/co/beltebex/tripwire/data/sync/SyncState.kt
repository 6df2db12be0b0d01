package uk.co.beltebex.tripwire.data.sync

/**
 * How the rule set on the node relates to the rules in the app.
 */
sealed interface SyncState {
    /** Not established yet. */
    data object Unknown : SyncState

    /** Node and app hold the same rules. */
    data object InSync : SyncState

    /** The app has [pending] changes not yet on the node. */
    data class LocalAhead(val pending: Int) : SyncState

    /**
     * The node's revision and the app's revision have diverged.
     */
    data class Conflict(val nodeRevision: Int, val localRevision: Int) : SyncState
}
