/*
 * Stores and reads rows of the moments table through a Room database. One insert adapter is built
 * once in the constructor. It binds all twelve MomentEntity fields into an insert-or-replace
 * statement, which upsert uses. Each query prepares its SQL on a connection lent by
 * performBlocking, binds arguments by position and looks up column indices by name. It then maps
 * each row back into a MomentEntity in constructor order and closes the statement in a finally
 * block. Reads run read-only without a transaction, while upsert and the deletes run writable
 * inside a transaction.
 */
package com.renveren.solme.data.local.circle

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MomentDao_Impl(
  __db: RoomDatabase,
) : MomentDao {
  /**
   * Database whose connections every method borrows through performBlocking; it is assigned once
   * in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every upsert; the bind positions in its bind method must match the
   * column list in createQuery.
   */
  private val __insertAdapterOfMomentEntity: EntityInsertAdapter<MomentEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMomentEntity = object : EntityInsertAdapter<MomentEntity>() {
      // OR REPLACE makes this an upsert: when a row with the same id exists, SQLite removes it and
      // writes the new one, so repeated upserts of one id leave a single row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `moments` (`id`,`author_id`,`author_type`,`author_name`,`author_avatar`,`content`,`thinking`,`os_prompt`,`created_at`,`conversation_id`,`ta_id`,`hidden`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 12 follow the column list above; the nullable fields thinking and osPrompt
      // bind SQL NULL instead of text when they are null.
      protected override fun bind(statement: SQLiteStatement, entity: MomentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.authorId)
        statement.bindText(3, entity.authorType)
        statement.bindText(4, entity.authorName)
        statement.bindText(5, entity.authorAvatar)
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
        statement.bindText(10, entity.conversationId)
        statement.bindText(11, entity.taId)
        // The Boolean is stored as an integer: hidden true writes 1 and false writes 0; the
        // readers below turn any nonzero value back into true.
        val _tmp: Int = if (entity.hidden) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
  }

  public override fun upsert(moment: MomentEntity) {
    // The second argument false asks for a writable connection, and the third argument true wraps
    // the insert in a transaction.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfMomentEntity.insert(_connection, moment)
    }
  }

  /**
   * Returns every moment, newest first by created_at, hidden ones included; an empty table gives
   * an empty list.
   */
  public override fun getAll(): List<MomentEntity> {
    val _sql: String = "SELECT * FROM moments ORDER BY created_at DESC"
    // The arguments true and false give a read-only connection with no transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a row mapping throws.
      try {
        // Indices are looked up by name because SELECT * returns columns in table order; a missing
        // column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt,
            "author_id")
        val _columnIndexOfAuthorType: Int = getColumnIndexOrThrow(_stmt,
            "author_type")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt,
            "author_name")
        val _columnIndexOfAuthorAvatar: Int = getColumnIndexOrThrow(_stmt,
            "author_avatar")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfThinking: Int = getColumnIndexOrThrow(_stmt,
            "thinking")
        val _columnIndexOfOsPrompt: Int = getColumnIndexOrThrow(_stmt,
            "os_prompt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "created_at")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt,
            "conversation_id")
        val _columnIndexOfTaId: Int = getColumnIndexOrThrow(_stmt, "ta_id")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: MutableList<MomentEntity> = mutableListOf()
        // Each step call advances one row and returns false after the last row, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: MomentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorType: String
          _tmpAuthorType = _stmt.getText(_columnIndexOfAuthorType)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpAuthorAvatar: String
          _tmpAuthorAvatar = _stmt.getText(_columnIndexOfAuthorAvatar)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          // thinking and os_prompt are checked with isNull first, so a NULL column becomes Kotlin
          // null instead of being read as text.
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
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpTaId: String
          _tmpTaId = _stmt.getText(_columnIndexOfTaId)
          val _tmpHidden: Boolean
          val _tmp: Int
          // A stored 1 gives true and 0 gives false; any other nonzero integer also reads as true.
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          // The arguments follow the MomentEntity constructor order, which the SELECT column order
          // does not have to match.
          _item = MomentEntity(_tmpId,_tmpAuthorId,_tmpAuthorType,_tmpAuthorName,_tmpAuthorAvatar,_tmpContent,_tmpThinking,_tmpOsPrompt,_tmpCreatedAt,_tmpConversationId,_tmpTaId,_tmpHidden)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one moment by primary key; LIMIT 1 and a single step mean at most one row is mapped,
   * and no match returns null.
   */
  public override fun getById(id: String): MomentEntity? {
    val _sql: String = "SELECT * FROM moments WHERE id = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite parameters are 1-based, so the id fills the only ?.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt,
            "author_id")
        val _columnIndexOfAuthorType: Int = getColumnIndexOrThrow(_stmt,
            "author_type")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt,
            "author_name")
        val _columnIndexOfAuthorAvatar: Int = getColumnIndexOrThrow(_stmt,
            "author_avatar")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfThinking: Int = getColumnIndexOrThrow(_stmt,
            "thinking")
        val _columnIndexOfOsPrompt: Int = getColumnIndexOrThrow(_stmt,
            "os_prompt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "created_at")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt,
            "conversation_id")
        val _columnIndexOfTaId: Int = getColumnIndexOrThrow(_stmt, "ta_id")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: MomentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorType: String
          _tmpAuthorType = _stmt.getText(_columnIndexOfAuthorType)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpAuthorAvatar: String
          _tmpAuthorAvatar = _stmt.getText(_columnIndexOfAuthorAvatar)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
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
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpTaId: String
          _tmpTaId = _stmt.getText(_columnIndexOfTaId)
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          _result = MomentEntity(_tmpId,_tmpAuthorId,_tmpAuthorType,_tmpAuthorName,_tmpAuthorAvatar,_tmpContent,_tmpThinking,_tmpOsPrompt,_tmpCreatedAt,_tmpConversationId,_tmpTaId,_tmpHidden)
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
   * Returns the moments of the given conversation plus every moment whose author_type is USER from
   * any conversation, newest first; for example, when c1 is requested, a USER row in c2 is
   * included but a non-USER row in c2 is left out.
   */
  public override fun getByConversation(conversationId: String): List<MomentEntity> {
    val _sql: String = "SELECT * FROM moments WHERE conversation_id = ? OR author_type = 'USER' ORDER BY created_at DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt,
            "author_id")
        val _columnIndexOfAuthorType: Int = getColumnIndexOrThrow(_stmt,
            "author_type")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt,
            "author_name")
        val _columnIndexOfAuthorAvatar: Int = getColumnIndexOrThrow(_stmt,
            "author_avatar")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfThinking: Int = getColumnIndexOrThrow(_stmt,
            "thinking")
        val _columnIndexOfOsPrompt: Int = getColumnIndexOrThrow(_stmt,
            "os_prompt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "created_at")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt,
            "conversation_id")
        val _columnIndexOfTaId: Int = getColumnIndexOrThrow(_stmt, "ta_id")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: MutableList<MomentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MomentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorType: String
          _tmpAuthorType = _stmt.getText(_columnIndexOfAuthorType)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpAuthorAvatar: String
          _tmpAuthorAvatar = _stmt.getText(_columnIndexOfAuthorAvatar)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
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
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpTaId: String
          _tmpTaId = _stmt.getText(_columnIndexOfTaId)
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          _item = MomentEntity(_tmpId,_tmpAuthorId,_tmpAuthorType,_tmpAuthorName,_tmpAuthorAvatar,_tmpContent,_tmpThinking,_tmpOsPrompt,_tmpCreatedAt,_tmpConversationId,_tmpTaId,_tmpHidden)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id; an id with no row deletes nothing.
   */
  public override fun deleteById(id: String) {
    val _sql: String = "DELETE FROM moments WHERE id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step runs the DELETE; it yields no rows, so its return value is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Because of OR, a row is removed when its ta_id equals taId or its conversation_id equals
   * conversationId, even when the other column differs.
   */
  public override fun deleteByTA(taId: String, conversationId: String) {
    val _sql: String = "DELETE FROM moments WHERE ta_id = ? OR conversation_id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taId)
        // conversationId fills the second ?, so the binding order must follow the order in the
        // WHERE clause.
        _argIndex = 2
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight to text or integer storage.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
