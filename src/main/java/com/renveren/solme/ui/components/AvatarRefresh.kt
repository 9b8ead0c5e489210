/*
 * Runs caller-supplied suspend work on a shared IO scope, then stamps the current time into a
 * StateFlow so collectors know to reload avatars.
 */
package com.renveren.solme.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 在 IO 协程中执行 launch 传入的操作，完成后更新 refreshTrigger 以通知监听者刷新头像 */
object AvatarRefresh {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _refreshTrigger = MutableStateFlow(0L)
    val refreshTrigger: StateFlow<Long> = _refreshTrigger

    fun launch(block: suspend () -> Unit) {
        scope.launch {
            block()
            // Reached only if block returns normally; SupervisorJob keeps the scope usable for
            // later launches after a failure.
            _refreshTrigger.value = System.currentTimeMillis()
        }
    }
}
