/*
 * Persists and queries moment comments in the moment_comments table through Room's SQLite driver
 * API, implementing MomentCommentDao. One insert adapter, built in init, binds each entity's ten
 * fields to an INSERT OR REPLACE statement. Reads and deletes build or take SQL text, prepare it
 * on the connection that performBlocking supplies, bind arguments by 1-based position and close
 * the statement in finally. Writes run in a transaction, while getByMomentIds runs read-only
 * without one. List-filtered queries expand their IN clause to one placeholder per id at call
 * time.
 */
package com.renveren.solme.data.local.circle

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "FunctionName", "LocalVariableName", "ClassName")
public class MomentCommentDao_Impl(
  __db: RoomDatabase,
) : MomentCommentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMomentCommentEntity: EntityInsertAdapter<MomentCommentEntity>
  init {
    this.__db = __db
    // Created once and reused by every upsertAll call; the column order in createQuery fixes the
    // bind positions 1 to 10 used in bind.
    this.__insertAdapterOfMomentCommentEntity = object : EntityInsertAdapter<MomentCommentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `moment_comments` (`id`,`moment_id`,`author_id`,`author_type`,`author_name`,`content`,`thinking`,`os_prompt`,`created_at`,`parent_comment_id`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Only columns 7 and 8 are nullable, so only they get bindNull; created_at is bound as a
      // long and every other field as non-null text.
      protected override fun bind(statement: SQLiteStatement, entity: MomentCommentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.momentId)
        statement.bindText(3, entity.authorId)
        statement.bindText(4, entity.authorType)
        statement.bindText(5, entity.authorName)
        statement.bindText(6, entity.content)
        val _tmpThinking: String? = entity.thinking
        if (_tmpThinking == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpThinking)
        }
        val _tmpOsPrompt: String? = entity.osPrompt
        if (_tmpOsPrompt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpOsPrompt)
        }
        statement.bindLong(9, entity.createdAt)
        statement.bindText(10, entity.parentCommentId)
      }
    }
  }

  /**
   * All rows are inserted in one transaction, so an exception partway rolls back the whole batch.
   * OR REPLACE means a comment whose id already exists overwrites the stored row instead of
   * failing.
   */
  public override fun upsertAll(comments: List<MomentCommentEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMomentCommentEntity.insert(_connection, comments)
  }

  public override fun getByMomentIds(momentIds: List<String>): List<MomentCommentEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM moment_comments WHERE moment_id IN (")
    val _inputSize: Int = momentIds.size
    // For three ids this yields "IN (?,?,?)". The SQL is built before performBlocking because its
    // shape depends on the list size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order starting at index 1, matching the placeholders one to one.
        for (_item: String in momentIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Indexes are resolved by name once, before stepping, so the column order of SELECT *
        // doesn't matter; getColumnIndexOrThrow fails if a named column is absent from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMomentId: Int = getColumnIndexOrThrow(_stmt, "moment_id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "author_id")
        val _columnIndexOfAuthorType: Int = getColumnIndexOrThrow(_stmt, "author_type")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "author_name")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfThinking: Int = getColumnIndexOrThrow(_stmt, "thinking")
        val _columnIndexOfOsPrompt: Int = getColumnIndexOrThrow(_stmt, "os_prompt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfParentCommentId: Int = getColumnIndexOrThrow(_stmt, "parent_comment_id")
        val _result: MutableList<MomentCommentEntity> = mutableListOf()
        // The query has no ORDER BY, so the returned list carries no guaranteed order.
        while (_stmt.step()) {
          val _item_1: MomentCommentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMomentId: String
          _tmpMomentId = _stmt.getText(_columnIndexOfMomentId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorType: String
          _tmpAuthorType = _stmt.getText(_columnIndexOfAuthorType)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          // isNull is checked first so that a stored NULL becomes Kotlin null instead of being
          // read as text.
          val _tmpThinking: String?
          if (_stmt.isNull(_columnIndexOfThinking)) {
            _tmpThinking = null
          } else {
            _tmpThinking = _stmt.getText(_columnIndexOfThinking)
          }
          val _tmpOsPrompt: String?
          if (_stmt.isNull(_columnIndexOfOsPrompt)) {
            _tmpOsPrompt = null
          } else {
            _tmpOsPrompt = _stmt.getText(_columnIndexOfOsPrompt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpParentCommentId: String
          _tmpParentCommentId = _stmt.getText(_columnIndexOfParentCommentId)
          _item_1 = MomentCommentEntity(_tmpId,_tmpMomentId,_tmpAuthorId,_tmpAuthorType,_tmpAuthorName,_tmpContent,_tmpThinking,_tmpOsPrompt,_tmpCreatedAt,_tmpParentCommentId)
          _result.add(_item_1)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun deleteByMomentIds(momentIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM moment_comments WHERE moment_id IN (")
    val _inputSize: Int = momentIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in momentIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE; there are no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByMomentIdsOrAuthor(momentIds: List<String>, authorId: String): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM moment_comments WHERE moment_id IN (")
    val _inputSize: Int = momentIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The author condition is ORed with the moment list, so a row is deleted if it matches either.
    // With ids ["a","b"] the SQL ends in "IN (?,?) OR author_id = ?".
    _stringBuilder.append(") OR author_id = ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in momentIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The author id follows all list placeholders: with two moment ids it is bound at index 3.
        _argIndex = 1 + _inputSize
        _stmt.bindText(_argIndex, authorId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByAuthor(authorId: String): Unit {
    val _sql: String = "DELETE FROM moment_comments WHERE author_id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, authorId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to text or integer, so no type
     * converter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
