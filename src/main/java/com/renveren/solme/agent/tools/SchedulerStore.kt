/*
 * Keeps the scheduled tasks of all conversations as one JSON array string under a single
 * SharedPreferences key and offers query and update helpers over it. Each public method reloads
 * the whole array through getAllTasks, and each change is a read, modify, write of the full list
 * that ends in saveTasks. getAllTasks accepts older records by mapping renamed fields and
 * defaulting missing ones, and drops entries it cannot read.
 */
package com.renveren.solme.agent.tools

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * 定时任务存储管理
 * 负责任务的增删改查和持久化
 */
object SchedulerStore {

    private const val PREF_NAME = "solme_data"
    private const val KEY_SCHEDULED_TASKS = "scheduled_tasks"

    private val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * 获取指定对话的所有任务
     */
    fun listTasks(context: Context, conversationId: String): List<ScheduledTask> {
        // Sorting by triggerAt gives listTasksByGroup and the list tool their ascending
        // trigger-time order.
        return getAllTasks(context)
            .filter { it.conversationId == conversationId }
            .sortedBy { it.triggerAt }
    }

    /**
     * 按分组过滤对话的任务：
     * - "waiting"：未到期的等待任务
     * - "history"：已完成 + 已取消 + 过期 + 已到期但未完成的
     */
    fun listTasksByGroup(context: Context, conversationId: String, group: String): List<ScheduledTask> {
        // The two groups split every task between them: waiting means still WAITING with triggerAt
        // after now, and history is everything else, including WAITING tasks whose time has
        // passed. Any other group value keeps all tasks.
        val now = System.currentTimeMillis()
        return listTasks(context, conversationId).filter { task ->
            when {
                group == "waiting" -> {
                    task.status == TaskStatus.WAITING && task.triggerAt > now
                }
                group == "history" -> {
                    task.status != TaskStatus.WAITING ||
                            (task.status == TaskStatus.WAITING && task.triggerAt <= now)
                }
                else -> true
            }
        }
    }

    /**
     * 获取单个任务
     */
    fun getTask(context: Context, taskId: String): ScheduledTask? {
        return getAllTasks(context).find { it.id == taskId }
    }

    /**
     * 添加任务
     */
    fun addTask(context: Context, task: ScheduledTask) {
        val tasks = getAllTasks(context).toMutableList()
        tasks.add(task)
        saveTasks(context, tasks)
    }

    /**
     * 更新任务状态
     */
    fun updateTaskStatus(context: Context, taskId: String, status: TaskStatus, completedAt: Long? = null) {
        val tasks = getAllTasks(context).toMutableList()
        val index = tasks.indexOfFirst { it.id == taskId }
        if (index >= 0) {
            val old = tasks[index]
            // A null completedAt keeps the stored value, so changing only the status does not
            // erase an earlier completion time; an unknown id leaves storage untouched.
            tasks[index] = old.copy(
                status = status,
                completedAt = completedAt ?: old.completedAt
            )
            saveTasks(context, tasks)
        }
    }

    /**
     * 删除任务
     */
    fun removeTask(context: Context, taskId: String) {
        val tasks = getAllTasks(context).toMutableList()
        // The list is written back even when no id matched.
        tasks.removeAll { it.id == taskId }
        saveTasks(context, tasks)
    }

    private fun getAllTasks(context: Context): List<ScheduledTask> {
        val json = getPrefs(context).getString(KEY_SCHEDULED_TASKS, null)
            ?: return emptyList()

        return try {
            // A stored value that is not a JSON array sends the whole read to the outer catch,
            // which returns an empty list.
            val array = JsonParser.parseString(json).asJsonArray
            array.mapNotNull {
            try {
                val obj = it.asJsonObject
                // 兼容旧字段：delaySeconds 缺失时读 delayMinutes，content 缺失时读 messageHint
                val delaySecs = if (obj.has("delaySeconds")) {
                    obj.get("delaySeconds").asLong
                } else if (obj.has("delayMinutes")) {
                    // Legacy minute values are converted to seconds, so delayMinutes 3 becomes
                    // 180; with neither field present the delay is 0.
                    obj.get("delayMinutes").asLong * 60
                } else 0L

                val content = if (obj.has("content")) {
                    obj.get("content").asString
                } else if (obj.has("messageHint")) {
                    obj.get("messageHint").asString
                } else ""

                val name = if (obj.has("name")) obj.get("name").asString else "(未命名)"

                val taskMode = if (obj.has("taskMode")) {
                    try {
                        // An unknown or mistyped enum name falls back to AI_TASK here and to
                        // WAITING below instead of dropping the task.
                        TaskMode.valueOf(obj.get("taskMode").asString)
                    } catch (_: Exception) { TaskMode.AI_TASK }
                } else TaskMode.AI_TASK

                val status = if (obj.has("status")) {
                    try {
                        TaskStatus.valueOf(obj.get("status").asString)
                    } catch (_: Exception) { TaskStatus.WAITING }
                } else TaskStatus.WAITING

                val completedAt = if (obj.has("completedAt") && !obj.get("completedAt").isJsonNull) {
                    obj.get("completedAt").asLong
                } else null

                // id, workName, conversationId, triggerAt and createdAt have no fallback: if one
                // is missing or has the wrong type, the inner catch skips only this entry.
                ScheduledTask(
                    id = obj.get("id").asString,
                    workName = obj.get("workName").asString,
                    conversationId = obj.get("conversationId").asString,
                    name = name,
                    taskMode = taskMode,
                    content = content,
                    delaySeconds = delaySecs,
                    triggerAt = obj.get("triggerAt").asLong,
                    createdAt = obj.get("createdAt").asLong,
                    status = status,
                    completedAt = completedAt
                )
            } catch (_: Exception) {
                null
            }
        }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveTasks(context: Context, tasks: List<ScheduledTask>) {
        val json = gson.toJson(tasks)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getAllTasks in the same process already sees the new list.
        getPrefs(context).edit().putString(KEY_SCHEDULED_TASKS, json).apply()
    }
}
