/*
 * Captures Set<TeamInfo> as a concrete generic type so Gson can deserialise a set of TeamInfo
 * objects.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.google.gson.reflect.TypeToken

class TeamInfoSetToken : TypeToken<Set<TeamInfo>>()
