package com.ixbelix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Escopo próprio para tarefas da reprodução, na thread principal. Com o SupervisorJob,
// a falha de uma tarefa não cancela as demais.
object PlaybackTasks {
    /**
     * Main.immediate runs a task at once when already on the main thread, instead of queuing it.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
}
