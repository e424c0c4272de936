package com.esri.responder.tennineone.architecture.mvi.impl

import androidx.fragment.app.Fragment
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * What the MVI fragments share: the model observes the intent's actions from the fragment's
 * creation to its destruction; the view renders each state from when its view exists until it is
 * destroyed, and then shows the fragment's toolbar state in the activity.
 */
internal class MviBinder<VS : MviModel.ViewState, A : MviIntent.Action>(
    private val fragment: Fragment,
    private val parentJob: ParentJob,
    private val render: (VS) -> Unit,
    private val toolbarState: () -> NavigationHostActivity.ToolbarState?
) {
    private lateinit var component: MviFragment.MviComponent<VS, A>
    private var renderJob: Job? = null

    fun create(component: MviFragment.MviComponent<VS, A>) {
        this.component = component
        component.model.observeActions(component.intent.intentActionStream)
    }

    fun startRendering() {
        if (renderJob?.isActive == true) return
        renderJob = parentJob.scope(CoroutineDispatchers.UI).launch {
            component.model.viewStateStream.collect { viewState ->
                render(viewState)
                // A screen may set its (lateinit) toolbar state later than its first render.
                val state = try {
                    toolbarState()
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                state?.let { (fragment.activity as? NavigationHostActivity)?.updateToolbar(it) }
            }
        }
    }

    fun stopRendering() {
        parentJob.cancel()
    }

    /**
     * The intent's stream keeps no buffer: the action waits until the model listens to it.
     */
    fun performAction(action: A) {
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            val stream = component.intent.intentActionStream
            stream.subscriptionCount.first { it > 0 }
            stream.emit(action)
        }
    }

    fun destroy() {
        component.model.parentJob.cancel()
    }
}
