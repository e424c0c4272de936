/*
 * Ties each display or file-naming context to a date-time pattern written in pattern letters such
 * as MMMM, h and a.
 */
package com.esri.responder.tennineone.common.util

enum class DateFormatType(val formatString: String) {
	MISSION_LIST("MMMM dd, yyyy"),
	TASK_LIST("MM/dd/yyyy h:mm a"),
	DRAWING_DETAILS("MMMM dd, yyyy h:mm:ss a"),
	MISSION_OVERVIEW("MMMM dd, yyyy  •  h:mm a"),
	OFFLINE_MAP_ITEM("MMMM dd, yyyy  •  h:mm a"),
	MATERIAL_ITEM("MMMM dd, yyyy  •  h:mm a"),
	MEMBER_DETAILS("MMMM dd, yyyy  •  h:mm:ss a"),
	DOWNLOAD_MEDIATOR("yyyy-MM-dd_hh-mm-ss_z"),
	CHAT_THREAD_ITEM("MMM d hh:mm a"),
	IMAGE_FILE_DATE_TIMESTAMP("yyyyMMdd_HHmmss"),
	ARCGIS_QUERY_TIMESTAMP("yyyy-MM-dd HH:mm:ss"),
	/**
	 * Uses ratio-colon and bullet characters in place of ASCII colons and dots.
	 */
	LOG_FILE("h∶mma_MMM•dd•yyyy")
}
