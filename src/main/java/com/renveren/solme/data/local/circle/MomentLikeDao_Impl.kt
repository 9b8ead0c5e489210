package com.renveren.solme.data.local.circle

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
class MomentLikeDao_Impl(
  __db: RoomDatabase,
) : MomentLikeDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  private val __insertAdapterOfMomentLikeEntity: EntityInsertAdapter<MomentLikeEntity> = object : EntityInsertAdapter<MomentLikeEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `moment_likes` (`moment_id`,`author_id`,`author_type`,`author_name`,`thinking`,`os_prompt`,`created_at`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MomentLikeEntity) {
      statement.bindText(1, entity.momentId)
      statement.bindText(2, entity.authorId)
      statement.bindText(3, entity.authorType)
      statement.bindText(4, entity.authorName)
      val _tmpThinking: String? = entity.thinking
      if (_tmpThinking == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpThinking)
      }
      val _tmpOsPrompt: String? = entity.osPrompt
      if (_tmpOsPrompt == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpOsPrompt)
      }
      statement.bindLong(7, entity.createdAt)
    }
  }

  public override fun insert(like: MomentLikeEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMomentLikeEntity.insert(_connection, like)
  }

  public override fun getByMomentIds(momentIds: List<String>): List<MomentLikeEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM moment_likes WHERE moment_id IN (")
    val _inputSize: Int = momentIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY created_at ASC")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in momentIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfMomentId: Int = getColumnIndexOrThrow(_stmt, "moment_id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "author_id")
        val _columnIndexOfAuthorType: Int = getColumnIndexOrThrow(_stmt, "author_type")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "author_name")
        val _columnIndexOfThinking: Int = getColumnIndexOrThrow(_stmt, "thinking")
        val _columnIndexOfOsPrompt: Int = getColumnIndexOrThrow(_stmt, "os_prompt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<MomentLikeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MomentLikeEntity
          val _tmpMomentId: String
          _tmpMomentId = _stmt.getText(_columnIndexOfMomentId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorType: String
          _tmpAuthorType = _stmt.getText(_columnIndexOfAuthorType)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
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
          _item_1 = MomentLikeEntity(_tmpMomentId,_tmpAuthorId,_tmpAuthorType,_tmpAuthorName,_tmpThinking,_tmpOsPrompt,_tmpCreatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(momentId: String, authorId: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM moment_likes WHERE moment_id = ? AND author_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, momentId)
      _argIndex = 2
      _stmt.bindText(_argIndex, authorId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun deleteByMomentIds(momentIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM moment_likes WHERE moment_id IN (")
    val _inputSize: Int = momentIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in momentIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByMomentIdsOrAuthor(momentIds: List<String>, authorId: String): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM moment_likes WHERE moment_id IN (")
    val _inputSize: Int = momentIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") OR author_id = ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in momentIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + _inputSize
        _stmt.bindText(_argIndex, authorId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByAuthor(authorId: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM moment_likes WHERE author_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, authorId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
