/*
 * Converts between Room entities and domain models in both directions. Enums are stored as their
 * name strings and restored with valueOf. A moment entity holds no comments or likes. Its toModel
 * takes them as separately loaded lists, and each comment or like gets the owning moment id when
 * turned into an entity.
 */
@file:JvmName("CircleDbKt")

package com.renveren.solme.data.local.circle

import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.CircleInteraction
import com.renveren.solme.data.model.CircleInteractionType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentComment
import com.renveren.solme.data.model.MomentLike

// ──────────────────── Entity ↔ Model 转换 ────────────────────

fun MomentEntity.toModel(
    comments: List<MomentComment>,
    likes: List<MomentLike>,
): Moment = Moment(
    id = id,
    authorId = authorId,
    authorType = AuthorType.valueOf(authorType),
    authorName = authorName,
    authorAvatar = authorAvatar,
    content = content,
    thinking = thinking,
    osPrompt = osPrompt,
    createdAt = createdAt,
    conversationId = conversationId,
    taId = taId,
    likes = likes,
    comments = comments,
    hidden = hidden,
)

/**
 * The comments and likes lists are dropped here. Callers must persist them with
 * toEntity(momentId), as CircleDbMigration does.
 */
fun Moment.toEntity() = MomentEntity(
    id = id,
    authorId = authorId,
    authorType = authorType.name,
    authorName = authorName,
    authorAvatar = authorAvatar,
    content = content,
    thinking = thinking,
    osPrompt = osPrompt,
    createdAt = createdAt,
    conversationId = conversationId,
    taId = taId,
    hidden = hidden,
)

/**
 * valueOf throws IllegalArgumentException when the stored string matches no AuthorType constant,
 * for example after a constant is renamed. The same holds for every toModel here.
 */
fun MomentCommentEntity.toModel() = MomentComment(
    id = id,
    authorId = authorId,
    authorType = AuthorType.valueOf(authorType),
    authorName = authorName,
    content = content,
    thinking = thinking,
    osPrompt = osPrompt,
    createdAt = createdAt,
    parentCommentId = parentCommentId,
)

/**
 * The model does not carry its moment id, so the caller supplies the owning moment's id to link
 * the row.
 */
fun MomentComment.toEntity(momentId: String) = MomentCommentEntity(
    id = id,
    momentId = momentId,
    authorId = authorId,
    authorType = authorType.name,
    authorName = authorName,
    content = content,
    thinking = thinking,
    osPrompt = osPrompt,
    createdAt = createdAt,
    parentCommentId = parentCommentId,
)

/**
 * The moment id in the entity is not copied into the model, so the link exists only in storage.
 */
fun MomentLikeEntity.toModel() = MomentLike(
    authorId = authorId,
    authorType = AuthorType.valueOf(authorType),
    authorName = authorName,
    thinking = thinking,
    osPrompt = osPrompt,
    createdAt = createdAt,
)

fun MomentLike.toEntity(momentId: String) = MomentLikeEntity(
    momentId = momentId,
    authorId = authorId,
    authorType = authorType.name,
    authorName = authorName,
    thinking = thinking,
    osPrompt = osPrompt,
    createdAt = createdAt,
)

/**
 * The stored type string must match a CircleInteractionType constant exactly, or valueOf throws.
 */
fun CircleInteractionEntity.toModel() = CircleInteraction(
    id = id,
    momentId = momentId,
    momentContent = momentContent,
    actorId = actorId,
    actorName = actorName,
    conversationId = conversationId,
    type = CircleInteractionType.valueOf(type),
    interactionContent = interactionContent,
    timestamp = timestamp,
    read = read,
)

/**
 * The read flag is copied as is, so notifications that were already seen stay marked read after a
 * round trip.
 */
fun CircleInteraction.toEntity() = CircleInteractionEntity(
    id = id,
    momentId = momentId,
    momentContent = momentContent,
    actorId = actorId,
    actorName = actorName,
    conversationId = conversationId,
    type = type.name,
    interactionContent = interactionContent,
    timestamp = timestamp,
    read = read,
)
