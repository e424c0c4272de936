package com.esri.responder.tennineone.architecture.dependencyInjection

import android.app.Activity
import android.content.Context

/** The current activity, as getActivity() resolves it. */
val activity: Activity
    get() = getActivity()

/** The current activity as a Context, as getContext() resolves it. */
val context: Context
    get() = getContext()
