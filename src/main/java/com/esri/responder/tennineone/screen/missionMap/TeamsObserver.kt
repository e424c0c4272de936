package com.esri.responder.tennineone.screen.missionMap

/**
 * Suspends for as long as the team flow emits; each list goes to TeamsCollector.
 */
suspend fun MapItemsView.observeTeams() {
    db.teamDao.getAllByMissionIdObservable(missionId)
        .collect(TeamsCollector(this))
}
