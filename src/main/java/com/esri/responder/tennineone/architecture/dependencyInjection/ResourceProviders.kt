/*
 * Reads strings and contexts from the Activity bound in Koin's global context. Each call resolves
 * the Activity again rather than holding on to it.
 */
@file:JvmName("ResourceProvidersKt")

package com.esri.responder.tennineone.architecture.dependencyInjection

import android.app.Activity
import android.content.Context
import org.koin.java.KoinJavaComponent

fun getString(stringId: Int): String =
        KoinJavaComponent.get<Activity>(Activity::class.java).resources.getString(stringId)


/**
 * The vararg array is spread back into separate arguments, so Resources formats them into the
 * string.
 */
fun getString(stringId: Int, vararg formatArgs: Any?): String =
        KoinJavaComponent.get<Activity>(Activity::class.java).resources.getString(stringId, *formatArgs)


fun getContext(): Context = KoinJavaComponent.get<Activity>(Activity::class.java)
fun getActivity(): Activity = KoinJavaComponent.get<Activity>(Activity::class.java)
