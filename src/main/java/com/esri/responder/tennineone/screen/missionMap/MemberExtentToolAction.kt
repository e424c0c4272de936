/*
 * No-argument callback that dismisses its bottom-sheet dialog, then forwards the member extent
 * tool type to the container view's tool selection handler.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.responder.tennineone.architecture.database.entity.common.enums.MapToolType
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class MemberExtentToolAction(
    private val view: MissionMapContainerView,
    private val dialog: BottomSheetDialog
) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
        view.onMapToolSelected(MapToolType.MEMBER_EXTENT)
    }
}
