package com.esri.responder.tennineone.common.util

import android.os.Bundle
import android.os.Parcelable
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.common.system.SystemUtils
import java.io.Serializable

/**
 * Screen arguments live in a Bundle under Screen.Args keys. The put functions return the Bundle so
 * calls chain; a set of strings is stored as its JSON text, as screens read it back.
 */
fun Bundle.putScreenArgs(arg: Screen.Args, value: String?): Bundle = apply { putString(arg.key, value) }

@JvmName("putScreenArgsTo")
fun putScreenArgs(bundle: Bundle, arg: Screen.Args, value: String?): Bundle = bundle.putScreenArgs(arg, value)

fun Bundle.putScreenArgsSet(arg: Screen.Args, value: Set<String>?): Bundle =
    putScreenArgs(arg, value?.let { SystemUtils.gson.toJson(it) })

fun Bundle.putScreenArgsParcelable(arg: Screen.Args, value: Parcelable?): Bundle = apply { putParcelable(arg.key, value) }

fun Bundle.putScreenArgsSerializable(arg: Screen.Args, value: Serializable?): Bundle = apply { putSerializable(arg.key, value) }

fun Bundle.putScreenArgsBundle(arg: Screen.Args, value: Bundle?): Bundle = apply { putBundle(arg.key, value) }

fun Bundle.removeScreenArgs(arg: Screen.Args): Bundle = apply { remove(arg.key) }

private fun missing(arg: Screen.Args) = IllegalArgumentException("Required screen argument ${arg.name} is missing")

/**
 * Throws IllegalArgumentException when the argument is absent (or the Bundle is null).
 */
fun Bundle?.getRequiredScreenArgs(arg: Screen.Args): String = this?.getString(arg.key) ?: throw missing(arg)

@JvmName("getRequiredScreenArgsFrom")
fun getRequiredScreenArgs(bundle: Bundle?, arg: Screen.Args): String = bundle.getRequiredScreenArgs(arg)

fun Bundle?.getOptionalScreenArgs(arg: Screen.Args): String? = this?.getString(arg.key)

fun Bundle?.getOptionalScreenArgsSerializable(arg: Screen.Args): Serializable? = this?.getSerializable(arg.key)

fun Bundle?.getRequiredScreenArgsBundle(arg: Screen.Args): Bundle = this?.getBundle(arg.key) ?: throw missing(arg)

@JvmName("getRequiredScreenArgsBundleFrom")
fun getRequiredScreenArgsBundle(bundle: Bundle?, arg: Screen.Args): Bundle = bundle.getRequiredScreenArgsBundle(arg)

fun <T : Parcelable> Bundle?.getRequiredScreenArgsParcelable(arg: Screen.Args): T =
    this?.getParcelable<T>(arg.key) ?: throw missing(arg)
