/*
 * Captures Set<TeamInfo> as a runtime type, the same type as TeamInfoSetTypeToken, for Gson.
 */
package com.esri.responder.tennineone.screen.messages.chatConversation

import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.google.gson.reflect.TypeToken

class TeamInfosTypeToken: TypeToken<Set<TeamInfo>>()
