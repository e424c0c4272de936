/*
 * Selector that yields no instant for any attachment; every call returns null.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import java.time.Instant

internal val AttachmentInstantSelector: (Attachment) -> Instant? = { null }
