package com.esri.responder.tennineone.architecture.database.entity.common

/** The mission can't be used (missing or no longer shared with the user). */
class MissionUnavailableException(message: String) : Exception(message)
