/*
 * Wraps the Room CircleDb for circle moments, comments, likes and interaction notices, plus an
 * unread counter kept in SharedPreferences. Database access goes through db(), which runs the
 * one-time migration before any DAO call. Reads load moment entities, then assemble attaches
 * comments and likes using two batched queries. Writes go straight to the DAOs. A TA's like or
 * comment on user content also records an interaction notice, trims the notice table and signals
 * listeners through DataChangeNotifier.
 */
package com.renveren.solme.data.local

import android.content.Context
import com.renveren.solme.data.local.circle.CircleDb
import com.renveren.solme.data.local.circle.CircleDbMigration
import com.renveren.solme.data.local.circle.MomentEntity
import com.renveren.solme.data.local.circle.toEntity
import com.renveren.solme.data.local.circle.toModel
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.CircleEvent
import com.renveren.solme.data.model.CircleInteraction
import com.renveren.solme.data.model.CircleInteractionType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentComment
import com.renveren.solme.data.model.MomentLike
import java.util.UUID

/**
 * 朋友圈存储门面：动态、评论、点赞与互动通知都存在 CircleDb（Room）中，
 * 读出时组装成带 likes / comments 的 Moment 模型。
 *
 * 所有调用都是阻塞的（CircleDb 允许主线程查询）。首次访问时执行一次 SP → Room 迁移。
 */
object CircleStore {

    private const val PREF_NAME = "solme_circle"
    private const val KEY_UNREAD_COUNT = "unread_count"

    /** 互动通知最多保留的条数 */
    private const val MAX_INTERACTIONS = 100

    private fun db(context: Context): CircleDb {
        val db = CircleDb.get(context)
        // Runs once; later calls return at the migrated flag.
        CircleDbMigration.ensureMigrated(context, db)
        return db
    }

    fun generateId(): String = UUID.randomUUID().toString()

    /** 给动态实体挂上各自的评论（按时间正序）与点赞 */
    private fun assemble(db: CircleDb, entities: List<MomentEntity>): List<Moment> {
        // Returns early on empty input, so the DAOs are never queried with an empty id list.
        if (entities.isEmpty()) return emptyList()
        val ids = entities.map { it.id }
        // Two queries cover all moments at once; grouping by momentId lets each entity pick its
        // own rows, and a missing key yields an empty list.
        val comments = db.commentDao().getByMomentIds(ids).groupBy { it.momentId }
        val likes = db.likeDao().getByMomentIds(ids).groupBy { it.momentId }
        // Input order is preserved; comments are sorted ascending by createdAt, while likes keep
        // the order the DAO returned.
        return entities.map { e ->
            e.toModel(
                comments = comments[e.id].orEmpty().sortedBy { it.createdAt }.map { it.toModel() },
                likes = likes[e.id].orEmpty().map { it.toModel() },
            )
        }
    }

    // ── 动态 ──

    /** 保存（或覆盖同 id 的）动态，连同其中已有的评论和点赞 */
    fun saveMoment(context: Context, moment: Moment) {
        val db = db(context)
        // The moment row is replaced; comments or likes already stored but absent from moment are
        // not deleted here.
        db.momentDao().upsert(moment.toEntity())
        if (moment.comments.isNotEmpty()) {
            db.commentDao().upsertAll(moment.comments.map { it.toEntity(moment.id) })
        }
        // Comments are written as one batch, but likes are inserted one at a time.
        for (like in moment.likes) db.likeDao().insert(like.toEntity(moment.id))
    }

    /** 导入备份中的一条动态（同 id 覆盖） */
    fun importMoment(context: Context, moment: Moment) = saveMoment(context, moment)

    fun getMomentById(context: Context, momentId: String): Moment? {
        val db = db(context)
        val entity = db.momentDao().getById(momentId) ?: return null
        // assemble returns one model per entity, so first() on a single-entity list always has an
        // element.
        return assemble(db, listOf(entity)).first()
    }

    /** 某会话的动态，加上用户发的全部动态，新的在前（含隐藏的） */
    fun getMomentsByConversation(context: Context, conversationId: String): List<Moment> {
        val db = db(context)
        // assemble keeps the DAO's row order, so the ordering comes from the query.
        return assemble(db, db.momentDao().getByConversation(conversationId))
    }

    /** 全部动态（含隐藏的） */
    fun getAllMoments(context: Context): List<Moment> {
        val db = db(context)
        return assemble(db, db.momentDao().getAll())
    }

    /** 全部动态，新的在前 */
    fun getAllMomentsSorted(context: Context): List<Moment> =
        getAllMoments(context).sortedByDescending { it.createdAt }

    /** 被隐藏的动态；conversationId 为空时取全部会话的 */
    fun getHiddenMoments(context: Context, conversationId: String): List<Moment> {
        // An empty id selects every conversation, sorted newest first; otherwise the
        // per-conversation list is used.
        val moments = if (conversationId.isEmpty()) getAllMomentsSorted(context)
        else getMomentsByConversation(context, conversationId)
        return moments.filter { it.hidden }
    }

    fun setMomentHidden(context: Context, momentId: String, hidden: Boolean) {
        val db = db(context)
        // An unknown id is ignored silently.
        val entity = db.momentDao().getById(momentId) ?: return
        db.momentDao().upsert(entity.copy(hidden = hidden))
    }

    // ── 点赞与评论 ──

    /** 同一作者已赞过则取消，否则点赞 */
    fun toggleLike(context: Context, momentId: String, like: MomentLike) {
        val db = db(context)
        // "Already liked" means any like on this moment with the same authorId, so a second toggle
        // by that author removes it.
        val liked = db.likeDao().getByMomentIds(listOf(momentId)).any { it.authorId == like.authorId }
        if (liked) {
            // Unliking neither records nor removes an interaction notice.
            db.likeDao().delete(momentId, like.authorId)
            return
        }
        db.likeDao().insert(like.toEntity(momentId))
        // A TA liking the user's moment becomes an interaction notice.
        val moment = db.momentDao().getById(momentId) ?: return
        // Entities store authorType as the enum name string, hence the comparison with USER.name.
        if (like.authorType == AuthorType.TA && moment.authorType == AuthorType.USER.name) {
            recordInteraction(context, db, moment, like.authorId, like.authorName, CircleInteractionType.LIKE, "")
        }
    }

    fun addComment(context: Context, momentId: String, comment: MomentComment) {
        val db = db(context)
        // The comment is saved for every author before any notice logic runs.
        db.commentDao().upsertAll(listOf(comment.toEntity(momentId)))
        if (comment.authorType != AuthorType.TA) return
        val moment = db.momentDao().getById(momentId) ?: return
        // A TA reply to a user comment is a REPLY; a TA comment on the user's moment is a COMMENT.
        val parent = if (comment.parentCommentId.isNotEmpty()) {
            // The parent is searched only among this moment's comments. An id that is not found
            // leaves parent null, which then falls into the top-level COMMENT test.
            db.commentDao().getByMomentIds(listOf(momentId)).find { it.id == comment.parentCommentId }
        } else null
        // For example, a TA replying to another TA's comment, or commenting top-level on a TA
        // moment, matches neither branch and returns without a notice.
        val type = when {
            parent != null && parent.authorType == AuthorType.USER.name -> CircleInteractionType.REPLY
            parent == null && moment.authorType == AuthorType.USER.name -> CircleInteractionType.COMMENT
            else -> return
        }
        recordInteraction(context, db, moment, comment.authorId, comment.authorName, type, comment.content)
    }

    // ── 互动通知 ──

    private fun recordInteraction(
        context: Context,
        db: CircleDb,
        moment: MomentEntity,
        actorId: String,
        actorName: String,
        type: CircleInteractionType,
        content: String,
    ) {
        // The notice belongs to the acting TA's conversation; the moment's own is the fallback.
        val conversationId = DataStore.getConversationsByTaId(context, actorId).firstOrNull()?.id
            ?: moment.conversationId
        val interaction = CircleInteraction(
            id = generateId(),
            momentId = moment.id,
            momentContent = moment.content,
            actorId = actorId,
            actorName = actorName,
            conversationId = conversationId,
            type = type,
            interactionContent = content,
        )
        // The table is trimmed right after each insert, so it never stays above MAX_INTERACTIONS.
        db.interactionDao().insert(interaction.toEntity())
        db.interactionDao().trimToLimit(MAX_INTERACTIONS)
        // Listeners are notified only after both the insert and the trim have finished.
        DataChangeNotifier.notifyCircleInteractionsChanged()
    }

    /** 全部互动通知，新的在前 */
    fun getInteractions(context: Context): List<CircleInteraction> =
        db(context).interactionDao().getAll().map { it.toModel() }

    fun getUnreadInteractions(context: Context): List<CircleInteraction> =
        db(context).interactionDao().getUnread().map { it.toModel() }

    fun markAllInteractionsRead(context: Context) {
        db(context).interactionDao().markAllRead()
        // Notified after the update so the UI reloads the read state.
        DataChangeNotifier.notifyCircleInteractionsChanged()
    }

    fun importInteraction(context: Context, interaction: CircleInteraction) {
        // Import neither trims nor notifies; call trimInteractions once the import is done.
        db(context).interactionDao().insert(interaction.toEntity())
    }

    /** 只保留最新的 MAX_INTERACTIONS 条互动通知 */
    fun trimInteractions(context: Context) {
        db(context).interactionDao().trimToLimit(MAX_INTERACTIONS)
    }

    /** 迁移前留在 SP 中的事件队列 */
    fun getRecentEvents(context: Context): List<CircleEvent> = CircleDbMigration.getLegacyEvents(context)

    // ── 未读计数 ──

    /** 朋友圈有新动态 / 新互动时 +1，并通知界面刷新 */
    fun incrementUnreadCount(context: Context) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key counts as 0, so the first increment stores 1; apply persists the value
        // asynchronously.
        sp.edit().putInt(KEY_UNREAD_COUNT, sp.getInt(KEY_UNREAD_COUNT, 0) + 1).apply()
        DataChangeNotifier.notifyCircleUnreadChanged()
    }
}
