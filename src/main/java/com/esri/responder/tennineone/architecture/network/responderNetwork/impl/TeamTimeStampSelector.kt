package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Example: a thumbnail cached at 09:00 yields 09:00 the next day. With nothing cached, it yields
 * now minus 30 seconds.
 */
internal class TeamTimeStampSelector(private val outer : TeamThumbnailDownloaderFactory) : (Team) -> Instant {
    // One day after the cached thumbnail's timestamp, or slightly in the past when nothing is cached
    override fun invoke(team: Team): Instant = outer.impl.fileRepo.getFileInfo(
        team.id, outer.impl.teamType, listOf(outer.impl.thumbnailSubType))?.
        timeStamp?.plus(1, ChronoUnit.DAYS)
        ?: Instant.now().minus(30, ChronoUnit.SECONDS)
}
