package com.esri.responder.tennineone.architecture.mvi

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A value in a view state that is acted on once: a SingleRetrieval value is handed out by the
 * first retrieval only; later retrievals, like those of an empty TransientValue, find nothing.
 */
class TransientValue<T> private constructor(
    private val type: Type?,
    private val value: T?,
    hasValue: Boolean
) {
    private val available = AtomicBoolean(hasValue)

    constructor() : this(null, null, false)

    constructor(type: Type, value: T) : this(type, value, true)

    fun getValue(onValue: (T) -> Unit) = getValue(onValue, {})

    @Suppress("UNCHECKED_CAST")
    fun getValue(onValue: (T) -> Unit, onEmpty: () -> Unit) {
        if (retrieve()) onValue(value as T) else onEmpty()
    }

    val valueOrNull: T?
        get() = if (retrieve()) value else null

    private fun retrieve(): Boolean = when (type) {
        Type.SingleRetrieval -> available.getAndSet(false)
        null -> false
    }

    enum class Type {
        SingleRetrieval
    }
}
