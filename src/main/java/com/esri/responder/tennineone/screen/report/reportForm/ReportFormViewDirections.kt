/*
 * Describes the navigation action from the report form to the mission map screen: the factory
 * returns a NavDirections whose action id names that route and whose arguments carry the given
 * Screen under the key "screen".
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import java.io.Serializable

class ReportFormViewDirections private constructor() {
  companion object {
    fun actionReportFormViewToMissionMapScreen(screen: Screen): NavDirections =
        ActionReportFormViewToMissionMapScreen(screen)
  }

  private data class ActionReportFormViewToMissionMapScreen(
    val screen: Screen
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_reportFormView_to_missionMapScreen

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The Screen class decides the packing: Parcelable is used first, else Serializable, which
      // every Kotlin enum is; any other type throws when the arguments are built.
      if (Parcelable::class.java.isAssignableFrom(Screen::class.java)) {
        result.putParcelable("screen", this.screen as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Screen::class.java)) {
        result.putSerializable("screen", this.screen as Serializable)
      } else {
        throw UnsupportedOperationException(Screen::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }
}
