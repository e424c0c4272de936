/*
 * The actions the map areas screen sends to its model. The object actions concern the mission's
 * online map, all areas, or a new fetch. The class actions carry the one offline map area they act
 * on: view it, make it current, download it, delete its file, or cancel its download.
 */
package com.esri.responder.tennineone.screen.missionOverview.mapAreas

import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MapAreasIntent : MviIntent<MapAreasIntent.Action> {
    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        object ViewOnlineMap : Action()
        object MakeOnlineMapCurrent : Action()
        object DownloadAll : Action()
        object Refresh : Action()
        class ViewMapArea(val offlineMapArea: OfflineMapArea) : Action()
        class MakeMapAreaCurrent(val offlineMapArea: OfflineMapArea) : Action()
        class Download(val offlineMapArea: OfflineMapArea) : Action()
        class RemoveDownloadedFile(val offlineMapArea: OfflineMapArea) : Action()
        class CancelDownload(val offlineMapArea: OfflineMapArea) : Action()
    }
}
