/*
 * Checks addLimitTextChangeListener with a cap of 10 and a second argument of 3. Six characters
 * pass through unchanged and leave the counter hidden. Twelve characters are cut to the first ten,
 * and the counter becomes visible and reads 0.
 */
package com.esri.responder.tennineone.common.view

import android.app.Application
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.esri.responder.tennineone.common.view.textView.addLimitTextChangeListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextLimitTest {

    @Test
    fun textIsCappedAndTheCounterShowsOnlyNearTheLimit() {
        val context = RuntimeEnvironment.getApplication()
        val editText = EditText(context)
        val counter = TextView(context)
        var reported = ""
        // The lambda receives the text after capping, which is what the asserts below read from
        // reported.
        editText.addLimitTextChangeListener(counter, 10, 3) { reported = it }

        editText.setText("abcdef")
        assertEquals("abcdef", reported)
        assertEquals(View.GONE, counter.visibility)

        // Twelve characters go over the cap of 10, so only "abcdefghij" is reported.
        editText.setText("abcdefghijkl")
        assertEquals("abcdefghij", reported)
        assertEquals(View.VISIBLE, counter.visibility)
        assertEquals("0", counter.text.toString())
    }
}
