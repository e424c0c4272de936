/*
 * Holds the one required navigation argument, a Screen, for the goTenna settings destination and
 * converts it to and from a Bundle under the key "screen". toBundle stores it as Parcelable or
 * Serializable depending on which interface Screen implements, and fromBundle reads it back under
 * the same key.
 */
package com.esri.responder.tennineone.screen.settings.gotenna

import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.navigation.NavArgs
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import java.io.Serializable

@Keep
data class GoTennaSettingsViewArgs(
    val screen: Screen
) : NavArgs {
    @Suppress("CyclomaticComplexMethod")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is on the declared Screen type rather than the instance, so every call takes
        // the same branch, and Parcelable wins if Screen implements both.
        if (Parcelable::class.java.isAssignableFrom(Screen::class.java)) {
            result.putParcelable("screen", screen as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Screen::class.java)) {
            result.putSerializable("screen", screen as Serializable)
        } else {
            throw UnsupportedOperationException(
                Screen::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum."
            )
        }
        return result
    }

    companion object {
        @JvmStatic
        @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
        fun fromBundle(bundle: Bundle): GoTennaSettingsViewArgs {
            // Setting the class loader before reading lets the bundle unmarshal app-defined
            // Parcelable classes.
            bundle.classLoader = GoTennaSettingsViewArgs::class.java.classLoader
            val __screen : Screen?
            if (bundle.containsKey("screen")) {
                if (Parcelable::class.java.isAssignableFrom(Screen::class.java) ||
                        Serializable::class.java.isAssignableFrom(Screen::class.java)) {
                    __screen = bundle.get("screen") as Screen?
                } else {
                    throw UnsupportedOperationException(Screen::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A present key holding null and an absent key both throw, so a successful call
                // always yields a non-null Screen.
                if (__screen == null) {
                    throw IllegalArgumentException("Argument \"screen\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"screen\" is missing and does not have an android:defaultValue")
            }
            return GoTennaSettingsViewArgs(__screen)
        }
    }
}
