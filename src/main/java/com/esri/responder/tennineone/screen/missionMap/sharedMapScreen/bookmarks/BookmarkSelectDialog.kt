package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.bookmarks

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.esri.arcgisruntime.mapping.Bookmark
import com.esri.responder.tennineone.R

/**
 * Lists the map's bookmarks by name; picking one hands it to [onBookmarkSelected].
 */
class BookmarkSelectDialog(
    private val bookmarks: MutableList<Bookmark> = mutableListOf(),
    private val onBookmarkSelected: (Bookmark) -> Unit = {}
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (after a rotation or a restored process) through the
        // constructor without arguments, the dialog has lost the bookmarks and their handler: it
        // closes, and the tool opens it again.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.map_tool_bookmarks)
            .setItems(bookmarks.map<Bookmark, CharSequence> { it.name }.toTypedArray()) { _, which ->
                onBookmarkSelected(bookmarks[which])
            }
            .create()
}
