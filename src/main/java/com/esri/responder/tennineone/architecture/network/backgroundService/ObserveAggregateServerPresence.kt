/*
 * Keeps the service's notification in step with the user's own presence and avatar. It combines
 * the aggregate server's `presenceState` with the download state of `selfUser`'s thumbnail, so
 * nothing is shown until both flows have emitted at least once. After that, each new value from
 * either flow rebuilds the whole notification. Each rebuild turns the connection type and member
 * state into a status string, loads the thumbnail from disk when a file exists, and passes the
 * text, `mission.title` and an avatar bitmap to `updateNotificationText`. The call suspends while
 * the combined flow is collected.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import android.graphics.drawable.Drawable

import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.view.imageView.AvatarView

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

internal suspend fun ResponderService.observeAggregateServerPresence(selfUser: Member, mission: Mission) {
    // The file-transfer mediator is fetched from Koin on each call to this function. A thumbnail
    // is only read from disk in the DOWNLOADED and UPDATE_AVAILABLE states.
    // `Drawable.createFromPath` yields null when the file cannot be decoded, so the avatar is then
    // drawn without a picture.
    KoinInjector.koin().get<ResponderFileTransferMediator>().memberThumbnailDownloader.let { memberThumbnailDownloader ->
        aggregateServer.presenceState.combine(
            memberThumbnailDownloader.downloadState(selfUser)
        ) { presence, state -> presence to state }.collect { (presence, state) ->
            val selfUserThumbnail = when (state) {
                    is DownloadState.DOWNLOAD_AVAILABLE -> null
                    is DownloadState.DOWNLOADING -> null
                    is DownloadState.DOWNLOADED -> Drawable.createFromPath(state.filePath)
                    is DownloadState.UPDATE_AVAILABLE -> Drawable.createFromPath(state.filePath)
                }

            // The text comes from two levels of choice, connection type and then member state. For
            // example, SERVER with AWAY gives `connection_state_connected_away`, while P2P with
            // AVAILABLE gives `connection_state_peer_to_peer_available`. A NONE value at either
            // level falls back to `R.string.unknown`.
            updateNotificationText(
                when (presence.memberConnectionType) {
                    MemberPresence.MemberConnectionType.SERVER -> {
                        when (presence.memberState) {
                            MemberPresence.MemberState.AWAY -> getString(R.string.connection_state_connected_away)
                            MemberPresence.MemberState.AVAILABLE -> getString(R.string.connection_state_connected_available)
                            MemberPresence.MemberState.NONE -> getString(R.string.unknown)
                        }
                    }
                    MemberPresence.MemberConnectionType.P2P -> {
                        when (presence.memberState) {
                            MemberPresence.MemberState.AWAY -> getString(R.string.connection_state_peer_to_peer_away)
                            MemberPresence.MemberState.AVAILABLE -> getString(R.string.connection_state_peer_to_peer_available)
                            MemberPresence.MemberState.NONE -> getString(R.string.unknown)
                        }
                    }
                    // For DISCONNECTED the member state is ignored.
                    MemberPresence.MemberConnectionType.DISCONNECTED -> getString(R.string.connection_state_disconnected)
                    MemberPresence.MemberConnectionType.NONE -> getString(R.string.unknown)
                },
                mission.title,
                AvatarView.getAvatarBitmap(this, selfUser, presence, selfUserThumbnail, true)
            )
        }
    }
}
