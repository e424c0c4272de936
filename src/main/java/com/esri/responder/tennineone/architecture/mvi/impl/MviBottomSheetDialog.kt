/*
 * Bottom sheet base that passes each lifecycle step to an MviBinder. The binder is created in
 * onCreate and starts rendering from both onViewCreated and onStart. It stops rendering in
 * onDestroyView and is destroyed in onDestroy. Subclasses supply the component, render and
 * toolbarState, and actions reach the binder through performAction.
 */
package com.esri.responder.tennineone.architecture.mvi.impl

import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.ParentJob

/**
 * A bottom sheet screen, with the members and lifecycle of MviFragment. Rendering also
 * starts in onStart, for a dialog that has no view of its own.
 */
abstract class MviBottomSheetDialog<VS : MviModel.ViewState, A : MviIntent.Action> : BottomSheetDialogFragment() {

    abstract val toolbarState: NavigationHostActivity.ToolbarState?

    val parentJob: ParentJob = ParentJob()

    /**
     * The lambdas read render and toolbarState only when the binder calls them, so the subclass's
     * overrides are used rather than read during this base constructor.
     */
    private val binder = MviBinder<VS, A>(this, parentJob, { render(it) }, { toolbarState })

    abstract fun createMviComponent(): MviFragment.MviComponent<VS, A>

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

    override fun onStart() {
        super.onStart()
        // When the sheet has a view, this call comes after the one in onViewCreated, and it runs
        // again on every later start.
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
