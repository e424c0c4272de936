/*
 * Links messages, tasks and reports to their attachment records. Ids containing "PlaceHolder_"
 * mark local files created by toLocalAttachment; other ids are server ids that getSourcedId pairs
 * with a per-entity Source. Each syncAttachments variant calls syncAttachmentsByIds, and only a
 * non-null result makes it rewrite the entity's ids and persist the attachments and the entity
 * through the injected database mediator.
 */
package com.esri.responder.tennineone.common.util

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment.Companion.getSourcedId
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment.Companion.unSourcedId
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment.Source
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import java.io.File
import java.util.UUID

fun Message.attachmentSource(): Source = Source.Message(id)

fun Task.attachmentSource(): Source = Source.Task(id)

/**
 * Placeholder ids are kept as they are; every other id is qualified with this task's source, and
 * the set removes duplicates.
 */
fun Task.attachmentSourcedIds() = attachments.map { if (it.contains("PlaceHolder_")) it else getSourcedId(it, attachmentSource()) }.toSet()

fun Report.attachmentSource(): Source = Source.Report(id, reportFormId)

/**
 * Placeholder ids lose their "PlaceHolder_" marker; every other id is qualified with this report's
 * source, which also carries its form id.
 */
fun Report.attachmentSourcedIds() = attachments.map { if (it.contains("PlaceHolder_")) it.replace("PlaceHolder_", "") else getSourcedId(it, attachmentSource()) }.toSet()

fun File.toLocalAttachment(missionId: String): Attachment {
	// A random UUID keeps each placeholder distinct, and the marker lets the filters below tell it
	// apart from server ids.
	val placeHolderId = "PlaceHolder_${UUID.randomUUID()}"
	return Attachment(placeHolderId, missionId, name, FileType.getTypeFromFile(this), length(), Source.Local(absolutePath))
}

fun ResponderDatabaseMediator.getLocalAttachments(attachments: Set<String>): Set<Attachment> {
	val localAttachmentIds = attachments.filter { it.contains("PlaceHolder_") }.toSet()
	return attachmentDao.getByIds(localAttachmentIds).toSet()
}

fun Set<String>.getServerAttachmentsSet(): Set<String> {
	return filter { !it.contains("PlaceHolder_") }.toSet()
}

fun Set<String>.getLocalAttachmentsSet(): Set<String> {
	return filter { it.contains("PlaceHolder_") }.toSet()
}

suspend fun Message.syncAttachments(initialSync: Boolean = false) : Message {
	val mediator: ResponderDatabaseMediator = KoinInjector.koin().get()
	
	var message = this
	// Null means no fetch was needed or the fetch failed, so the message is returned unchanged and
	// nothing is written.
	val attachments = attachments.syncAttachmentsByIds(missionId, attachmentSource(), initialSync)
	
	if (attachments != null) {
		// The entity keeps only the unsourced ids of the returned list, so any id missing from it
		// is dropped.
		message = message.copy(attachments = attachments.map { it.unSourcedId }.toSet())
		mediator.attachmentDao.insertOrReplace(attachments)
		mediator.messageDao.insertOrReplace(message)
	}
	
	return message
}

suspend fun Report.syncAttachments(initialSync: Boolean = false) : Report {
	val mediator: ResponderDatabaseMediator = KoinInjector.koin().get()
	
	var report = this
	val attachments = attachments.syncAttachmentsByIds(missionId, attachmentSource(), initialSync)
	
	if (attachments != null) {
		report = report.copy(attachments = attachments.map { it.unSourcedId }.toSet())
		mediator.attachmentDao.insertOrReplace(attachments)
		mediator.reportDao.insertOrReplace(report)
	}
	
	return report
}

suspend fun Task.syncAttachments(initialSync: Boolean = false) : Task {
	val mediator: ResponderDatabaseMediator = KoinInjector.koin().get()
	
	var task = this
	val attachments = attachments.syncAttachmentsByIds(missionId, attachmentSource(), initialSync)
	
	if (attachments != null) {
		task = task.copy(attachments = attachments.map { it.unSourcedId }.toSet())
		mediator.attachmentDao.insertOrReplace(attachments)
		mediator.taskDao.insertOrReplace(task)
	}
	
	return task
}

/**
 * Returns the server's attachments for source followed by the local ones among these ids, or null
 * when no fetch ran or it failed.
 */
suspend fun Set<String>.syncAttachmentsByIds(missionId: String, source: Source, initialSync: Boolean): List<Attachment>? {

	var result: List<Attachment>? = null

	val mediator: ResponderDatabaseMediator = KoinInjector.koin().get()
	val responderNetworkMediator: ResponderNetworkMediator = KoinInjector.koin().get()

	// Looked up by the raw ids, so placeholder-keyed local records are found and appended to the
	// server result.
	val localAttachments = mediator.attachmentDao.getByIds(this).filter { it.source is Source.Local }

	// Skip the network fetch when every id is already stored for this source
	var shouldSyncAttachments = true
	if (!initialSync) {
		val sourcedIds = map { getSourcedId(it, source) }.toSet()
		val existingAttachments = if (sourcedIds.isNotEmpty()) mediator.attachmentDao.getByIds(sourcedIds).toSet() else setOf()
		val existingUnSourcedAttachments = existingAttachments.map { it.unSourcedId }
		// Ids with no stored counterpart: for {a, b} with only a stored this is [b], so a fetch
		// runs; an empty receiver gives an empty list, so nothing is fetched and null is returned.
		val isEverySet = filter { !existingUnSourcedAttachments.contains(it) }
		shouldSyncAttachments = isEverySet.isNotEmpty()
	}

	if (shouldSyncAttachments) {
		// Any exception is caught and logged, leaving result null so callers keep their current
		// state.
		runCatching {
			responderNetworkMediator.getAttachments(missionId, source, false).toList()
		}.fold({ result = it + localAttachments }, { logError(it) })
	}

	return result
}
