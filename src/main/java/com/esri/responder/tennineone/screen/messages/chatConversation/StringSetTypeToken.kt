/*
 * Captures Set<String> as a runtime type so Gson can handle generic sets.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.google.gson.reflect.TypeToken

class StringSetTypeToken: TypeToken<Set<String>>()
