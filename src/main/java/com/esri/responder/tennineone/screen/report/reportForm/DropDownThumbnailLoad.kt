package com.esri.responder.tennineone.screen.report.reportForm

import android.widget.ImageView
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine block that loads a drop-down choice's thumbnail into imageView; launched by
 * DropDownThumbnailClick.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun DropDownThumbnailLoad(
    info: ResponderFileTransferMediator.ReportFormThumbnailInfo,
    unused: Nothing?,
    click: DropDownThumbnailClick,
    imageView: ImageView
): suspend CoroutineScope.() -> Unit = { loadReportFormThumbnail(info, imageView) }
