/*
 * The actions the task details screen sends to its model over a shared flow: saving an edited
 * task, starting a report from a task, and adding attachments from local file paths or removing
 * one.
 */
package com.esri.responder.tennineone.screen.task.taskDetails

import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class TaskDetailsIntent : MviIntent<TaskDetailsIntent.Action> {

    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class UpdateTask(val taskUpdate: Task) : Action()
        class SubmitReport(val task: Task) : Action()
        class AddLocalAttachments(val paths: Set<String>) : Action()
        class RemoveAttachment(val attachment: Attachment) : Action()
    }
}
