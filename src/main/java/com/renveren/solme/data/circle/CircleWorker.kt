/*
 * Runs as a background WorkManager job that has each conversation's TA act in the circle feed,
 * either by replying to a user comment, posting a moment, or commenting on or liking a user
 * moment. doWork gathers one target conversation or all of them, drops those whose TA is disabled,
 * and sends each to the forced path or the scheduled path. The scheduled path first checks active
 * hours, chat suppression and an interval-based trigger chance. Both paths try a reply first, then
 * choose between posting and commenting, and only a success records the last circle time through
 * CircleScheduler. Generated items are saved in CircleStore, each saved item bumps the unread
 * count, and one broadcast goes out after the loop.
 */
package com.renveren.solme.data.circle

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentComment
import com.renveren.solme.data.model.MomentLike
import com.renveren.solme.util.SolmeLog
import kotlin.random.Random

class CircleWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "CircleWorker"
        /**
         * When true, the enabled switch, active hours, chat suppression, interval timing and the
         * daily moment limit are all bypassed, because the forced path passes ignoreDailyLimit =
         * true when posting.
         */
        const val KEY_FORCE_GENERATE = "force_generate"
        /**
         * If set, only this conversation is considered; an unknown id yields an empty list, so the
         * job returns success early without broadcasting.
         */
        const val KEY_TARGET_CONVERSATION_ID = "target_conversation_id"
        /**
         * Sent once per run after every conversation has been tried, whether or not anything was
         * written, but not on the early return for an empty list.
         */
        const val ACTION_CIRCLE_UPDATED = "com.renveren.solme.CIRCLE_UPDATED"
    }

    override suspend fun doWork(): Result {
        val forceGenerate = inputData.getBoolean(KEY_FORCE_GENERATE, false)
        val targetConversationId = inputData.getString(KEY_TARGET_CONVERSATION_ID)
        
        SolmeLog.d(TAG, "CircleWorker started, forceGenerate=$forceGenerate, target=$targetConversationId")
        val context = applicationContext
        val now = System.currentTimeMillis()

        val allConversations = if (targetConversationId != null) {
            val conv = DataStore.getConversationById(context, targetConversationId)
            if (conv != null) listOf(conv) else emptyList()
        } else {
            DataStore.getAllConversations(context)
        }
        // Conversations with an empty taId survive this filter, but both processing functions
        // return at once for them, so they never produce circle content.
        val disabledTaIds = DataStore.getDisabledTaIds(context)
        val conversations = if (disabledTaIds.isNotEmpty()) {
            allConversations.filter { it.taId.isEmpty() || it.taId !in disabledTaIds }
        } else allConversations
        // Returning here skips the CIRCLE_UPDATED broadcast, so listeners are only notified when
        // at least one conversation was looked at.
        if (conversations.isEmpty()) {
            SolmeLog.d(TAG, "No conversations, skipping")
            return Result.success()
        }

        SolmeLog.d(TAG, "Processing ${conversations.size} conversations")
        for (conv in conversations) {
            // Each conversation has its own try block, so an exception from storage or generation
            // is logged and the loop moves on to the next conversation.
            try {
                val convId = conv.id
                // Forced runs ignore the per-conversation enabled switch; scheduled runs skip
                // disabled conversations before reading their intervals.
                if (!forceGenerate && !CircleScheduler.isEnabled(context, convId)) continue

                if (!forceGenerate) {
                    val minInterval = CircleScheduler.getMinInterval(context, convId)
                    val maxInterval = CircleScheduler.getMaxInterval(context, convId)
                    processConversation(context, conv, minInterval, maxInterval, now)
                } else {
                    forceProcessConversation(context, conv, now)
                }
            } catch (e: Exception) {
                SolmeLog.e(TAG, "Error processing conversation ${conv.id}", e)
            }
        }

        SolmeLog.d(TAG, "CircleWorker finished")
        
        context.sendBroadcast(Intent(ACTION_CIRCLE_UPDATED))
        SolmeLog.d(TAG, "Sent CIRCLE_UPDATED broadcast")
        
        return Result.success()
    }

    /**
     * Forced variant: it does not check active hours, chat suppression, elapsed time or trigger
     * probability, and any post it makes ignores the daily limit.
     */
    private suspend fun forceProcessConversation(
        context: Context,
        conv: Conversation,
        now: Long
    ) {
        val convId = conv.id
        val taId = conv.taId
        if (taId.isEmpty()) return
        val ta = DataStore.getTAById(context, taId) ?: return
        val taName = ta.name.ifEmpty { conv.title }
        val taAvatar = ta.avatarPath

        val postEnabled = CircleScheduler.isAllowPost(context, convId)
        val commentEnabled = CircleScheduler.isAllowComment(context, convId)
        val replyEnabled = CircleScheduler.isAllowReply(context, convId)

        if (!postEnabled && !commentEnabled && !replyEnabled) {
            return
        }

        var success = false

        // A reply to an open user comment takes priority; when one is written, no post or comment
        // is attempted in the same round.
        if (!success && replyEnabled) {
            success = tryReplyUserComment(context, convId, taId, taName)
        }

        if (!success) {
            val todayCount = CircleScheduler.getTodayMomentCount(context, convId)
            val limit = CircleScheduler.getDailyMomentLimit(context, convId)
            val canPost = postEnabled && todayCount < limit

            // With both post and comment allowed, a 50/50 coin picks which to try first, and the
            // other is tried if the first returns false.
            if (postEnabled && commentEnabled) {
                if (Random.nextDouble() < 0.5) {
                    success = tryPostMoment(context, convId, taId, taName, taAvatar, ignoreDailyLimit = true)
                    if (!success) {
                        SolmeLog.d(TAG, "Force mode: post failed, trying comment")
                        success = tryCommentUserMoment(context, convId, taId, taName)
                    }
                } else {
                    success = tryCommentUserMoment(context, convId, taId, taName)
                    if (!success) {
                        SolmeLog.d(TAG, "Force mode: comment failed, trying post")
                        success = tryPostMoment(context, convId, taId, taName, taAvatar, ignoreDailyLimit = true)
                    }
                }
            } else if (!postEnabled && commentEnabled) {
                success = tryCommentUserMoment(context, convId, taId, taName)
            } else if (postEnabled && !commentEnabled) {
                success = tryPostMoment(context, convId, taId, taName, taAvatar, ignoreDailyLimit = true)
            }
        }

        // The interval clock only restarts on success, so a forced round that produced nothing
        // leaves the scheduled timing unchanged.
        if (success) {
            CircleScheduler.setLastCircleTime(context, convId, now)
        }
    }

    /**
     * Scheduled variant: all gates must pass in order, namely active hours, suppression, TA
     * lookup, minimum interval, random trigger and at least one allowed action, before anything is
     * generated.
     */
    private suspend fun processConversation(
        context: Context,
        conv: Conversation,
        minInterval: Int,
        maxInterval: Int,
        now: Long
    ) {
        val convId = conv.id

        if (!CircleScheduler.isWithinActiveTime(context, convId)) {
            SolmeLog.d(TAG, "Not within active time for $convId, skip")
            return
        }

        // Suppression works at two levels: with the all-interactions setting the conversation is
        // skipped here, otherwise only posting is turned off further down.
        val chatSuppressed = CircleScheduler.isChatSuppressed(context, convId, now)
        if (chatSuppressed && CircleScheduler.isChatSuppressAllInteractions(context, convId)) {
            SolmeLog.d(TAG, "Chat suppress (all interactions) active for $convId, skip")
            return
        }

        val taId = conv.taId
        if (taId.isEmpty()) return
        val ta = DataStore.getTAById(context, taId)
        if (ta == null) {
            SolmeLog.w(TAG, "TA not found: $taId, skipping conversation $convId")
            return
        }
        val taName = ta.name.ifEmpty { conv.title }
        val taAvatar = ta.avatarPath

        // A stored time of zero or less means no earlier interaction, so elapsed becomes
        // Int.MAX_VALUE, which passes the minimum check and gives probability 1.0.
        val lastTime = CircleScheduler.getLastCircleTime(context, convId)
        val elapsedMinutes = if (lastTime > 0) {
            ((now - lastTime) / 60000).toInt()
        } else {
            Int.MAX_VALUE
        }

        // Example: the last action was 45 minutes ago with a 60-minute minimum, so elapsed is 45
        // and this round returns before any random draw.
        if (elapsedMinutes < minInterval) {
            SolmeLog.d(TAG, "Too soon for $convId: elapsed=${elapsedMinutes}min < min=${minInterval}min")
            return
        }

        // Trigger probability ramps linearly from the min interval up to certainty at the max interval
        val probability = if (elapsedMinutes >= maxInterval || maxInterval <= minInterval) {
            1.0
        } else {
            (elapsedMinutes - minInterval).toDouble() / (maxInterval - minInterval).toDouble()
        }

        // Example: elapsed 90, min 60, max 120 gives (90-60)/(120-60) = 0.5, so a draw of 0.7
        // skips this round and 0.3 triggers it; the maxInterval <= minInterval case is forced to
        // 1.0, which also avoids dividing by zero.
        val random = Random.nextDouble()
        if (random >= probability) {
            SolmeLog.d(TAG, "Not triggering for $convId: elapsed=${elapsedMinutes}min, probability=$probability")
            return
        }

        SolmeLog.d(TAG, "Triggering circle interaction for $convId: elapsed=${elapsedMinutes}min, probability=$probability")

        var postEnabled = CircleScheduler.isAllowPost(context, convId)
        if (chatSuppressed && postEnabled) {
            SolmeLog.d(TAG, "Chat suppress (post only) active for $convId, posting paused")
            postEnabled = false
        }
        val commentEnabled = CircleScheduler.isAllowComment(context, convId)
        val replyEnabled = CircleScheduler.isAllowReply(context, convId)
        // The stored value is a percentage; for example 30 becomes 0.3, the chance of trying a
        // post before a comment when both are possible.
        val triggerProb = CircleScheduler.getPostProbability(context, convId) / 100.0

        if (!postEnabled && !commentEnabled && !replyEnabled) {
            SolmeLog.d(TAG, "All interactions disabled for $convId, skip")
            return
        }

        var success = false

        if (!success && replyEnabled) {
            success = tryReplyUserComment(context, convId, taId, taName)
        }

        if (!success) {
            val todayCount = CircleScheduler.getTodayMomentCount(context, convId)
            val limit = CircleScheduler.getDailyMomentLimit(context, convId)
            // canPost combines the suppression-adjusted post flag with the daily count; for
            // example limit 3 and 3 moments already today makes it false, so the round can only
            // comment.
            val canPost = postEnabled && todayCount < limit

            if (!canPost && commentEnabled) {
                success = tryCommentUserMoment(context, convId, taId, taName)
            } else if (canPost && !commentEnabled) {
                success = tryPostMoment(context, convId, taId, taName, taAvatar)
            } else if (!canPost && !commentEnabled) {
                SolmeLog.d(TAG, "No post/comment allowed for $convId")
            } else {
                if (Random.nextDouble() < triggerProb) {
                    success = tryPostMoment(context, convId, taId, taName, taAvatar)
                    if (!success) {
                        SolmeLog.d(TAG, "Post failed, trying comment")
                        success = tryCommentUserMoment(context, convId, taId, taName)
                    }
                } else {
                    success = tryCommentUserMoment(context, convId, taId, taName)
                    if (!success) {
                        SolmeLog.d(TAG, "No commentable user moment for $convId, skip round (no fallback post)")
                    }
                }
            }
        }

        if (success) {
            CircleScheduler.setLastCircleTime(context, convId, now)
            SolmeLog.d(TAG, "Circle interaction completed for $convId")
        }
    }

    /**
     * Post permission is checked again here from CircleScheduler rather than taken from the
     * caller, and the daily limit is enforced unless ignoreDailyLimit is set.
     */
    private suspend fun tryPostMoment(
        context: Context,
        conversationId: String,
        taId: String,
        taName: String,
        taAvatar: String,
        ignoreDailyLimit: Boolean = false
    ): Boolean {
        if (!CircleScheduler.isAllowPost(context, conversationId)) {
            SolmeLog.d(TAG, "Post not allowed for $conversationId, skip")
            return false
        }

        val limit = CircleScheduler.getDailyMomentLimit(context, conversationId)
        val todayCount = CircleScheduler.getTodayMomentCount(context, conversationId)
        if (!ignoreDailyLimit && todayCount >= limit) {
            SolmeLog.d(TAG, "Daily moment limit reached for $conversationId ($todayCount/$limit)")
            return false
        }

        SolmeLog.d(TAG, "Posting moment for $conversationId")

        val result = CircleMessageGenerator.generateMoment(context, conversationId)

        // A declined generation is still saved as a visible moment and returns true, so the caller
        // restarts the interval clock, but the daily moment count is not increased.
        if (result.declined) {
            SolmeLog.d(TAG, "TA declined to post moment for $conversationId, but saving for visibility")
            val moment = Moment(
                id = CircleStore.generateId(),
                authorId = taId,
                authorType = AuthorType.TA,
                authorName = taName,
                authorAvatar = taAvatar,
                content = result.content,
                thinking = result.thinking,
                osPrompt = result.osPrompt,
                createdAt = System.currentTimeMillis(),
                conversationId = conversationId,
                taId = taId
            )
            CircleStore.saveMoment(context, moment)
            CircleStore.incrementUnreadCount(context)
            return true
        }

        val moment = Moment(
            id = CircleStore.generateId(),
            authorId = taId,
            authorType = AuthorType.TA,
            authorName = taName,
            authorAvatar = taAvatar,
            content = result.content,
            thinking = result.thinking,
            osPrompt = result.osPrompt,
            createdAt = System.currentTimeMillis(),
            conversationId = conversationId,
            taId = taId
        )
        CircleStore.saveMoment(context, moment)
        CircleStore.incrementUnreadCount(context)
        // Only accepted posts count toward the daily limit that tryPostMoment and the callers'
        // canPost check read.
        CircleScheduler.incrementTodayMomentCount(context, conversationId)

        SolmeLog.d(TAG, "TA posted moment: ${result.content.take(50)}")
        return true
    }

    /**
     * Collects the non-empty names of every TA; isEligibleForTa uses them to decide whether
     * content is addressed to particular TAs.
     */
    private fun getValidMentionedNames(context: Context): Set<String> {
        return DataStore.getAllTAs(context).map { it.name }.filter { it.isNotEmpty() }.toSet()
    }

    private fun isEligibleForTa(
        content: String,
        createdAt: Long,
        taName: String,
        validMentionedNames: Set<String>,
        windowHours: Int
    ): Boolean {
        val validMentioned = validMentionedNames.filter { content.contains("@$it") }
        if (validMentioned.isNotEmpty()) {
            return validMentioned.contains(taName)
        }
        return System.currentTimeMillis() - createdAt <= windowHours * 3600 * 1000L
    }

    private suspend fun tryCommentUserMoment(
        context: Context,
        conversationId: String,
        taId: String,
        taName: String
    ): Boolean {
        if (!CircleScheduler.isAllowComment(context, conversationId)) {
            SolmeLog.d(TAG, "Comment not allowed for $conversationId, skip")
            return false
        }

        val validMentionedNames = getValidMentionedNames(context)
        val naturalWindow = CircleScheduler.getNaturalMomentWindowHours(context, conversationId)
        val moments = CircleStore.getMomentsByConversation(context, conversationId)
        // A candidate must be a visible user moment that this TA has neither commented on nor
        // liked and that passes the mention and moment-window rule.
        val eligibleMoments = moments
            .filter { it.authorType == AuthorType.USER }
            .filter { !it.hidden }
            .filter { moment ->
                moment.comments.none { it.authorId == taId } &&
                moment.likes.none { it.authorId == taId }
            }
            .filter { isEligibleForTa(it.content, it.createdAt, taName, validMentionedNames, naturalWindow) }

        if (eligibleMoments.isEmpty()) {
            SolmeLog.d(TAG, "No eligible uninteracted user moments for $conversationId")
            return false
        }

        // A moment that mentions this TA is preferred; otherwise the first eligible one in the
        // order CircleStore returned is used.
        val userMoment = eligibleMoments.firstOrNull { it.content.contains("@$taName") }
            ?: eligibleMoments.first()
        SolmeLog.d(TAG, "Commenting on user moment: ${userMoment.content.take(30)}")

        val result = CircleMessageGenerator.generateComment(
            context, conversationId, userMoment
        )

        // A declined comment returns false, which the scheduled path treats as no comment target
        // and the forced path answers by trying a post.
        if (result.declined) {
            SolmeLog.d(TAG, "TA declined to comment for $conversationId")
            return false
        }

        // For a LIKE result, the like is stored only if liking is allowed, and any non-blank text
        // is also added as a comment; it fails only when there is no text and liking is not
        // allowed. toggleLike adds a like here because the eligibility filter already excluded
        // moments this TA had liked. A like with text raises the unread count twice.
        if (result.action == CircleAction.LIKE) {
            if (result.content.isBlank() && !CircleScheduler.isAllowLike(context, conversationId)) {
                SolmeLog.d(TAG, "Like not allowed and no comment text for $conversationId")
                return false
            }
            if (CircleScheduler.isAllowLike(context, conversationId)) {
                val like = MomentLike(taId, AuthorType.TA, taName, result.thinking, result.osPrompt)
                CircleStore.toggleLike(context, userMoment.id, like)
                CircleStore.incrementUnreadCount(context)
                SolmeLog.d(TAG, "TA liked user moment: ${userMoment.id}")
            }
            if (result.content.isNotBlank()) {
                val comment = MomentComment(
                    CircleStore.generateId(), taId, AuthorType.TA, taName,
                    result.content, result.thinking, result.osPrompt, System.currentTimeMillis()
                )
                CircleStore.addComment(context, userMoment.id, comment)
                CircleStore.incrementUnreadCount(context)
                SolmeLog.d(TAG, "TA commented on user moment: ${result.content.take(50)}")
            }
        } else {
            val comment = MomentComment(
                CircleStore.generateId(), taId, AuthorType.TA, taName,
                result.content, result.thinking, result.osPrompt, System.currentTimeMillis()
            )
            CircleStore.addComment(context, userMoment.id, comment)
            CircleStore.incrementUnreadCount(context)
            SolmeLog.d(TAG, "TA commented on user moment: ${result.content.take(50)}")
        }
        return true
    }

    /**
     * Works through moments in store order and writes at most one reply per call, returning true
     * at the first reply that is written. A declined generation moves on to the next candidate, so
     * one call may ask the generator several times.
     */
    private suspend fun tryReplyUserComment(
        context: Context,
        conversationId: String,
        taId: String,
        taName: String
    ): Boolean {
        if (!CircleScheduler.isAllowReply(context, conversationId)) {
            SolmeLog.d(TAG, "Reply not allowed for $conversationId, skip")
            return false
        }

        val moments = CircleStore.getMomentsByConversation(context, conversationId)
        val validMentionedNames = getValidMentionedNames(context)
        // Replies use the comment window from CircleScheduler, which is a separate setting from
        // the moment window used when commenting.
        val naturalWindow = CircleScheduler.getNaturalCommentWindowHours(context, conversationId)
        SolmeLog.d(TAG, "tryReplyUserComment: ${moments.size} moments found for $conversationId")
        for (moment in moments) {
            SolmeLog.d(TAG, "  moment ${moment.id.take(8)} author=${moment.authorType} comments=${moment.comments.size}")
            for (c in moment.comments) {
                SolmeLog.d(TAG, "    comment ${c.id.take(8)} author=${c.authorType} parent=${c.parentCommentId.take(8)}")
            }
            // The first pass takes user comments on any moment, whatever its author, and skips
            // those that already have a TA reply, from any TA, linked through parentCommentId.
            val userComments = moment.comments.filter { it.authorType == AuthorType.USER }
            for (userComment in userComments) {
                val alreadyReplied = moment.comments.any {
                    it.parentCommentId == userComment.id && it.authorType == AuthorType.TA
                }
                if (alreadyReplied) continue
                if (!isEligibleForTa(userComment.content, userComment.createdAt, taName, validMentionedNames, naturalWindow)) continue
                SolmeLog.d(TAG, "Replying to user comment on TA's moment: ${userComment.content.take(30)}")
                val result = CircleMessageGenerator.generateReply(context, conversationId, moment, userComment)
                if (result.declined) {
                    SolmeLog.d(TAG, "TA declined to reply for $conversationId")
                    continue
                }
                val reply = MomentComment(
                    CircleStore.generateId(), taId, AuthorType.TA, taName,
                    result.content, result.thinking, result.osPrompt, System.currentTimeMillis(),
                    userComment.id
                )
                CircleStore.addComment(context, moment.id, reply)
                CircleStore.incrementUnreadCount(context)
                SolmeLog.d(TAG, "TA replied to user comment: ${result.content.take(50)}")
                return true
            }
            // The second pass covers only user-authored moments and looks at user replies whose
            // parent is a TA comment, using the same already-replied and eligibility checks.
            if (moment.authorType != AuthorType.USER) continue
            val taComments = moment.comments.filter { it.authorType == AuthorType.TA }
            for (taComment in taComments) {
                val userReplies = moment.comments.filter {
                    it.parentCommentId == taComment.id && it.authorType == AuthorType.USER
                }
                for (userReply in userReplies) {
                    val alreadyReplied = moment.comments.any {
                        it.parentCommentId == userReply.id && it.authorType == AuthorType.TA
                    }
                    if (alreadyReplied) continue
                    if (!isEligibleForTa(userReply.content, userReply.createdAt, taName, validMentionedNames, naturalWindow)) continue
                    SolmeLog.d(TAG, "Replying to user's reply on user's moment: ${userReply.content.take(30)}")
                    val result = CircleMessageGenerator.generateReply(context, conversationId, moment, userReply)
                    if (result.declined) {
                        SolmeLog.d(TAG, "TA declined to reply for $conversationId")
                        continue
                    }
                    // The reply carries userReply.id as its parent, which is what the
                    // alreadyReplied checks match on later runs, so the same user reply is not
                    // answered twice.
                    val reply = MomentComment(
                        CircleStore.generateId(), taId, AuthorType.TA, taName,
                        result.content, result.thinking, result.osPrompt, System.currentTimeMillis(),
                        userReply.id
                    )
                    CircleStore.addComment(context, moment.id, reply)
                    CircleStore.incrementUnreadCount(context)
                    SolmeLog.d(TAG, "TA replied to user's reply: ${result.content.take(50)}")
                    return true
                }
            }
        }
        // Reached when no candidate passed the checks or every generation was declined; the caller
        // then goes on to posting or commenting.
        SolmeLog.d(TAG, "No unreplied user comments for $conversationId")
        return false
    }
}
