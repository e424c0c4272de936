/*
 * Maps a database Material to its title, as a label function for joining or displaying materials.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.database.entity.mission.Material

private object ProcessMissionEventMaterialTitle : (Material) -> CharSequence {
    override fun invoke(it: Material): CharSequence {
        return it.title
    }
}
