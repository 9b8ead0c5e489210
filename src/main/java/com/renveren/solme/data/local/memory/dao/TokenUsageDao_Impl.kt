/*
 * Inserts bind a TokenUsageEntity into one reusable INSERT adapter built in init. The three row
 * reads share one mapping: they resolve all thirteen column positions by name, step through the
 * rows and build a TokenUsageEntity from each, reading the three nullable counts through isNull
 * checks. The summary read instead takes its two aggregate values by fixed position. Every read
 * borrows a connection through performSuspending in read mode and closes its statement in a
 * finally block, so a failure while mapping still releases it.
 */
package com.renveren.solme.data.local.memory.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.renveren.solme.data.local.memory.entity.TokenUsageEntity
import kotlin.reflect.KClass

/**
 * Implements TokenUsageDao over the token_usage table. Rows are only ever added; reads return
 * them by created_at.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class TokenUsageDao_Impl(
  __db: RoomDatabase,
) : TokenUsageDao {
  /**
   * The database whose connections all four methods use; it is set once in init.
   */
  private val __db: RoomDatabase

  /**
   * A single adapter reused by every insert call; it holds the INSERT text and the
   * entity-to-placeholder binding.
   */
  private val __insertAdapterOfTokenUsageEntity: EntityInsertAdapter<TokenUsageEntity>
  init {
    this.__db = __db
    // INSERT OR ABORT: any constraint failure, such as an explicit id that already exists, ends
    // the statement with an error.
    this.__insertAdapterOfTokenUsageEntity = object : EntityInsertAdapter<TokenUsageEntity>() {
      // An id of 0 becomes NULL through nullif, so the table assigns the key.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `token_usage` (`id`,`conversation_id`,`model`,`config_id`,`input_tokens`,`output_tokens`,`thinking_tokens`,`total_tokens`,`cached_tokens`,`last_input_tokens`,`last_cached_tokens`,`source`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 13 follow the column list in createQuery. The id is bound even when it is
      // 0. An id of 0 turns into NULL and gets a fresh key, while an id of 5 is stored as row 5
      // and aborts if that row already exists.
      protected override fun bind(statement: SQLiteStatement, entity: TokenUsageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.model)
        statement.bindText(4, entity.configId)
        // Int counts are widened to Long for binding.
        statement.bindLong(5, entity.inputTokens.toLong())
        statement.bindLong(6, entity.outputTokens.toLong())
        // Nullable counts bind NULL instead of a number, and the reads map that back to null
        // through isNull.
        val _tmpThinkingTokens: Int? = entity.thinkingTokens
        if (_tmpThinkingTokens == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpThinkingTokens.toLong())
        }
        // total_tokens is stored as given; nothing here derives it from the input, output or
        // thinking counts.
        statement.bindLong(8, entity.totalTokens.toLong())
        statement.bindLong(9, entity.cachedTokens.toLong())
        val _tmpLastInputTokens: Int? = entity.lastInputTokens
        if (_tmpLastInputTokens == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpLastInputTokens.toLong())
        }
        val _tmpLastCachedTokens: Int? = entity.lastCachedTokens
        if (_tmpLastCachedTokens == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastCachedTokens.toLong())
        }
        statement.bindText(12, entity.source)
        // created_at is stored as the Long the entity holds, and all reads order by it.
        statement.bindLong(13, entity.createdAt)
      }
    }
  }

  /**
   * Returns the row id of the new record.
   */
  public override suspend fun insert(usage: TokenUsageEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTokenUsageEntity.insertAndReturnId(_connection, usage)
  }

  /**
   * Records created at or after startTime, oldest first.
   */
  public override suspend fun getUsageSince(startTime: Long): List<TokenUsageEntity> {
    // The same query as the @Query text, with :startTime as the single placeholder.
    val _sql: String = "SELECT * FROM token_usage WHERE created_at >= ? ORDER BY created_at ASC"
    // Read mode (true, false): the block runs on a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startTime)
        // Positions are resolved by name once before the loop, so the column order of SELECT *
        // does not matter; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfConfigId: Int = getColumnIndexOrThrow(_stmt, "config_id")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "total_tokens")
        val _columnIndexOfCachedTokens: Int = getColumnIndexOrThrow(_stmt, "cached_tokens")
        val _columnIndexOfLastInputTokens: Int = getColumnIndexOrThrow(_stmt, "last_input_tokens")
        val _columnIndexOfLastCachedTokens: Int = getColumnIndexOrThrow(_stmt, "last_cached_tokens")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        // Stays empty when no record is at or after startTime.
        val _result: MutableList<TokenUsageEntity> = mutableListOf()
        // Each step advances to the next row, and false ends the loop after the last one.
        while (_stmt.step()) {
          val _item: TokenUsageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpConfigId: String
          _tmpConfigId = _stmt.getText(_columnIndexOfConfigId)
          val _tmpInputTokens: Int
          // Stored integers are read as Long and narrowed to the entity's Int.
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpOutputTokens: Int
          _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          // The isNull check comes first because reading a NULL column as Long gives 0, so without
          // it a stored NULL would come back as 0 instead of null.
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpTotalTokens: Int
          _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          val _tmpCachedTokens: Int
          _tmpCachedTokens = _stmt.getLong(_columnIndexOfCachedTokens).toInt()
          val _tmpLastInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfLastInputTokens)) {
            _tmpLastInputTokens = null
          } else {
            _tmpLastInputTokens = _stmt.getLong(_columnIndexOfLastInputTokens).toInt()
          }
          val _tmpLastCachedTokens: Int?
          if (_stmt.isNull(_columnIndexOfLastCachedTokens)) {
            _tmpLastCachedTokens = null
          } else {
            _tmpLastCachedTokens = _stmt.getLong(_columnIndexOfLastCachedTokens).toInt()
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The arguments are positional and must stay in TokenUsageEntity's constructor order.
          // Swapping two Int counts would still compile and would mix their values up.
          _item =
              TokenUsageEntity(_tmpId,_tmpConversationId,_tmpModel,_tmpConfigId,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpTotalTokens,_tmpCachedTokens,_tmpLastInputTokens,_tmpLastCachedTokens,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        // Returned from the block, so performSuspending hands the list to the caller.
        _result
      } finally {
        // Closed in finally, including when a row fails to map.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getUsageSince, but with no filter. Records that share a created_at have no
   * guaranteed order among themselves.
   */
  public override suspend fun getAll(): List<TokenUsageEntity> {
    val _sql: String = "SELECT * FROM token_usage ORDER BY created_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfConfigId: Int = getColumnIndexOrThrow(_stmt, "config_id")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "total_tokens")
        val _columnIndexOfCachedTokens: Int = getColumnIndexOrThrow(_stmt, "cached_tokens")
        val _columnIndexOfLastInputTokens: Int = getColumnIndexOrThrow(_stmt, "last_input_tokens")
        val _columnIndexOfLastCachedTokens: Int = getColumnIndexOrThrow(_stmt, "last_cached_tokens")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        // Empty when the table has no records.
        val _result: MutableList<TokenUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TokenUsageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpConfigId: String
          _tmpConfigId = _stmt.getText(_columnIndexOfConfigId)
          val _tmpInputTokens: Int
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpOutputTokens: Int
          _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          // Same isNull-first handling as in getUsageSince, so a stored NULL stays null.
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpTotalTokens: Int
          _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          val _tmpCachedTokens: Int
          _tmpCachedTokens = _stmt.getLong(_columnIndexOfCachedTokens).toInt()
          val _tmpLastInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfLastInputTokens)) {
            _tmpLastInputTokens = null
          } else {
            _tmpLastInputTokens = _stmt.getLong(_columnIndexOfLastInputTokens).toInt()
          }
          val _tmpLastCachedTokens: Int?
          if (_stmt.isNull(_columnIndexOfLastCachedTokens)) {
            _tmpLastCachedTokens = null
          } else {
            _tmpLastCachedTokens = _stmt.getLong(_columnIndexOfLastCachedTokens).toInt()
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              TokenUsageEntity(_tmpId,_tmpConversationId,_tmpModel,_tmpConfigId,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpTotalTokens,_tmpCachedTokens,_tmpLastInputTokens,_tmpLastCachedTokens,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The conversation's newest record; the higher id wins between records of the same
   * millisecond. Null when the conversation has none.
   */
  public override suspend fun getLastByConversation(conversationId: String): TokenUsageEntity? {
    // Example: records (created_at 100, id 7) and (created_at 100, id 9) give id 9, while a record
    // at created_at 101 would beat both whatever its id.
    val _sql: String =
        "SELECT * FROM token_usage WHERE conversation_id = ? ORDER BY created_at DESC, id DESC LIMIT 1"
    // Read mode with no transaction, like the other reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The conversation id is the only bound value.
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfConfigId: Int = getColumnIndexOrThrow(_stmt, "config_id")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "input_tokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "output_tokens")
        val _columnIndexOfThinkingTokens: Int = getColumnIndexOrThrow(_stmt, "thinking_tokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "total_tokens")
        val _columnIndexOfCachedTokens: Int = getColumnIndexOrThrow(_stmt, "cached_tokens")
        val _columnIndexOfLastInputTokens: Int = getColumnIndexOrThrow(_stmt, "last_input_tokens")
        val _columnIndexOfLastCachedTokens: Int = getColumnIndexOrThrow(_stmt, "last_cached_tokens")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: TokenUsageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpConfigId: String
          _tmpConfigId = _stmt.getText(_columnIndexOfConfigId)
          val _tmpInputTokens: Int
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpOutputTokens: Int
          _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          val _tmpThinkingTokens: Int?
          if (_stmt.isNull(_columnIndexOfThinkingTokens)) {
            _tmpThinkingTokens = null
          } else {
            _tmpThinkingTokens = _stmt.getLong(_columnIndexOfThinkingTokens).toInt()
          }
          val _tmpTotalTokens: Int
          _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          val _tmpCachedTokens: Int
          _tmpCachedTokens = _stmt.getLong(_columnIndexOfCachedTokens).toInt()
          val _tmpLastInputTokens: Int?
          if (_stmt.isNull(_columnIndexOfLastInputTokens)) {
            _tmpLastInputTokens = null
          } else {
            _tmpLastInputTokens = _stmt.getLong(_columnIndexOfLastInputTokens).toInt()
          }
          val _tmpLastCachedTokens: Int?
          if (_stmt.isNull(_columnIndexOfLastCachedTokens)) {
            _tmpLastCachedTokens = null
          } else {
            _tmpLastCachedTokens = _stmt.getLong(_columnIndexOfLastCachedTokens).toInt()
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              TokenUsageEntity(_tmpId,_tmpConversationId,_tmpModel,_tmpConfigId,_tmpInputTokens,_tmpOutputTokens,_tmpThinkingTokens,_tmpTotalTokens,_tmpCachedTokens,_tmpLastInputTokens,_tmpLastCachedTokens,_tmpSource,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed whether a row was found, none was found, or mapping failed.
        _stmt.close()
      }
    }
  }

  /**
   * SUM over no rows is NULL, so COALESCE turns a conversation without records into (0, 0). The
   * aggregate always yields one row.
   */
  public override suspend fun getConversationCacheSummary(conversationId: String):
      ConversationCacheSummary? {
    // Filters on conversation_id only, so every record of the conversation adds to both sums,
    // whatever its model or source.
    val _sql: String =
        "SELECT COALESCE(SUM(input_tokens), 0) AS inputTokens, COALESCE(SUM(cached_tokens), 0) AS cachedTokens FROM token_usage WHERE conversation_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // The aggregates are aliases, not table columns, so their positions 0 and 1 are taken
        // straight from the SELECT order. Example: records with (input 100, cached 40) and (input
        // 200, cached 60) give (300, 100).
        val _columnIndexOfInputTokens: Int = 0
        val _columnIndexOfCachedTokens: Int = 1
        val _result: ConversationCacheSummary?
        if (_stmt.step()) {
          val _tmpInputTokens: Int
          // Both sums are read as Long and narrowed to Int for ConversationCacheSummary.
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpCachedTokens: Int
          _tmpCachedTokens = _stmt.getLong(_columnIndexOfCachedTokens).toInt()
          _result = ConversationCacheSummary(_tmpInputTokens,_tmpCachedTokens)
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
   * Read by SolmeDatabase_Impl.getRequiredTypeConverterClasses; this DAO needs no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
