package com.renveren.solme.data.local.circle

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CircleInteractionDao_Impl(
  __db: RoomDatabase,
) : CircleInteractionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCircleInteractionEntity: EntityInsertAdapter<CircleInteractionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCircleInteractionEntity = object :
        EntityInsertAdapter<CircleInteractionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `circle_interactions` (`id`,`moment_id`,`moment_content`,`actor_id`,`actor_name`,`conversation_id`,`type`,`interaction_content`,`timestamp`,`read`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CircleInteractionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.momentId)
        statement.bindText(3, entity.momentContent)
        statement.bindText(4, entity.actorId)
        statement.bindText(5, entity.actorName)
        statement.bindText(6, entity.conversationId)
        statement.bindText(7, entity.type)
        statement.bindText(8, entity.interactionContent)
        statement.bindLong(9, entity.timestamp)
        val _tmp: Int = if (entity.read) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }
  }

  public override fun insert(interaction: CircleInteractionEntity) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfCircleInteractionEntity.insert(_connection, interaction)
    }
  }

  public override fun getAll(): List<CircleInteractionEntity> {
    val _sql: String = "SELECT * FROM circle_interactions ORDER BY timestamp DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMomentId: Int = getColumnIndexOrThrow(_stmt, "moment_id")
        val _columnIndexOfMomentContent: Int = getColumnIndexOrThrow(_stmt, "moment_content")
        val _columnIndexOfActorId: Int = getColumnIndexOrThrow(_stmt, "actor_id")
        val _columnIndexOfActorName: Int = getColumnIndexOrThrow(_stmt, "actor_name")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfInteractionContent: Int = getColumnIndexOrThrow(_stmt,
            "interaction_content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _result: MutableList<CircleInteractionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CircleInteractionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMomentId: String
          _tmpMomentId = _stmt.getText(_columnIndexOfMomentId)
          val _tmpMomentContent: String
          _tmpMomentContent = _stmt.getText(_columnIndexOfMomentContent)
          val _tmpActorId: String
          _tmpActorId = _stmt.getText(_columnIndexOfActorId)
          val _tmpActorName: String
          _tmpActorName = _stmt.getText(_columnIndexOfActorName)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpInteractionContent: String
          _tmpInteractionContent = _stmt.getText(_columnIndexOfInteractionContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp != 0
          _item =
              CircleInteractionEntity(_tmpId,_tmpMomentId,_tmpMomentContent,_tmpActorId,_tmpActorName,_tmpConversationId,_tmpType,_tmpInteractionContent,_tmpTimestamp,_tmpRead)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUnread(): List<CircleInteractionEntity> {
    val _sql: String = "SELECT * FROM circle_interactions WHERE read = 0 ORDER BY timestamp DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMomentId: Int = getColumnIndexOrThrow(_stmt, "moment_id")
        val _columnIndexOfMomentContent: Int = getColumnIndexOrThrow(_stmt, "moment_content")
        val _columnIndexOfActorId: Int = getColumnIndexOrThrow(_stmt, "actor_id")
        val _columnIndexOfActorName: Int = getColumnIndexOrThrow(_stmt, "actor_name")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversation_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfInteractionContent: Int = getColumnIndexOrThrow(_stmt,
            "interaction_content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _result: MutableList<CircleInteractionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CircleInteractionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMomentId: String
          _tmpMomentId = _stmt.getText(_columnIndexOfMomentId)
          val _tmpMomentContent: String
          _tmpMomentContent = _stmt.getText(_columnIndexOfMomentContent)
          val _tmpActorId: String
          _tmpActorId = _stmt.getText(_columnIndexOfActorId)
          val _tmpActorName: String
          _tmpActorName = _stmt.getText(_columnIndexOfActorName)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpInteractionContent: String
          _tmpInteractionContent = _stmt.getText(_columnIndexOfInteractionContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp != 0
          _item =
              CircleInteractionEntity(_tmpId,_tmpMomentId,_tmpMomentContent,_tmpActorId,_tmpActorName,_tmpConversationId,_tmpType,_tmpInteractionContent,_tmpTimestamp,_tmpRead)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun trimToLimit(limit: Int) {
    val _sql: String =
        "DELETE FROM circle_interactions WHERE id NOT IN (SELECT id FROM circle_interactions ORDER BY timestamp DESC LIMIT ?)"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun markAllRead() {
    val _sql: String = "UPDATE circle_interactions SET read = 1 WHERE read = 0"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByMomentId(momentId: String) {
    val _sql: String = "DELETE FROM circle_interactions WHERE moment_id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, momentId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByMomentIds(momentIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM circle_interactions WHERE moment_id IN (")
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
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByActorOrConversation(actorId: String, conversationId: String) {
    val _sql: String =
        "DELETE FROM circle_interactions WHERE actor_id = ? OR conversation_id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, actorId)
        _argIndex = 2
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
