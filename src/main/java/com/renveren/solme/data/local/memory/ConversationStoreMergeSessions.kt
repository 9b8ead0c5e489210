/*
 * Merges several sessions into one canonical session: it reads every message from all of them,
 * sorts them by createdAt, deletes the originals and reinserts them under the canonical id. The
 * canonical session row is created if it is missing and is then touched.
 */
package com.renveren.solme.data.local.memory

import com.renveren.solme.data.local.memory.entity.SessionEntity
import com.renveren.solme.util.SolmeLog

/**
 * 把其他 session 的消息拼到 canonical session，再删除旧 session。顺序按时间戳。
 */
suspend fun ConversationStore.mergeSessions(
    otherSessionIds: List<String>,
    canonicalSessionId: String,
): Int {
    // An empty list returns 0 without reading or changing the canonical session.
    if (otherSessionIds.isEmpty()) return 0
    val canonicalMessages = messageDao.getAllBySession(canonicalSessionId)
    val others = otherSessionIds.flatMap { messageDao.getAllBySession(it) }
    // The canonical session's own messages are included, so they are renumbered along with the
    // others.
    val all = (canonicalMessages + others).sortedBy { it.createdAt }
    if (all.isEmpty()) {
        // 没有消息可合并：只清理其他 session
        otherSessionIds.forEach {
            messageDao.deleteAllBySession(it)
            sessionDao.delete(it)
        }
        return 0
    }
    // These deleted rows reappear in the reinsert below, so the canonical session holds no
    // duplicates.
    messageDao.deleteAllBySession(canonicalSessionId)
    otherSessionIds.forEach {
        messageDao.deleteAllBySession(it)
    }
    otherSessionIds.forEach {
        sessionDao.delete(it)
    }
    // A new row takes createdAt from the earliest merged message.
    if (sessionDao.get(canonicalSessionId) == null) {
        sessionDao.upsert(
            SessionEntity(
                sessionId = canonicalSessionId,
                createdAt = all.first().createdAt,
                lastActive = System.currentTimeMillis(),
                msgCount = all.size,
            )
        )
    }
    // seq restarts at 1 in time order; three merged messages get 1, 2, 3.
    all.forEachIndexed { idx, msg ->
        messageDao.insert(
            msg.copy(
                id = 0,
                sessionId = canonicalSessionId,
                seq = idx + 1L,
            )
        )
    }
    sessionDao.get(canonicalSessionId)?.let {
        sessionDao.touch(canonicalSessionId, System.currentTimeMillis(), all.size)
    }
    SolmeLog.d(
        "ConversationStore",
        "mergeSessions: merged ${all.size} msgs from ${otherSessionIds.size} sessions into $canonicalSessionId",
    )
    // The count includes the messages the canonical session already had.
    return all.size
}
