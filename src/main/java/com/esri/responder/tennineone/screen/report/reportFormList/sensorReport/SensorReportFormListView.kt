/*
 * Shows the sensor report forms of one mission as a divided list, with an empty-state text when
 * there are none, and opens an info dialog from the header. The model and intent come from Koin
 * under the SENSOR_REPORT_FORM_LIST qualifier, and the model is built with the mission ID from the
 * fragment arguments. A header tap is sent as ShowInfo through performAction, and the dialog opens
 * only when a rendered state carries that action back, so the dialog follows the state stream
 * rather than the click. Each render switches between the empty text and the list and hands the
 * forms to the adapter.
 */
package com.esri.responder.tennineone.screen.report.reportFormList.sensorReport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Lists the active sensor report forms of one mission, the reports a paired sensor button sends.
 * The header opens a short explanation.
 */
class SensorReportFormListView : MviFragment<SensorReportFormListModel.ViewState, SensorReportFormListIntent.Action>(), SharedMapViewsCoordinator.SharedMapScreen {

    /**
     * Created on first use in onViewCreated; that same adapter instance is then fed by every
     * render.
     */
    private val recyclerViewAdapter by lazy { SensorReportFormListAdapter() }

    private var sharedMapViews: SharedMapViews? = null

    /**
     * Null: this screen sets no toolbar state of its own.
     */
    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    override fun createMviComponent(): MviFragment.MviComponent<SensorReportFormListModel.ViewState, SensorReportFormListIntent.Action> {
        // The qualifier picks this screen's binding, and the mission ID argument is the parameter
        // the binding is resolved with; it is null when the fragment has no arguments.
        val model = getKoin().get<MviModel<SensorReportFormListModel.ViewState, SensorReportFormListIntent.Action>>(named(Screen.SENSOR_REPORT_FORM_LIST.name)) {
            parametersOf(arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID))
        }
        // Resolved with the same qualifier but without parameters.
        val intent = getKoin().get<MviIntent<SensorReportFormListIntent.Action>>(named(Screen.SENSOR_REPORT_FORM_LIST.name))
        return MviFragment.MviComponent(model, intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.report_form_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.report_form_list_recyclerView).apply {
            adapter = recyclerViewAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        requireView().findViewById<LinearLayout>(R.id.report_form_list_header_layout).setOnClickListener {
            performAction(SensorReportFormListIntent.Action.ShowInfo)
        }
    }

    override fun render(viewState: SensorReportFormListModel.ViewState) {
        val isEmpty = viewState.reportForms.isEmpty()
        // The empty text and the list are switched together, so exactly one of them is visible.
        requireView().findViewById<TextView>(R.id.report_form_list_empty_textView).visibility =
            if (isEmpty) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.report_form_list_recyclerView).visibility =
            if (isEmpty) View.GONE else View.VISIBLE
        // Called on empty lists as well, so the adapter gets the forms of every state.
        recyclerViewAdapter.updateReportFormList(viewState.reportForms)

        viewState.action.getValue {
            when (it) {
                is SensorReportFormListIntent.Action.ShowInfo -> showInfo()
            }
        }
    }

    /**
     * A plain dialog built from two string resources, whose OK button only dismisses it.
     */
    private fun showInfo() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.sensor_report_forms_info)
            .setMessage(R.string.sensor_report_forms_info_message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
