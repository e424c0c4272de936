/*
 * Fragment where the user picks a portal URL by typing it, tapping a recent entry or scanning a QR
 * code, and submits it as a ContinueUrl action to an MVI component whose model and intent come
 * from Koin. Each ViewState passed to render() drives the recent-portal list, the progress bar,
 * the error text, and navigation to the mission list once logged in. A swiped recent URL leaves
 * the adapter at once, but RemoveUrl is sent only when its snackbar is dismissed without undo, or
 * in onPause while a removal is still pending. removedItem is the state shared by the swipe,
 * snackbar and onPause paths.
 */
package com.esri.responder.tennineone.screen.portalLogin

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.setDebounceListener
import com.esri.responder.tennineone.common.view.recyclerView.ItemSwipeCallback
import com.esri.responder.tennineone.feature.qrCode.QrCodeScannerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.screen.portalLogin.PortalLoginIntent.Action
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class PortalLoginView: MviFragment<PortalLoginModel.ViewState, PortalLoginIntent.Action>() {

    /**
     * URL taken out of the list by the latest swipe, kept until RemoveUrl is sent for it or the
     * removal is undone; null means no removal is pending.
     */
    var removedItem: String? = null

    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * Tapping a recent row only copies its URL into the edit text; the user still has to press
     * Continue.
     */
    internal val portalUrlAdapter by lazy {
        PortalLoginAdapter {
            chooseFromRecent(it)
        }
    }

    private var snackbar: Snackbar? = null

    /**
     * Lazy because requireContext() throws before the fragment is attached; the first use is in
     * onCreateView, after attachment.
     */
    private val swipeCallback by lazy {
        ItemTouchHelper(ItemSwipeCallback(requireContext(), {
            onSwipePortalUrl(it)
        }))
    }

    override fun createMviComponent(): MviComponent<PortalLoginModel.ViewState, PortalLoginIntent.Action> {

        // The model and the intent are looked up under the same qualifier, the PORTAL_LOGIN screen
        // name.
        return MviComponent(
                model = getKoin().get(named(Screen.PORTAL_LOGIN.name)),
                intent = getKoin().get(named(Screen.PORTAL_LOGIN.name))
        )
    }
    @SuppressLint("WrongConstant")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.portal_login_layout, container, false)
    //Text change listener on portal url editText
        view.findViewById<TextInputEditText>(R.id.portal_url_editText)
                .addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                        // Continue is enabled only while the field holds at least one character;
                        // null text counts as empty.
                        view.findViewById<Button>(R.id.portal_url_continue_button).isEnabled = text?.isNotEmpty() ?: false
                    }

                })
    //continue button onClickListener
        view.findViewById<Button>(R.id.portal_url_continue_button).setOnClickListener {
            // The field text is sent as it stands, with no check here; problems with the URL come
            // back through viewState.isError.
            performAction(Action.ContinueUrl(view.findViewById<TextInputEditText>(R.id.portal_url_editText).text.toString()))
        }
    //recentPortalUrl recyclerView dividerItemDecoration
        view.findViewById<RecyclerView>(R.id.portal_url_recent_recyclerView).addItemDecoration(
                DividerItemDecoration(
                        view.context,
                        DividerItemDecoration.VERTICAL
                )
        )
    //set recentPortalUrl recyclerView adapter
        view.findViewById<RecyclerView>(R.id.portal_url_recent_recyclerView).adapter = portalUrlAdapter
    //attach swipeToDelete callback
        swipeCallback.attachToRecyclerView(view.findViewById(R.id.portal_url_recent_recyclerView))
    //scan qr code button onClickListener
        view.findViewById<Button>(R.id.portal_url_scan_qr_imageButton).setDebounceListener {
            // A scanned code fills the field and is submitted at once, without pressing Continue.
            val qrCodeScannerView = QrCodeScannerView {  qrCodeString ->
                view.findViewById<TextInputEditText>(R.id.portal_url_editText)
                        .setText(qrCodeString)
                performAction(Action.ContinueUrl(qrCodeString))
            }
            qrCodeScannerView.show(childFragmentManager, null)
        }
        return view
    }

    override fun render(viewState: PortalLoginModel.ViewState) {
        toolbarState = NavigationHostActivity.ToolbarState(
                title = getString(R.string.login),
                showBackButton = true,
                showSettingsButton = false
        )
        // An empty list only hides the section and leaves the adapter's old rows in place; a
        // non-empty list shows the section and replaces the adapter's data.
        when {
            viewState.recentPortals.isEmpty() ->
                requireView().findViewById<LinearLayout>(R.id.portal_url_recent_layout).visibility = View.GONE
            viewState.recentPortals.isNotEmpty() -> {
                requireView().findViewById<LinearLayout>(R.id.portal_url_recent_layout).visibility = View.VISIBLE
                (requireView().findViewById<RecyclerView>(R.id.portal_url_recent_recyclerView).adapter as PortalLoginAdapter).updateData(viewState.recentPortals)
            }
        }
        // This runs on every render whose state has isLoggedIn set, and the bundle passes the
        // destination under the key "screen".
        if(viewState.isLoggedIn) MainCoordinator.showDestination(Screen.MISSION_LIST, Bundle().apply { putSerializable("screen", Screen.MISSION_LIST) } )

        if(viewState.isLoading){
            requireView().findViewById<ContentLoadingProgressBar>(R.id.portal_url_progressBar).show()
        }else if (!viewState.isLoading){
            requireView().findViewById<ContentLoadingProgressBar>(R.id.portal_url_progressBar).hide()
        }
        // Each error subtype maps to its own message string, and null clears the error text so a
        // stale message does not stay on screen.
        when(viewState.isError){
            is PortalLoginModel.PortalUrlError.InvalidUrl -> requireView().findViewById<TextView>(R.id.portal_url_error_textView).text = getString(R.string.invalid_url_error_message)
            is PortalLoginModel.PortalUrlError.NoServerConnection -> requireView().findViewById<TextView>(R.id.portal_url_error_textView).text = getString(R.string.portal_connection_error_message)
            is PortalLoginModel.PortalUrlError.PortalLoadError -> requireView().findViewById<TextView>(R.id.portal_url_error_textView).text = getString(R.string.connection_error_message)
            is PortalLoginModel.PortalUrlError.UnSupportedPortalVersion -> requireView().findViewById<TextView>(R.id.portal_url_error_textView).text = getString(R.string.portal_unsupported_error_message)
            null -> requireView().findViewById<TextView>(R.id.portal_url_error_textView).text = null
        }

    }

    internal fun chooseFromRecent(portalUrl: String){
        // The view is null outside the created view's lifetime, and then the tap is ignored.
        if(view != null) {
            view!!.findViewById<TextInputEditText>(R.id.portal_url_editText)
                    .setText(portalUrl)
        }
    }


    internal fun onSwipePortalUrl(position: Int){
        // The URL is read before removeItem so it can be restored or sent once the row is gone.
        removedItem = portalUrlAdapter.getData(position)
        // A local flag per swipe, so each snackbar's callback sees only whether its own undo was
        // pressed.
        var isCancelled = false

        portalUrlAdapter.removeItem(position)

        // The snackbar is set up only if the adapter returned a URL for that position.
        removedItem?.let { item ->

            snackbar = Snackbar.make(requireView(), getString(R.string.item_removed_from_list_message), Snackbar.LENGTH_SHORT)
            snackbar!!.addCallback(object: Snackbar.Callback(){

                // For example, swiping row 2 holding "a" and letting the snackbar time out sends
                // RemoveUrl("a") and clears removedItem; after undo the flag is set, so nothing is
                // sent.
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    if(!isCancelled){
                        performAction(Action.RemoveUrl(item))
                        removedItem = null
                    }
                }
            })
            snackbar!!.setAction(getString(R.string.undo)){
                isCancelled = true
                removedItem = null
                // Puts the URL back at its old position, and the scroll keeps the restored row in
                // view.
                portalUrlAdapter.undoRemoveItem(item, position)
                requireView().findViewById<RecyclerView>(R.id.portal_url_recent_recyclerView).scrollToPosition(position)
            }
            snackbar!!.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.active_link_color))
            snackbar!!.show()

        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onPause() {
        // The pending removal is committed below instead of through the snackbar callback, so a
        // swipe made just before leaving the screen is still sent as RemoveUrl.
        snackbar?.dismiss()
        snackbar = null
        removedItem?.let {

            performAction(Action.RemoveUrl(it))
            removedItem = null
        }
        super.onPause()
    }

}
