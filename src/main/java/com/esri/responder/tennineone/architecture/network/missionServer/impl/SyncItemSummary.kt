/*
 * Formats a SyncItem as one summary line starting with something like "Chats: Success(2) • Fail(1)
 * • Total(3)". As a function object, it can be passed wherever a (SyncItem) -> CharSequence is
 * expected.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.database.entity.common.SyncItem

internal object SyncItemSummary : (SyncItem) -> CharSequence {
    override fun invoke(item: SyncItem): CharSequence {
        // This when has no else branch, so a new SyncItem subtype needs a label here before this
        // compiles.
        val typeSpecificInformation = when (item) {
            is SyncItem.ChatMessageSync -> "Chats:"
            is SyncItem.ReportSync -> "Reports:"
            is SyncItem.TaskSync -> "Tasks:"
        }

        return buildString {
            append(typeSpecificInformation)
            append(" Success(")
            append(item.syncSuccessItems)
            append(") • Fail(")
            append(item.syncFailItems)
            append(") • Total(")
            append(item.syncItemsTotal)
            append(")\"")
        }
    }
}
