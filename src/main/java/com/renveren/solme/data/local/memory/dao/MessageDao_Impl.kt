/*
 * Implements MessageDao against the `messages` table of a RoomDatabase. Each call becomes one
 * SQLite statement, run on a connection obtained through performSuspending. Inserts go through two
 * adapters that share the same sixteen-column binding and differ only in how they handle
 * conflicts. Reads prepare a SELECT, bind the session or id, and map each row back into a
 * MessageEntity by column name. Most queries are keyed by session_id and ordered or bounded by
 * seq, so callers page, slice and delete a conversation by seq ranges. Every read runs read-only
 * outside a transaction, and every write runs inside one.
 */
package com.renveren.solme.data.local.memory.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.renveren.solme.data.local.memory.entity.MessageEntity
import kotlin.reflect.KClass

/**
 * Holds the database handle and two insert adapters, all final and set once in init. Every suspend
 * method reaches SQLite only through __db and keeps no state of its own between calls.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Every method passes this database to performSuspending, which supplies the connection and, for
   * writes, the surrounding transaction.
   */
  private val __db: RoomDatabase

  /**
   * Adapter for insert and insertAll. Its INSERT OR ABORT makes a constraint conflict fail the
   * statement with an exception instead of changing the existing row.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  /**
   * Adapter for insertIgnore. It has the same columns and binding, but INSERT OR IGNORE makes a
   * conflicting row be skipped silently.
   */
  private val __insertAdapterOfMessageEntity_1: EntityInsertAdapter<MessageEntity>
  /**
   * Both adapters are built once here, so their SQL text and bind functions are reused by every
   * insert call instead of being recreated.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // Placeholders are positional, so the n-th ? must line up with the n-th column listed.
      // nullif(?, 0) sends an id of 0 as NULL so that SQLite assigns a new id. For example, id 0
      // gets a fresh id, while id 42 is inserted as 42.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `messages` (`id`,`session_id`,`seq`,`role`,`content`,`created_at`,`token_count`,`input_tokens`,`output_tokens`,`thinking_tokens`,`thinking_content`,`thinking_duration_ms`,`os_content`,`images`,`message_type`,`sticker_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the entity in the column order of createQuery, with index 1 as id and 16 as
      // sticker_id. Non-null properties are bound directly. Each nullable property is read once
      // into a local and bound either as NULL or as its value, because SQLiteStatement has no
      // nullable binders.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        // The raw id goes in even when it is 0. The nullif in the SQL, not this code, is what
        // turns 0 into an assigned id.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindLong(3, entity.seq)
        statement.bindText(4, entity.role)
        statement.bindText(5, entity.content)
        statement.bindLong(6, entity.createdAt)
        // Int? token counts are widened to Long because the statement binds only 64-bit integers.
        // Widening from Int never changes the value.
        val _tmpTokenCount: Int? = entity.tokenCount
        if (_tmpTokenCount == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTokenCount.toLong())
        }
        val _tmpInputTokens: Int? = entity.inputTokens
        if (_tmpInputTokens == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpInputTokens.toLong())
        }
        val _tmpOutputTokens: Int? = entity.outputTokens
        if (_tmpOutputTokens == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpOutputTokens.toLong())
        }
        val _tmpThinkingTokens: Int? = entity.thinkingTokens
        if (_tmpThinkingTokens == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpThinkingTokens.toLong())
        }
        // Nullable text follows the same null-or-value rule. An empty string is bound as empty
        // text, which stays distinct from NULL when read back.
        val _tmpThinkingContent: String? = entity.thinkingContent
        if (_tmpThinkingContent == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpThinkingContent)
        }
        val _tmpThinkingDurationMs: Long? = entity.thinkingDurationMs
        if (_tmpThinkingDurationMs == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpThinkingDurationMs)
        }
        val _tmpOsContent: String? = entity.osContent
        if (_tmpOsContent == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpOsContent)
        }
        val _tmpImages: String? = entity.images
        if (_tmpImages == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpImages)
        }
        // message_type is non-null on the entity, so it is bound directly, unlike its nullable
        // neighbours at positions 14 and 16.
        statement.bindText(15, entity.messageType)
        val _tmpStickerId: String? = entity.stickerId
        if (_tmpStickerId == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpStickerId)
        }
      }
    }
    // This adapter has the same column list and bind body as the first and differs only in OR
    // IGNORE. A change to the messages columns therefore has to be made in both queries and both
    // bind functions.
    this.__insertAdapterOfMessageEntity_1 = object : EntityInsertAdapter<MessageEntity>() {
      // With OR IGNORE, a row that would break a uniqueness or key constraint is dropped without
      // error. The statement then changes zero rows, which the insert helper turns into its
      // not-inserted result.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `messages` (`id`,`session_id`,`seq`,`role`,`content`,`created_at`,`token_count`,`input_tokens`,`output_tokens`,`thinking_tokens`,`thinking_content`,`thinking_duration_ms`,`os_content`,`images`,`message_type`,`sticker_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // The binding matches the ABORT adapter position for position. Keep the two in step, or one
      // insert path will store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindLong(3, entity.seq)
        statement.bindText(4, entity.role)
        statement.bindText(5, entity.content)
        statement.bindLong(6, entity.createdAt)
        val _tmpTokenCount: Int? = entity.tokenCount
        if (_tmpTokenCount == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTokenCount.toLong())
        }
        val _tmpInputTokens: Int? = entity.inputTokens
        if (_tmpInputTokens == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpInputTokens.toLong())
        }
        val _tmpOutputTokens: Int? = entity.outputTokens
        if (_tmpOutputTokens == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpOutputTokens.toLong())
        }
        val _tmpThinkingTokens: Int? = entity.thinkingTokens
        if (_tmpThinkingTokens == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpThinkingTokens.toLong())
        }
        val _tmpThinkingContent: String? = entity.thinkingContent
        if (_tmpThinkingContent == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpThinkingContent)
        }
        val _tmpThinkingDurationMs: Long? = entity.thinkingDurationMs
        if (_tmpThinkingDurationMs == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpThinkingDurationMs)
        }
        val _tmpOsContent: String? = entity.osContent
        if (_tmpOsContent == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpOsContent)
        }
        val _tmpImages: String? = entity.images
        if (_tmpImages == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpImages)
        }
        statement.bindText(15, entity.messageType)
        val _tmpStickerId: String? = entity.stickerId
        if (_tmpStickerId == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpStickerId)
        }
      }
    }
  }

  /**
   * Inserts one message in a write transaction and returns the id reported by insertAndReturnId,
   * which is the new row's id. A conflict throws under OR ABORT, and the transaction is rolled
   * back, so nothing is written.
   */
  public override suspend fun insert(message: MessageEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMessageEntity.insertAndReturnId(_connection, message)
  }

  /**
   * Works like insert but uses the OR IGNORE adapter. A conflicting message is skipped rather than
   * throwing, and because no row changed, insertAndReturnId returns -1. Callers can test for -1 to
   * tell a skipped duplicate from a fresh insert.
   */
  public override suspend fun insertIgnore(message: MessageEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity_1.insertAndReturnId(_connection, message)
  }

  /**
   * Inserts the list in order inside one transaction and returns the new ids in the same order as
   * the input. Because the adapter aborts on conflict, one bad entity throws and the whole batch
   * is rolled back. An empty list returns an empty list.
   */
  public override suspend fun insertAll(messages: List<MessageEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insertAndReturnIdsList(_connection, messages)
  }

  /**
   * Loads a whole session in conversation order, oldest seq first. A session with no rows gives an
   * empty list rather than null.
   */
  public override suspend fun getAllBySession(sessionId: String): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE session_id = ? ORDER BY seq ASC"
    // The arguments true and false mean a read-only connection and no transaction, since a single
    // SELECT needs none.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are 1-based, and sessionId fills the single ? in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // Column positions are resolved by name once, before the loop, so SELECT * may return
        // columns in any order. A column missing from the table makes getColumnIndexOrThrow throw
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "token_count")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfThinkingContent: Int = getColumnIndexOrThrow(_stmt, "thinking_content")
        val _columnIndexOfThinkingDurationMs: Int = getColumnIndexOrThrow(_stmt, "thinking_duration_ms")
        val _columnIndexOfOsContent: Int = getColumnIndexOrThrow(_stmt, "os_content")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "message_type")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "sticker_id")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step() returns true while a row is available and false after the last one, so the loop
        // appends one entity per matching row.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          // id, session_id, seq, role, content and created_at are read without a null check
          // because the entity declares them non-null.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Nullable integer columns are tested with isNull first. getLong on a NULL column yields
          // 0, which would make a missing count look like a real zero.
          val _tmpTokenCount: Int?
          if (_stmt.isNull(_columnIndexOfTokenCount)) {
            _tmpTokenCount = null
          } else {
            // The value is narrowed with toInt. A value written by this class started as an Int,
            // so it comes back unchanged.
            _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          }
          val _tmpInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfInputTokens)) {
            _tmpInputTokens = null
          } else {
            _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          }
          val _tmpOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfOutputTokens)) {
            _tmpOutputTokens = null
          } else {
            _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          }
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpThinkingContent: String?
          if (_stmt.isNull(_columnIndexOfThinkingContent)) {
            // Nullable text columns use the same test, so NULL maps to null and an empty string
            // stays an empty string.
            _tmpThinkingContent = null
          } else {
            _tmpThinkingContent = _stmt.getText(_columnIndexOfThinkingContent)
          }
          val _tmpThinkingDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfThinkingDurationMs)) {
            _tmpThinkingDurationMs = null
          } else {
            // thinking_duration_ms is a Long end to end, so unlike the token counts it needs no
            // narrowing.
            _tmpThinkingDurationMs = _stmt.getLong(_columnIndexOfThinkingDurationMs)
          }
          val _tmpOsContent: String?
          if (_stmt.isNull(_columnIndexOfOsContent)) {
            _tmpOsContent = null
          } else {
            _tmpOsContent = _stmt.getText(_columnIndexOfOsContent)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpMessageType: String
          // message_type is non-null on the entity, so it has no isNull check, unlike sticker_id
          // just below.
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          // Arguments are positional, in the order of the MessageEntity constructor. Reordering
          // the entity's properties would need the same reorder here and in every other read
          // method.
          _item =
              MessageEntity(_tmpId,_tmpSessionId,_tmpSeq,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpThinkingContent,_tmpThinkingDurationMs,_tmpOsContent,_tmpImages,_tmpMessageType,_tmpStickerId)
          _result.add(_item)
        }
        // The list is the lambda's value and therefore the method's result, returned after finally
        // has closed the statement.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest messages first, from the highest seq down, with at most limit rows. With
   * seqs 1 to 10 and limit 3, the list is 10, 9, 8, so a caller that wants chronological order
   * must reverse it.
   */
  public override suspend fun getRecentBySessionDesc(sessionId: String, limit: Int):
      List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE session_id = ? ORDER BY seq DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // limit fills the LIMIT placeholder. SQLite treats a negative limit as no limit, and a
        // limit of 0 yields an empty list.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "token_count")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfThinkingContent: Int = getColumnIndexOrThrow(_stmt, "thinking_content")
        val _columnIndexOfThinkingDurationMs: Int = getColumnIndexOrThrow(_stmt, "thinking_duration_ms")
        val _columnIndexOfOsContent: Int = getColumnIndexOrThrow(_stmt, "os_content")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "message_type")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "sticker_id")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // Rows arrive already in descending seq order, and appending keeps that order in the
        // returned list.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTokenCount: Int?
          if (_stmt.isNull(_columnIndexOfTokenCount)) {
            _tmpTokenCount = null
          } else {
            _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          }
          val _tmpInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfInputTokens)) {
            _tmpInputTokens = null
          } else {
            _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          }
          val _tmpOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfOutputTokens)) {
            _tmpOutputTokens = null
          } else {
            _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          }
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpThinkingContent: String?
          if (_stmt.isNull(_columnIndexOfThinkingContent)) {
            _tmpThinkingContent = null
          } else {
            _tmpThinkingContent = _stmt.getText(_columnIndexOfThinkingContent)
          }
          val _tmpThinkingDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfThinkingDurationMs)) {
            _tmpThinkingDurationMs = null
          } else {
            _tmpThinkingDurationMs = _stmt.getLong(_columnIndexOfThinkingDurationMs)
          }
          val _tmpOsContent: String?
          if (_stmt.isNull(_columnIndexOfOsContent)) {
            _tmpOsContent = null
          } else {
            _tmpOsContent = _stmt.getText(_columnIndexOfOsContent)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          _item =
              MessageEntity(_tmpId,_tmpSessionId,_tmpSeq,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpThinkingContent,_tmpThinkingDurationMs,_tmpOsContent,_tmpImages,_tmpMessageType,_tmpStickerId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages backwards from a seq without including it. It returns rows with seq strictly below
   * beforeSeq, newest first, up to limit rows. With seqs 1 to 10, beforeSeq 8 and limit 3, the
   * result is 7, 6, 5.
   */
  public override suspend fun getBeforeSeqDesc(
    sessionId: String,
    beforeSeq: Long,
    limit: Int,
  ): List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM messages WHERE session_id = ? AND seq < ? ORDER BY seq DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        // beforeSeq is the exclusive upper bound of the seq < ? filter, so the message at that seq
        // is never returned.
        _stmt.bindLong(_argIndex, beforeSeq)
        _argIndex = 3
        // The third parameter is the LIMIT. The binding order must match the order of the ? marks
        // in _sql.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "token_count")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfThinkingContent: Int = getColumnIndexOrThrow(_stmt, "thinking_content")
        val _columnIndexOfThinkingDurationMs: Int = getColumnIndexOrThrow(_stmt, "thinking_duration_ms")
        val _columnIndexOfOsContent: Int = getColumnIndexOrThrow(_stmt, "os_content")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "message_type")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "sticker_id")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // The list keeps the database order, so its last element has the smallest seq. Passing
        // that value, 5 in the example above, as the next beforeSeq continues with 4, 3, 2 without
        // overlap.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTokenCount: Int?
          if (_stmt.isNull(_columnIndexOfTokenCount)) {
            _tmpTokenCount = null
          } else {
            _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          }
          val _tmpInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfInputTokens)) {
            _tmpInputTokens = null
          } else {
            _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          }
          val _tmpOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfOutputTokens)) {
            _tmpOutputTokens = null
          } else {
            _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          }
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpThinkingContent: String?
          if (_stmt.isNull(_columnIndexOfThinkingContent)) {
            _tmpThinkingContent = null
          } else {
            _tmpThinkingContent = _stmt.getText(_columnIndexOfThinkingContent)
          }
          val _tmpThinkingDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfThinkingDurationMs)) {
            _tmpThinkingDurationMs = null
          } else {
            _tmpThinkingDurationMs = _stmt.getLong(_columnIndexOfThinkingDurationMs)
          }
          val _tmpOsContent: String?
          if (_stmt.isNull(_columnIndexOfOsContent)) {
            _tmpOsContent = null
          } else {
            _tmpOsContent = _stmt.getText(_columnIndexOfOsContent)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          _item =
              MessageEntity(_tmpId,_tmpSessionId,_tmpSeq,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpThinkingContent,_tmpThinkingDurationMs,_tmpOsContent,_tmpImages,_tmpMessageType,_tmpStickerId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns everything from startSeq onward, inclusive, oldest first. With seqs 1 to 10 and
   * startSeq 7, the result is 7, 8, 9, 10. A startSeq above the session's maximum gives an empty
   * list.
   */
  public override suspend fun getFromSeq(sessionId: String, startSeq: Long): List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM messages WHERE session_id = ? AND seq >= ? ORDER BY seq ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        // startSeq fills seq >= ?, so the starting message itself is included.
        _stmt.bindLong(_argIndex, startSeq)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "token_count")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfThinkingContent: Int = getColumnIndexOrThrow(_stmt, "thinking_content")
        val _columnIndexOfThinkingDurationMs: Int = getColumnIndexOrThrow(_stmt, "thinking_duration_ms")
        val _columnIndexOfOsContent: Int = getColumnIndexOrThrow(_stmt, "os_content")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "message_type")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "sticker_id")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // There is no LIMIT here, so the list holds every remaining message of the session from
        // startSeq on.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTokenCount: Int?
          if (_stmt.isNull(_columnIndexOfTokenCount)) {
            _tmpTokenCount = null
          } else {
            _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          }
          val _tmpInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfInputTokens)) {
            _tmpInputTokens = null
          } else {
            _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          }
          val _tmpOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfOutputTokens)) {
            _tmpOutputTokens = null
          } else {
            _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          }
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpThinkingContent: String?
          if (_stmt.isNull(_columnIndexOfThinkingContent)) {
            _tmpThinkingContent = null
          } else {
            _tmpThinkingContent = _stmt.getText(_columnIndexOfThinkingContent)
          }
          val _tmpThinkingDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfThinkingDurationMs)) {
            _tmpThinkingDurationMs = null
          } else {
            _tmpThinkingDurationMs = _stmt.getLong(_columnIndexOfThinkingDurationMs)
          }
          val _tmpOsContent: String?
          if (_stmt.isNull(_columnIndexOfOsContent)) {
            _tmpOsContent = null
          } else {
            _tmpOsContent = _stmt.getText(_columnIndexOfOsContent)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          _item =
              MessageEntity(_tmpId,_tmpSessionId,_tmpSeq,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpThinkingContent,_tmpThinkingDurationMs,_tmpOsContent,_tmpImages,_tmpMessageType,_tmpStickerId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns everything strictly before endSeq, oldest first. It is the complement of getFromSeq at
   * the same value. For example, getBeforeSeq(s, 7) and getFromSeq(s, 7) together return every
   * message of s exactly once.
   */
  public override suspend fun getBeforeSeq(sessionId: String, endSeq: Long): List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM messages WHERE session_id = ? AND seq < ? ORDER BY seq ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        // endSeq is exclusive, so a row whose seq equals it is left out.
        _stmt.bindLong(_argIndex, endSeq)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "token_count")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfThinkingContent: Int = getColumnIndexOrThrow(_stmt, "thinking_content")
        val _columnIndexOfThinkingDurationMs: Int = getColumnIndexOrThrow(_stmt, "thinking_duration_ms")
        val _columnIndexOfOsContent: Int = getColumnIndexOrThrow(_stmt, "os_content")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "message_type")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "sticker_id")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // This is unbounded like getFromSeq. A large endSeq loads the whole session before that
        // point into memory.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTokenCount: Int?
          if (_stmt.isNull(_columnIndexOfTokenCount)) {
            _tmpTokenCount = null
          } else {
            _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          }
          val _tmpInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfInputTokens)) {
            _tmpInputTokens = null
          } else {
            _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          }
          val _tmpOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfOutputTokens)) {
            _tmpOutputTokens = null
          } else {
            _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          }
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpThinkingContent: String?
          if (_stmt.isNull(_columnIndexOfThinkingContent)) {
            _tmpThinkingContent = null
          } else {
            _tmpThinkingContent = _stmt.getText(_columnIndexOfThinkingContent)
          }
          val _tmpThinkingDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfThinkingDurationMs)) {
            _tmpThinkingDurationMs = null
          } else {
            _tmpThinkingDurationMs = _stmt.getLong(_columnIndexOfThinkingDurationMs)
          }
          val _tmpOsContent: String?
          if (_stmt.isNull(_columnIndexOfOsContent)) {
            _tmpOsContent = null
          } else {
            _tmpOsContent = _stmt.getText(_columnIndexOfOsContent)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          _item =
              MessageEntity(_tmpId,_tmpSessionId,_tmpSeq,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpThinkingContent,_tmpThinkingDurationMs,_tmpOsContent,_tmpImages,_tmpMessageType,_tmpStickerId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the half-open slice [fromSeq, toSeq) in ascending seq order. fromSeq 3 and toSeq 6
   * return seqs 3, 4, 5. Equal bounds, or fromSeq above toSeq, give an empty list.
   */
  public override suspend fun getRange(
    sessionId: String,
    fromSeq: Long,
    toSeq: Long,
  ): List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM messages WHERE session_id = ? AND seq >= ? AND seq < ? ORDER BY seq ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, fromSeq)
        _argIndex = 3
        // toSeq is the exclusive end bound. It is bound third to match the last ? in _sql.
        _stmt.bindLong(_argIndex, toSeq)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "token_count")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfThinkingContent: Int = getColumnIndexOrThrow(_stmt, "thinking_content")
        val _columnIndexOfThinkingDurationMs: Int = getColumnIndexOrThrow(_stmt, "thinking_duration_ms")
        val _columnIndexOfOsContent: Int = getColumnIndexOrThrow(_stmt, "os_content")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "message_type")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "sticker_id")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // The bounds match deleteRange, so with no writes in between, this loop yields exactly the
        // rows deleteRange would remove for the same arguments.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTokenCount: Int?
          if (_stmt.isNull(_columnIndexOfTokenCount)) {
            _tmpTokenCount = null
          } else {
            _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          }
          val _tmpInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfInputTokens)) {
            _tmpInputTokens = null
          } else {
            _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          }
          val _tmpOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfOutputTokens)) {
            _tmpOutputTokens = null
          } else {
            _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          }
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpThinkingContent: String?
          if (_stmt.isNull(_columnIndexOfThinkingContent)) {
            _tmpThinkingContent = null
          } else {
            _tmpThinkingContent = _stmt.getText(_columnIndexOfThinkingContent)
          }
          val _tmpThinkingDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfThinkingDurationMs)) {
            _tmpThinkingDurationMs = null
          } else {
            _tmpThinkingDurationMs = _stmt.getLong(_columnIndexOfThinkingDurationMs)
          }
          val _tmpOsContent: String?
          if (_stmt.isNull(_columnIndexOfOsContent)) {
            _tmpOsContent = null
          } else {
            _tmpOsContent = _stmt.getText(_columnIndexOfOsContent)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          _item =
              MessageEntity(_tmpId,_tmpSessionId,_tmpSeq,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpThinkingContent,_tmpThinkingDurationMs,_tmpOsContent,_tmpImages,_tmpMessageType,_tmpStickerId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest seq in a session, or null when the session has none. For example, seqs 2,
   * 5 and 9 give 9. The aggregate yields one row even for an empty session, holding NULL, and the
   * isNull check turns that into null.
   */
  public override suspend fun getMaxSeq(sessionId: String): Long? {
    val _sql: String = "SELECT MAX(seq) FROM messages WHERE session_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of messages in a session. COUNT(*) yields one row even with no matches, so
   * an empty session reads as 0 from that row.
   */
  public override suspend fun count(sessionId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE session_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT comes back as a 64-bit value and is narrowed to Int to fit the return type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by id regardless of session and returns null when no row matches. Only
   * the first row stepped is mapped, so at most one entity comes back.
   */
  public override suspend fun getById(id: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // id is bound as a Long to the only ? in the query.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "token_count")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfThinkingContent: Int = getColumnIndexOrThrow(_stmt, "thinking_content")
        val _columnIndexOfThinkingDurationMs: Int = getColumnIndexOrThrow(_stmt, "thinking_duration_ms")
        val _columnIndexOfOsContent: Int = getColumnIndexOrThrow(_stmt, "os_content")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "message_type")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "sticker_id")
        // A single step decides between a mapped entity and null, in place of the loop the list
        // queries use.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTokenCount: Int?
          if (_stmt.isNull(_columnIndexOfTokenCount)) {
            _tmpTokenCount = null
          } else {
            _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          }
          val _tmpInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfInputTokens)) {
            _tmpInputTokens = null
          } else {
            _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          }
          val _tmpOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfOutputTokens)) {
            _tmpOutputTokens = null
          } else {
            _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          }
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpThinkingContent: String?
          if (_stmt.isNull(_columnIndexOfThinkingContent)) {
            _tmpThinkingContent = null
          } else {
            _tmpThinkingContent = _stmt.getText(_columnIndexOfThinkingContent)
          }
          val _tmpThinkingDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfThinkingDurationMs)) {
            _tmpThinkingDurationMs = null
          } else {
            _tmpThinkingDurationMs = _stmt.getLong(_columnIndexOfThinkingDurationMs)
          }
          val _tmpOsContent: String?
          if (_stmt.isNull(_columnIndexOfOsContent)) {
            _tmpOsContent = null
          } else {
            _tmpOsContent = _stmt.getText(_columnIndexOfOsContent)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          _result =
              MessageEntity(_tmpId,_tmpSessionId,_tmpSeq,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpThinkingContent,_tmpThinkingDurationMs,_tmpOsContent,_tmpImages,_tmpMessageType,_tmpStickerId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the message with the highest seq in the session, or null for an empty session. It is
   * the same row getRecentBySessionDesc(sessionId, 1) would return, but given directly rather than
   * inside a list.
   */
  public override suspend fun getLastBySession(sessionId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE session_id = ? ORDER BY seq DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfTokenCount: Int = getColumnIndexOrThrow(_stmt, "token_count")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfThinkingContent: Int = getColumnIndexOrThrow(_stmt, "thinking_content")
        val _columnIndexOfThinkingDurationMs: Int = getColumnIndexOrThrow(_stmt, "thinking_duration_ms")
        val _columnIndexOfOsContent: Int = getColumnIndexOrThrow(_stmt, "os_content")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "message_type")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "sticker_id")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTokenCount: Int?
          if (_stmt.isNull(_columnIndexOfTokenCount)) {
            _tmpTokenCount = null
          } else {
            _tmpTokenCount = _stmt.getLong(_columnIndexOfTokenCount).toInt()
          }
          val _tmpInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfInputTokens)) {
            _tmpInputTokens = null
          } else {
            _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          }
          val _tmpOutputTokens: Int?
          if (_stmt.isNull(_columnIndexOfOutputTokens)) {
            _tmpOutputTokens = null
          } else {
            _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          }
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpThinkingContent: String?
          if (_stmt.isNull(_columnIndexOfThinkingContent)) {
            _tmpThinkingContent = null
          } else {
            _tmpThinkingContent = _stmt.getText(_columnIndexOfThinkingContent)
          }
          val _tmpThinkingDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfThinkingDurationMs)) {
            _tmpThinkingDurationMs = null
          } else {
            _tmpThinkingDurationMs = _stmt.getLong(_columnIndexOfThinkingDurationMs)
          }
          val _tmpOsContent: String?
          if (_stmt.isNull(_columnIndexOfOsContent)) {
            _tmpOsContent = null
          } else {
            _tmpOsContent = _stmt.getText(_columnIndexOfOsContent)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          _result =
              MessageEntity(_tmpId,_tmpSessionId,_tmpSeq,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpThinkingContent,_tmpThinkingDurationMs,_tmpOsContent,_tmpImages,_tmpMessageType,_tmpStickerId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the half-open seq range [fromSeq, toSeq) of one session inside a write transaction and
   * returns how many rows were removed. fromSeq 3 and toSeq 6 remove seqs 3, 4, 5 and return 3 if
   * all three existed. Rows of other sessions are excluded by the session_id filter.
   */
  public override suspend fun deleteRange(
    sessionId: String,
    fromSeq: Long,
    toSeq: Long,
  ): Int {
    val _sql: String = "DELETE FROM messages WHERE session_id = ? AND seq >= ? AND seq < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, fromSeq)
        _argIndex = 3
        _stmt.bindLong(_argIndex, toSeq)
        // A DELETE produces no result rows, so one step runs it to completion.
        _stmt.step()
        // getTotalChangedRows reads SQLite's changes() on the same connection, which is the row
        // count of the statement just run. It must follow this step directly, or a later write's
        // count would be reported instead.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every message of a session in one transaction and returns the count removed, which is
   * 0 for an unknown session.
   */
  public override suspend fun deleteAllBySession(sessionId: String): Int {
    val _sql: String = "DELETE FROM messages WHERE session_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the content text of one message, found by id. It returns nothing, so a msgId that
   * matches no row passes silently and the caller can't tell.
   */
  public override suspend fun updateContent(msgId: Long, newContent: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET content = ? WHERE id = ?"
    // Here the SQL and statement are created inside the transaction lambda. The try/finally still
    // closes the statement if step throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newContent)
      _argIndex = 2
      _stmt.bindLong(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets only token_count and leaves the input, output and thinking counts as they were.
   */
  public override suspend fun updateTokenCount(msgId: Long, tokens: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET token_count = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // tokens is non-null, so this method can't clear the column; updateTokenDetails can.
      _stmt.bindLong(_argIndex, tokens.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes all four token columns in one statement. Every argument is applied, so a null clears
   * that column instead of keeping its old value. For example, inputTokens 120, outputTokens 80
   * and null for the rest leave thinking_tokens and token_count NULL. totalTokens goes into
   * token_count, the same column updateTokenCount sets.
   */
  public override suspend fun updateTokenDetails(
    msgId: Long,
    inputTokens: Int?,
    outputTokens: Int?,
    thinkingTokens: Int?,
    totalTokens: Int?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE messages SET input_tokens = ?, output_tokens = ?, thinking_tokens = ?, token_count = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Each nullable count is bound as NULL or as its widened value, the same pattern the insert
      // adapters use.
      if (inputTokens == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, inputTokens.toLong())
      }
      _argIndex = 2
      if (outputTokens == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, outputTokens.toLong())
      }
      _argIndex = 3
      if (thinkingTokens == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, thinkingTokens.toLong())
      }
      _argIndex = 4
      if (totalTokens == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, totalTokens.toLong())
      }
      _argIndex = 5
      // msgId fills the fifth ?, the one in the WHERE clause after the four SET values.
      _stmt.bindLong(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites os_content for one message. The parameter is non-null, so this method can set the
   * column but not clear it, while the insert path can store NULL there.
   */
  public override suspend fun updateOsContent(msgId: Long, osContent: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET os_content = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, osContent)
      _argIndex = 2
      _stmt.bindLong(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Replaces the images column, and a null argument clears it. The text is stored as given, with
   * no parsing here.
   */
  public override suspend fun updateImages(msgId: Long, images: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET images = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (images == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, images)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one message by id and returns the changed-row count, which is 0 when no row has that
   * id.
   */
  public override suspend fun deleteById(id: Long): Int = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
      // The count is taken right after step so that it reflects this DELETE and not an earlier
      // statement.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only session_id changes, so the message keeps its seq; a seq already taken in the target
   * session breaks the (session_id, seq) index and aborts the update.
   */
  public override suspend fun moveToSession(msgId: Long, sessionId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET session_id = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // sessionId is written as given. Nothing here checks that the target session exists or
      // differs from the current one, and the row keeps its id, so getById still finds it
      // afterwards.
      _stmt.bindText(_argIndex, sessionId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every column maps directly to a Long, Int or String, so this class needs no type converter and
   * the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
