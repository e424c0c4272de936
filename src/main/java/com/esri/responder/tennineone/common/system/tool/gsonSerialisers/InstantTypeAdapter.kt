/*
 * Gson adapter that writes an Instant as epoch milliseconds and reads either milliseconds or
 * ISO-8601 text; JSON null maps to null both ways.
 */
package com.esri.responder.tennineone.common.system.tool.gsonSerialisers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.Instant

/**
 * Writes an Instant as its epoch milliseconds; reads epoch milliseconds or an ISO-8601 text.
 */
class InstantTypeAdapter : TypeAdapter<Instant>() {
    override fun write(out: JsonWriter, value: Instant?) {
        if (value == null) out.nullValue() else out.value(value.toEpochMilli())
    }

    override fun read(reader: JsonReader): Instant? = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            null
        }
        // Text that isn't ISO-8601 makes Instant.parse throw DateTimeParseException.
        JsonToken.STRING -> Instant.parse(reader.nextString())
        else -> Instant.ofEpochMilli(reader.nextLong())
    }
}
