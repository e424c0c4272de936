/*
 * Shows a placeholder for another screen, named by the Args.SCREEN argument. The toolbar shows
 * that screen's label. The model, built with the screen, lists actions that render turns into
 * buttons whose clicks go back as PerformAction.
 */
package com.esri.responder.tennineone.screen.placeHolder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Stands for a screen (Args.SCREEN) that has no view yet: one button per placeholder action.
 */
class PlaceholderView : MviFragment<PlaceholderModel.ViewState, PlaceholderIntent.Action>() {

    /**
     * Read from the arguments on every access; a missing or non-Screen argument falls back to
     * PLACEHOLDER.
     */
    private val screen: Screen
        get() = arguments?.getSerializable(Screen.Args.SCREEN.key) as? Screen ?: Screen.PLACEHOLDER

    override val toolbarState: NavigationHostActivity.ToolbarState
        get() = NavigationHostActivity.ToolbarState(title = screen.label, showBackButton = true)

    /**
     * The screen is passed only to the first lookup.
     */
    override fun createMviComponent(): MviComponent<PlaceholderModel.ViewState, PlaceholderIntent.Action> =
        MviComponent(
            getKoin().get(named(Screen.PLACEHOLDER.name)) { parametersOf(screen) },
            getKoin().get(named(Screen.PLACEHOLDER.name))
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.placeholder_layout, container, false)

    override fun render(viewState: PlaceholderModel.ViewState) {
        // Returns when the view is gone, since there is nowhere to add buttons.
        val list = view?.findViewById<LinearLayout>(R.id.placeholder_actions_layout) ?: return
        // Old buttons are cleared so a repeated render does not add them twice.
        list.removeAllViews()
        viewState.actionsList.forEach { action ->
            list.addView(Button(requireContext()).apply {
                text = action.title
                setOnClickListener { performAction(PlaceholderIntent.Action.PerformAction(action)) }
            })
        }
    }
}
