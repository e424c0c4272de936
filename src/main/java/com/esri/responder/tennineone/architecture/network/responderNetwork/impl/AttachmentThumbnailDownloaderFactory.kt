/*
 * Builds the attachment thumbnail downloader from the owner's file repo and type names, so
 * thumbnails are stored beside attachment files under the thumbnail subtype.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment

/**
 * The attachment thumbnail cache: keyed by attachment id, with no timestamp.
 */
internal class AttachmentThumbnailDownloaderFactory(internal val owner: ResponderFileTransferImpl) :
    () -> ResponderFileTransferImpl.FileDownloaderCache<Attachment> {
    /**
     * Each call builds a new cache with its own state maps, so repeated calls do not share
     * download state.
     */
    override fun invoke(): ResponderFileTransferImpl.FileDownloaderCache<Attachment> =
        ResponderFileTransferImpl.FileDownloaderCache(
            owner.fileRepo,
            owner.attachmentType,
            listOf(owner.thumbnailSubType),
            { it.id },
            AttachmentInstantSelector,
            onDownload = AttachmentThumbnailDownloader(this)
        )
}
