/*
 * Preference-screen base whose binder follows onCreate, onViewCreated, onDestroyView and
 * onDestroy. Unlike the dialog bases it has no onStart hook, so rendering starts only once the
 * preference list's view is created.
 */
package com.esri.responder.tennineone.architecture.mvi.impl

import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.ParentJob

/**
 * A preference screen, with the members and lifecycle of MviFragment.
 */
abstract class MviPreferenceFragmentCompat<VS : MviModel.ViewState, A : MviIntent.Action> : PreferenceFragmentCompat() {

    abstract val toolbarState: NavigationHostActivity.ToolbarState?

    val parentJob: ParentJob = ParentJob()

    private val binder = MviBinder<VS, A>(this, parentJob, { render(it) }, { toolbarState })

    abstract fun createMviComponent(): MviFragment.MviComponent<VS, A>

    abstract fun render(viewState: VS)

    fun performAction(action: A) = binder.performAction(action)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // createMviComponent runs once per instance, after super.onCreate. For
        // PreferenceFragmentCompat that super call also runs onCreatePreferences, so preferences
        // exist before the component is built.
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
        // destroy runs before super.onDestroy, after stopRendering has already run in
        // onDestroyView.
        binder.destroy()
        super.onDestroy()
    }
}
