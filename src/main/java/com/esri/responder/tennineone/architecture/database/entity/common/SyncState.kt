/*
 * Models sync progress as idle, synchronizing, or complete with the SyncItem results for each
 * category.
 */
package com.esri.responder.tennineone.architecture.database.entity.common

sealed class SyncState {
    object Idle : SyncState()

    object Synchronizing : SyncState()

    class SyncComplete(
        val syncedItems: List<SyncItem>
    ) : SyncState()
}
