/*
 * Shows the basemap choices as rows of text in a bottom sheet and sends a tap to the model as a
 * SelectBasemap action. When the state comes back carrying the selection, render applies it to the
 * shared map given through setSharedMapViews and closes the sheet. The model and the intent are
 * both resolved from Koin under the BASEMAP_SELECT screen name.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.basemapSelect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.common.BasemapType
import com.esri.responder.tennineone.architecture.mvi.impl.MviBottomSheetDialog
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * A bottom sheet listing the basemaps; a tap puts the chosen basemap on the shared map.
 */
class BasemapSelectView : MviBottomSheetDialog<BasemapSelectModel.ViewState, BasemapSelectIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    /**
     * Stays null until the coordinator calls setSharedMapViews. A selection made before then only
     * closes the sheet.
     */
    private var sharedMapViews: SharedMapViews? = null

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    /**
     * Both components are resolved by their own types under the same screen qualifier.
     */
    override fun createMviComponent(): MviFragment.MviComponent<BasemapSelectModel.ViewState, BasemapSelectIntent.Action> =
        MviFragment.MviComponent(
            getKoin().get(named(Screen.BASEMAP_SELECT.name)),
            getKoin().get(named(Screen.BASEMAP_SELECT.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.basemap_select_layout, container, false)

    override fun render(viewState: BasemapSelectModel.ViewState) {
        // Before the view exists there is nothing to draw into, so the state is skipped.
        val list = view?.findViewById<LinearLayout>(R.id.basemap_select_list_layout) ?: return
        // Rows are rebuilt only when their count differs from the number of types. Because the
        // model's list does not change, this happens on the first render, and later states such as
        // a selection leave the rows untouched.
        if (list.childCount != viewState.basemapTypes.size) {
            list.removeAllViews()
            viewState.basemapTypes.forEach { basemapType ->
                val item = layoutInflater.inflate(R.layout.basemap_select_item_layout, list, false) as TextView
                item.text = basemapType.label()
                item.setOnClickListener { performAction(BasemapSelectIntent.Action.SelectBasemap(basemapType)) }
                list.addView(item)
            }
        }
        // The selected basemap is set on the shared map first, and then the sheet is dismissed.
        viewState.selectedBasemap.getValue({ basemapType ->
            sharedMapViews?.sharedMap?.setBaseMapType(basemapType)
            dismiss()
        })
    }

    /**
     * DEFAULT uses its string resource. Other names are lower-cased, underscores become spaces and
     * the first letter is capitalised, so an entry named STREETS_VECTOR would read "Streets
     * vector".
     */
    private fun BasemapType.label(): String =
        if (this == BasemapType.DEFAULT) getString(R.string.basemap_default)
        else name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}
