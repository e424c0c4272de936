/*
 * Opens a colour picker when a view is clicked and forwards the chosen colour to the
 * create-geomessage screen as a SetColor action.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import android.view.View
import androidx.core.content.ContextCompat
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.common.util.showColorPicker

internal class ColorPickerClickListener(private val fragment: CreateGeomessageView) : View.OnClickListener {

    override fun onClick(view: View) {
        val context = fragment.requireActivity()
        // The six colours are resolved from the activity's resources on every click and are passed
        // to the picker in this order.
        val colorPickerOptions = listOf(
            ContextCompat.getColor(context, R.color.markup_red_outline),
            ContextCompat.getColor(context, R.color.markup_yellow_outline),
            ContextCompat.getColor(context, R.color.markup_green_outline),
            ContextCompat.getColor(context, R.color.markup_cyan_outline),
            ContextCompat.getColor(context, R.color.markup_purple_outline),
            ContextCompat.getColor(context, R.color.markup_magenta_outline)
        )
        // The chosen colour goes back through performAction, so this listener never changes the
        // screen's state directly.
        showColorPicker(context, colorPickerOptions) { newColor ->
            fragment.performAction(CreateGeomessageIntent.Action.SetColor(newColor))
        }
    }

}
