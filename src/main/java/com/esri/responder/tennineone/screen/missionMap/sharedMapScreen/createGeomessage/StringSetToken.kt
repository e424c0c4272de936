/*
 * Captures the generic type Set<String> for Gson; it is the same type that LocalFilePathsToken
 * captures.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.google.gson.reflect.TypeToken

class StringSetToken : TypeToken<Set<String>>()
