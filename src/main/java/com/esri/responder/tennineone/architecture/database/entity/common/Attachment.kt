/*
 * Models a mission attachment stored as a Room row, with a serializable Source recording where it
 * came from. The companion prefixes an item id with the source's own id and an underscore, except
 * for local files, and reverses this by keeping the text after the last underscore.
 */
package com.esri.responder.tennineone.architecture.database.entity.common

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import kotlinx.serialization.Serializable

@Entity(tableName = "attachment_table")
data class Attachment(
  @PrimaryKey val id: String,
  val missionId: String,
  val title: String,
  val fileType: FileType,
  val fileSizeInBytes: Long,
  val source: Source
) {

  @Serializable
  sealed class Source {
    @Serializable
    class Message(val messageId: String) : Source()

    @Serializable
    class Task(val taskId: String) : Source()

    @Serializable
    class Report(val reportId: String, val reportFormId: String) : Source()

    @Serializable
    class Local(val filePath: String) : Source()

    override fun toString(): String {
      return when (this) {
        is Message -> "Message(messageId:$messageId)"
        is Task -> "Task(taskId:$taskId)"
        is Report -> "Report(reportId:$reportId)"
        is Local -> "Local(filePath:$filePath)"
      }
    }

    override fun equals(other: Any?): Boolean {
      return when {
        // Equal sources must share a subtype and ids, and a Report compares both its report id and
        // form id.
        this is Message && other is Message -> messageId == other.messageId
        this is Task && other is Task -> taskId == other.taskId
        this is Report && other is Report -> {
          reportId == other.reportId && reportFormId == other.reportFormId
        }
        this is Local && other is Local -> filePath == other.filePath
        else -> false
      }
    }

    override fun hashCode(): Int {
      // Hashes by subtype alone, so equal sources always share a hash, while every source of one
      // subtype gets the same hash.
      return this.javaClass.hashCode()
    }
  }

  companion object {
    /**
     * Item "a1" with Message("m9") gives "m9_a1", a Report prefixes only reportId, and a Local
     * item keeps its id unchanged.
     */
    fun getSourcedId(itemId: String, source: Source) = when (source) {
      is Source.Message -> "${source.messageId}_$itemId"
      is Source.Task -> "${source.taskId}_$itemId"
      is Source.Report -> "${source.reportId}_$itemId"
      is Source.Local -> itemId
    }

    // Strips the source prefix that getSourcedId puts in front of the id.
    fun Attachment.getUnSourcedId() = when (source) {
      is Source.Message -> id.split("_").last()
      is Source.Task -> id.split("_").last()
      is Source.Report -> id.split("_").last()
      is Source.Local -> id
    }

    /**
     * This JVM name keeps the call from clashing with the extension above, which compiles to the
     * same getUnSourcedId(Attachment) signature.
     */
    @JvmName("unSourcedIdOf")
    fun getUnSourcedId(attachment: Attachment) = attachment.getUnSourcedId()

    val Attachment.unSourcedId: String
      /**
       * Renamed for the same clash, since this getter also compiles to getUnSourcedId(Attachment).
       */
      @JvmName("unSourcedIdProperty") get() = getUnSourcedId()
  }

}
