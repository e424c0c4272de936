/*
 * Captures the generic type Set<String> so Gson can deserialise a string set despite type erasure.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.google.gson.reflect.TypeToken

class LocalFilePathsToken : TypeToken<Set<String>>()
