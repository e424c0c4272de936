/*
 * Passes each emission of the mission's teams to a TeamsCollector for this view.
 */
package com.esri.responder.tennineone.screen.missionMap

import kotlinx.coroutines.InternalCoroutinesApi

@OptIn(InternalCoroutinesApi::class)
suspend fun MapItemsView.observeTeams() {
    db.teamDao.getAllByMissionIdObservable(missionId)
        .collect(TeamsCollector(this))
}
