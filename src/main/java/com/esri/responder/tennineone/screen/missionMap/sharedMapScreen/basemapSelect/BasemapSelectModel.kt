/*
 * Offers every BasemapType value as a choice. A SelectBasemap action becomes a single-retrieval
 * selectedBasemap in the state, for the view to read once.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect

import com.esri.responder.tennineone.architecture.database.entity.common.BasemapType
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The basemaps to choose from; a choice is handed back once, for the view to apply to the map.
 */
class BasemapSelectModel : MviModel<BasemapSelectModel.ViewState, BasemapSelectIntent.Action> {

    override var parentJob = ParentJob()

    /**
     * The choice list is fixed at construction in the enum's declared order and is not changed
     * afterwards.
     */
    override val viewStateStream = MutableStateFlow(ViewState(BasemapType.values().toList()))

    override fun observeActions(flow: Flow<BasemapSelectIntent.Action>) {
        // Actions are collected on the UI dispatcher in a scope made from a child of parentJob.
        // Each selection replaces any pending one.
        flow.onEach { action ->
            when (action) {
                is BasemapSelectIntent.Action.SelectBasemap -> viewStateStream.value = viewStateStream.value.copy(
                    selectedBasemap = TransientValue(TransientValue.Type.SingleRetrieval, action.basemapType)
                )
            }
        }.launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))
    }

    data class ViewState(
        val basemapTypes: List<BasemapType>,
        val selectedBasemap: TransientValue<BasemapType> = TransientValue()
    ) : MviModel.ViewState
}
