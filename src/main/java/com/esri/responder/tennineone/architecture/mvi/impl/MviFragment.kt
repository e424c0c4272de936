package com.esri.responder.tennineone.architecture.mvi.impl

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.ParentJob

/**
 * A screen: its model and intent come from createMviComponent() when the fragment is created,
 * render() gets every view state while the view exists, and a non-null toolbarState is shown in
 * the activity after each render. Coroutines started on parentJob end with the view.
 */
abstract class MviFragment<VS : MviModel.ViewState, A : MviIntent.Action> : Fragment() {

    class MviComponent<VS : MviModel.ViewState, A : MviIntent.Action>(
        val model: MviModel<VS, A>,
        val intent: MviIntent<A>
    )

    abstract val toolbarState: NavigationHostActivity.ToolbarState?

    val parentJob: ParentJob = ParentJob()

    private val binder = MviBinder<VS, A>(this, parentJob, { render(it) }, { toolbarState })

    abstract fun createMviComponent(): MviComponent<VS, A>

    abstract fun render(viewState: VS)

    fun performAction(action: A) = binder.performAction(action)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binder.create(createMviComponent())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binder.startRendering()
    }

    override fun onDestroyView() {
        binder.stopRendering()
        super.onDestroyView()
    }

    override fun onDestroy() {
        binder.destroy()
        super.onDestroy()
    }
}
