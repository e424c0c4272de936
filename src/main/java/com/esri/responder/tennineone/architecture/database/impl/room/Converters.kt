package com.esri.responder.tennineone.architecture.database.impl.room

import androidx.room.TypeConverter
import com.esri.responder.tennineone.architecture.database.SessionInfo
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.ColorRGBA
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.jsonToReportFormQuestions
import com.esri.responder.tennineone.architecture.network.arcgis.toJson
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.FederatedToken
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ServerListInfo
import com.esri.responder.tennineone.common.system.SystemUtils.gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class Converters {

    // Converter to convert a Set of Strings to a String for Room storage and vice verse.

    @TypeConverter
    fun stringValueToSetOfString(value: String?): Set<String>? {
        return value?.let {
            // The anonymous TypeToken subclass keeps the Set<String> element type at runtime; a
            // plain class literal would lose it to erasure.
            val listType = object : TypeToken<Set<String>>() {}.type
            return@let gson.fromJson<Set<String>>(value, listType)
        }
    }

    @TypeConverter
    fun setOfStringToStringValue(value: Set<String>?): String? {
        return value?.let {
            return@let gson.toJson(it)
        }
    }


    // Converter to convert an Instant to a Long for Room storage and vice versa.

    @TypeConverter
    fun instantValue(instant: Instant?) = instant?.toEpochMilli()

    /**
     * Storage is in epoch milliseconds, so anything finer is truncated on the way in: 1.0000015 s
     * after the epoch is stored as 1000 and read back as exactly 1 s.
     */
    @TypeConverter
    fun longToInstant(l: Long?) = l?.let { Instant.ofEpochMilli(l) }


    // Converter to convert a string value to a set of MissionLogin data for Room storage and vice versa.

    @TypeConverter
    fun stringValueToSetOfMissionLogin(value: String?): Set<SessionInfo.MissionLogin>? {
        // A null column stays null; only non-null text is handed to the MissionLogin deserializer.
        return value?.let {
            return@let with(SessionInfo.MissionLogin) { value.deserializeMissionLoginSet() }
        }
    }

    @TypeConverter
    fun setOfMissionLoginToStringValue(value: Set<SessionInfo.MissionLogin>?): String? {
        return value?.let {
            return@let with(SessionInfo.MissionLogin) { it.serializeSet() }
        }
    }


    // Converter to convert a string value to a FileType for Room storage and vice versa.

    @TypeConverter
    fun fileTypeToStringValue(fileType: FileType): String {
        // Stored by file extension, not by enum name, so reading back relies on
        // getTypeFromFileExtension mapping each extension to one FileType. Changing an extension
        // affects rows already written.
        return fileType.fileExtension
    }

    @TypeConverter
    fun stringValueToFileType(value: String): FileType {
        return FileType.getTypeFromFileExtension(value)
    }


    // Converter to convert an FeatureLayerInfo object to a String for Room storage and vice verse.

    @TypeConverter
    fun featureLayerInfoToStringValue(featureLayerInfo: FeatureLayerInfo): String {
        return gson.toJson(featureLayerInfo)
    }

    @TypeConverter
    fun stringValueToFeatureLayerInfo(value: String): FeatureLayerInfo {
        // Gson fills fields without calling Kotlin constructors, so a field absent from the stored
        // JSON can come back null or zero even if declared non-null.
        return gson.fromJson(value, FeatureLayerInfo::class.java)
    }


    // Converter to convert a Member Type to a String for Room storage and vice versa.

    @TypeConverter
    fun memberTypeToStringValue(memberType: MemberType): String {
        // Stored by constant name, so renaming or removing a constant makes enumValueOf throw
        // IllegalArgumentException when old rows are read.
        return memberType.name
    }

    @TypeConverter
    fun stringValueToMemberType(value: String): MemberType {
        return enumValueOf(value)
    }


    // Converter to convert a Geomessage Type to a String form a Room storage and vice versa.

    @TypeConverter
    fun geomessageTypeToStringValue(value: Message.GeomessageType?): String? {
        return value?.name
    }

    @TypeConverter
    fun stringValueToGeomessageType(value: String?): Message.GeomessageType? {
        // Null passes through as null; an unknown non-null name throws IllegalArgumentException.
        return value?.let { enumValueOf<Message.GeomessageType>(value) }
    }


    // Converter to convert a Location object to a string value for Room storage and vice versa.

    @TypeConverter
    fun locationToStringValue(location: Location?): String? {
        return location?.let { gson.toJson(location) }
    }

    @TypeConverter
    fun stringValueToLocation(value: String?): Location? {
        return value?.let { gson.fromJson(it, Location::class.java) }
    }


    // Converter to convert a TaskStatus to a String for Room storage and vice versa.

    @TypeConverter
    fun taskStatusToStringValue(status: Task.Status): String {
        return status.name
    }

    @TypeConverter
    fun stringValueToTaskStatus(value: String): Task.Status {
        return enumValueOf(value)
    }


    // Converter to convert a TaskPriority to a String for Room storage and vice versa.

    @TypeConverter
    fun taskPriorityToStringValue(priority: Task.Priority): String {
        return priority.name
    }

    @TypeConverter
    fun stringValueToTaskPriority(value: String): Task.Priority {
        return enumValueOf(value)
    }


    // Converter to convert a list of Question to a json string for Room storage and vice versa.

    @TypeConverter
    fun questionsToStringValue(questions: List<ReportForm.Question>): String {
        // The writer requires a list, but the reader below accepts a null column and returns null
        // for it.
        return questions.toJson()
    }

    @TypeConverter
    fun featureJsonToReportFormQuestion(featureJson: String?): List<ReportForm.Question>? {
        return featureJson?.let { featureJson.jsonToReportFormQuestions() }
    }


    // Converter to convert an Answer to a JSON string for Room storage and vice verse.

    @TypeConverter
    fun answersToStringValue(answers: List<Report.Answer>): String
        = Report.Answer.serialize(answers)

    /**
     * The format is owned by Report.Answer and must stay in step with Report.Answer.serialize.
     */
    @TypeConverter
    fun stringValueToAnswers(answerListJson: String): List<Report.Answer>
        = Report.Answer.deserializeAnswerList(answerListJson)


    // Converters for functions related to the Report Form Settings class.

    @TypeConverter
    fun reportFormSettingsToStringValue(settings: ReportForm.Settings): String {
        return gson.toJson(settings)
    }

    @TypeConverter
    fun stringValueToReportFormSettings(value: String): ReportForm.Settings {
        // For this non-generic type the TypeToken gives the same result as the class literal.
        val settingsType = object : TypeToken<ReportForm.Settings>() {}.type
        return gson.fromJson(value, settingsType)
    }


    // Converter to convert Attachment Source to a String for Room storage and vice-versa.

    @TypeConverter
    fun attachmentSourceToStringValue(source: Attachment.Source): String {
        // This uses kotlinx.serialization instead of Gson, so both directions must keep using
        // Json. With the default Json, stored keys the class no longer declares make decoding
        // throw.
        return Json.encodeToString(source)
    }

    @TypeConverter
    fun stringValueToAttachmentSource(value: String): Attachment.Source {
        return Json.decodeFromString(value)
    }


    // Converter to convert a MessageType to a String for Room storage and vice versa.

    @TypeConverter
    fun messageTypeToStringValue(messageType: Message.MessageType): String {
        return messageType.name
    }

    @TypeConverter
    fun stringValueToMessageType(value: String): Message.MessageType {
        return enumValueOf(value)
    }


    // Converter to convert a Member object to a String for Room storage and vice versa.

    @TypeConverter
    fun memberToStringValue(member: Member): String {
        return gson.toJson(member)
    }

    @TypeConverter
    fun stringValueToMember(value: String): Member {
        return gson.fromJson(value, object : TypeToken<Member>() {}.type)
    }


    // Converter to convert a TeamInfo to a String for Room storage and vice versa.

    @TypeConverter
    fun teamInfoToStringValue(value: TeamInfo): String {
        return gson.toJson(value)
    }

    @TypeConverter
    fun stringValueToTeamInfo(value: String): TeamInfo {
        return gson.fromJson(value, object : TypeToken<TeamInfo>() {}.type)
    }


    // Converters to convert a Set<TeamInfo> to a String for Room storage and vice versa.

    @TypeConverter
    fun stringValueToSetOfTeamInfo(value: String?): Set<TeamInfo>? {
        return value?.let {
            return@let gson.fromJson<Set<TeamInfo>>(it, object : TypeToken<Set<TeamInfo>>() {}.type)
        }
    }

    @TypeConverter
    fun setOfTeamInfoToString(value: Set<TeamInfo>?): String? {
        return value?.let {
            return@let gson.toJson(value)
        }
    }


    // Converter to convert ColorARGB to a string for room storage and vice versa.

    @TypeConverter
    fun stringValueToColorARGB(value: String?): ColorRGBA? {
        return value?.let {
            gson.fromJson<ColorRGBA>(it, object : TypeToken<ColorRGBA>() {}.type)
        }
    }

    @TypeConverter
    fun colorARGBToStringValue(value: ColorRGBA?): String? {
        return value?.let {
            return@let gson.toJson(it)
        }
    }


    // Converter to convert MemberState to a string for Room storage and vice versa.

    @TypeConverter
    fun memberStateToStringValue(value: MemberPresence.MemberState): String {
        return value.name
    }

    @TypeConverter
    fun stringValueToMemberState(value: String): MemberPresence.MemberState {
        // valueOf throws IllegalArgumentException for a name that is not a current constant, so
        // renamed constants break reading of existing rows.
        return MemberPresence.MemberState.valueOf(value)
    }


    // Converter to convert MemberType to a String for Room storage and vice versa.

    @TypeConverter
    fun presenceMemberTypeToStringValue(value: MemberPresence.MemberType): String {
        return value.name
    }

    @TypeConverter
    fun stringValueToPresenceMemberType(value: String): MemberPresence.MemberType {
        // The same name-based rule applies here: stored text must match a current
        // MemberPresence.MemberType constant exactly, including case.
        return MemberPresence.MemberType.valueOf(value)
    }

    // Convert MemberConnectionType to a String for Room Storage and vice versa.

    @TypeConverter
    fun memberConnectionTypeToStringValue(value: MemberPresence.MemberConnectionType): String {
        return value.name
    }

    @TypeConverter
    fun stringValueToMemberConnectionType(value: String): MemberPresence.MemberConnectionType {
        // The same name-based rule applies here: stored text must match a current
        // MemberPresence.MemberConnectionType constant exactly, including case.
        return MemberPresence.MemberConnectionType.valueOf(value)
    }


    // Converter to convert a LocationTrack to a String for Room Storage and vice versa.

    @TypeConverter
    fun locationTrackToStringValue(value: LocationTrack?): String? {
        return value?.let {
            return@let gson.toJson(value)
        }
    }

    @TypeConverter
    fun stringValueToLocationTrack(value: String?): LocationTrack? {
        // A null column yields null; the JSON is read back with Gson into LocationTrack.
        return value?.let {
            return@let gson.fromJson(it, LocationTrack::class.java)
        }
    }


    // Converter to convert a ServerInfo object to a String for Room storage and vice verse.

    @TypeConverter
    fun serverInfoToStringValue(serverInfo: ServerListInfo.ServerInfo): String {
        return gson.toJson(serverInfo)
    }

    @TypeConverter
    fun stringValueToServerInfo(value: String): ServerListInfo.ServerInfo {
        return gson.fromJson(value, object : TypeToken<ServerListInfo.ServerInfo>() {}.type)
    }


    // Converter to convert a FederatedToken object to a String for Room storage and vice verse.

    @TypeConverter
    fun federatedTokenToStringValue(federatedToken: FederatedToken): String {
        return gson.toJson(federatedToken)
    }

    @TypeConverter
    fun stringValueToFederatedToken(value: String): FederatedToken {
        return gson.fromJson(value, object : TypeToken<FederatedToken>() {}.type)
    }


    // Converter to convert a PortalSelfInfo object to a String for Room storage and vice verse.

    @TypeConverter
    fun portalSelfInfoToStringValue(portalSelfInfo: PortalSelfInfo): String {
        return gson.toJson(portalSelfInfo)
    }

    @TypeConverter
    fun stringValueToPortalSelfInfo(value: String): PortalSelfInfo {
        return gson.fromJson(value, object : TypeToken<PortalSelfInfo>() {}.type)
    }

}
