package com.esri.responder.tennineone.architecture.coordinator.navigator

/**
 * Every screen of the app, with the arguments it cannot be shown without. The name also qualifies
 * the screen's definitions in Koin.
 */
enum class Screen(val requiredArgs: Collection<Args> = emptyList()) : CoordinatorNavigator.Destination {
    SPLASH,
    PORTAL_LOGIN,
    MISSION_LIST,
    MISSION_OVERVIEW,
    MISSION_DETAILS,
    MISSION_MEMBERS_AND_TEAMS,
    MISSION_MATERIALS,
    MISSION_MAP_AREAS,
    MISSION_MAP(listOf(Args.MISSION_ID)),
    SKETCH_TOOL(listOf(Args.MISSION_ID)),
    MISSION_MESSAGES(listOf(Args.MISSION_ID)),
    TASK_LIST(listOf(Args.MISSION_ID)),
    TASK_DETAILS(listOf(Args.MISSION_ID, Args.TASK_ID)),
    REPORT_FORM_LIST(listOf(Args.MISSION_ID)),
    MISSION_REPORT_FORM_LIST(listOf(Args.MISSION_ID)),
    SENSOR_REPORT_FORM_LIST(listOf(Args.MISSION_ID)),
    REPORT_FORM(listOf(Args.MISSION_ID, Args.REPORT_FORM_ID, Args.LOCATION)),
    REPORT_DETAILS(listOf(Args.REPORT_ID)),
    DROP_POINT(listOf(Args.MISSION_ID, Args.REPORT_FORM_ID, Args.RESULT_KEY)),
    CREATE_GEOMESSAGE(listOf(Args.MISSION_ID)),
    SKETCH_DETAILS(listOf(Args.GEOMESSAGE_ID)),
    MAP_ELEMENT_DETAILS(listOf(Args.IDENTIFY_RESULT)),
    MULTI_ITEM_DETAILS(listOf(Args.MISSION_ID)),
    LAYERS_TOOL(listOf(Args.MISSION_ID)),
    LAYERS(listOf(Args.MISSION_ID)),
    LEGEND(listOf(Args.MISSION_ID)),
    BASEMAP_SELECT,
    MEASURE(listOf(Args.MISSION_ID)),
    MEMBER_DETAILS(listOf(Args.MISSION_ID, Args.MEMBER_USERNAME)),
    TEAMS_AND_MEMBERS_SELECT,
    CHAT_CONVERSATION(listOf(Args.MISSION_ID)),
    CHAT_DETAILS(listOf(Args.MISSION_ID, Args.MEMBER_USERNAMES, Args.TEAM_INFO_SET)),
    SETTINGS_OVERVIEW,
    SETTINGS_ABOUT,
    SETTINGS_QR_CODE,
    SETTINGS_GOTENNA,
    SETTINGS_BLUETOOTH_CONNECT,
    SYNCHRONIZING,
    SYNC_COMPLETE,
    PLACEHOLDER;

    /** The screen's name in words, e.g. "Mission list" for MISSION_LIST. */
    val label: String
        get() = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

    /**
     * The arguments a screen is given in its Bundle, each stored under its key.
     */
    enum class Args(val key: String) {
        CONVERSATION_KEY("conversationKey"),
        GEOMESSAGE_ID("geomessageId"),
        GEOMESSAGE_IDS("geomessageIds"),
        GEOMESSAGE_POINT_MODE("geomessagePointMode"),
        IDENTIFY_RESULT("identifyResult"),
        IDENTIFY_RESULTS("identifyResults"),
        LOCAL_FILE_PATHS("localFilePaths"),
        LOCATION("location"),
        MEMBER_USERNAME("memberUsername"),
        MEMBER_USERNAMES("memberUsernames"),
        MESSAGE_TEXT("messageText"),
        MISSION_ID("missionId"),
        OFFLINE_MAP_AREA_ID("offlineMapAreaId"),
        REPORT_FORM_ID("reportFormId"),
        REPORT_ID("reportId"),
        REPORT_IDS("reportIds"),
        RESULT_KEY("resultKey"),
        // The nav graph's "screen" argument (Safe-Args classes read it under this key).
        SCREEN("screen"),
        SCREEN_ARGS("screenArgs"),
        TASK_ID("taskId"),
        TASK_IDS("taskIds"),
        TEAM_ID("teamId"),
        TEAM_INFO_SET("teamInfoSet")
    }
}
