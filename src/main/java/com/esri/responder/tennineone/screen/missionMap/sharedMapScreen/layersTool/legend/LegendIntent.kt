/*
 * Declares the legend screen's single action, which carries the map whose layers' legends get
 * loaded, and the shared flow that actions are sent on.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.legend

import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class LegendIntent : MviIntent<LegendIntent.Action> {
    sealed class Action : MviIntent.Action {
        /** Reads the legends of the layers of the map shown. */
        class LoadLegend(val arcGISMap: ArcGISMap) : Action()
    }

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
