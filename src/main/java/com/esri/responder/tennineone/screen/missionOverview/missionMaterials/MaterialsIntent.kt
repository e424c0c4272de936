/*
 * Actions the materials screen sends to its model: download one material or every available one,
 * cancel a download, open or delete a downloaded file.
 */
package com.esri.responder.tennineone.screen.missionOverview.missionMaterials

import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MaterialsIntent : MviIntent<MaterialsIntent.Action> {
    /**
     * No replay or buffer, so an action emitted while nothing collects is dropped.
     */
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        object DownloadAll : Action()
        class Download(val material: Material) : Action()
        class CancelDownload(val material: Material) : Action()
        class ViewFile(val material: Material) : Action()
        class DeleteFile(val material: Material) : Action()
    }
}
