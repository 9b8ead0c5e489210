/*
 * Each method borrows a connection from the database through performSuspending, prepares its SQL,
 * binds arguments by position starting at 1, steps the statement and closes it in a finally block.
 * upsert and update delegate to adapters built once in init, which bind all seven SessionEntity
 * fields in column order. The other methods prepare a fresh statement on each call. Only get reads
 * rows; the rest return nothing or a changed-row count.
 */
package com.renveren.solme.data.local.memory.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.renveren.solme.data.local.memory.entity.SessionEntity
import kotlin.reflect.KClass

/**
 * Implements SessionDao over the sessions table, keyed by session_id. Writes run through
 * performSuspending(false, true), reads through performSuspending(true, false).
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  /**
   * The database whose connections every method uses; it is assigned in init before the adapters
   * are built.
   */
  private val __db: RoomDatabase

  /**
   * Upsert: tries the plain INSERT first and, when the session_id is already present, runs the
   * UPDATE adapter on that row instead.
   */
  private val __upsertAdapterOfSessionEntity: EntityUpsertAdapter<SessionEntity>

  /**
   * The adapter behind update(); it rewrites every column of the row whose session_id matches the
   * entity.
   */
  private val __updateAdapterOfSessionEntity: EntityDeleteOrUpdateAdapter<SessionEntity>
  init {
    this.__db = __db
    // UPDATE OR ABORT: a constraint violation stops this statement with an error instead of being
    // ignored or replacing another row.
    this.__updateAdapterOfSessionEntity = object : EntityDeleteOrUpdateAdapter<SessionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `sessions` SET `session_id` = ?,`channel_type` = ?,`title` = ?,`context_start_seq` = ?,`created_at` = ?,`last_active` = ?,`msg_count` = ? WHERE `session_id` = ?"

      // Positions 1 to 7 follow the SET column order. msgCount is an Int and is widened to Long,
      // because SQLite binds integers as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.channelType)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.contextStartSeq)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.lastActive)
        statement.bindLong(7, entity.msgCount.toLong())
        // The WHERE key is bound last, after the seven SET values.
        statement.bindText(8, entity.sessionId)
      }
    }
    // Unlike the adapter for update(), the update half here is a plain UPDATE without OR ABORT;
    // the insert half has no conflict clause either.
    this.__upsertAdapterOfSessionEntity = EntityUpsertAdapter<SessionEntity>(object :
        EntityInsertAdapter<SessionEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `sessions` (`session_id`,`channel_type`,`title`,`context_start_seq`,`created_at`,`last_active`,`msg_count`) VALUES (?,?,?,?,?,?,?)"

      // Binds the same seven values in the same order as the update adapter's SET list.
      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.channelType)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.contextStartSeq)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.lastActive)
        statement.bindLong(7, entity.msgCount.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<SessionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `sessions` SET `session_id` = ?,`channel_type` = ?,`title` = ?,`context_start_seq` = ?,`created_at` = ?,`last_active` = ?,`msg_count` = ? WHERE `session_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.channelType)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.contextStartSeq)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.lastActive)
        statement.bindLong(7, entity.msgCount.toLong())
        statement.bindText(8, entity.sessionId)
      }
    })
  }

  /**
   * Every column is overwritten when the session exists, created_at included, so a caller that
   * wants to keep the original creation time must pass the stored value.
   */
  public override suspend fun upsert(session: SessionEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfSessionEntity.upsert(_connection, session)
  }

  /**
   * Matches on session_id; an unknown session updates nothing.
   */
  public override suspend fun update(session: SessionEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfSessionEntity.handle(_connection, session)
  }

  /**
   * At most one row can match because session_id is the primary key, so the statement is stepped
   * only once.
   */
  public override suspend fun `get`(sessionId: String): SessionEntity? {
    val _sql: String = "SELECT * FROM sessions WHERE session_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // Column positions are looked up by name once; getColumnIndexOrThrow fails if the result
        // lacks a column.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfChannelType: Int = getColumnIndexOrThrow(_stmt, "channel_type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContextStartSeq: Int = getColumnIndexOrThrow(_stmt, "context_start_seq")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfLastActive: Int = getColumnIndexOrThrow(_stmt, "last_active")
        val _columnIndexOfMsgCount: Int = getColumnIndexOrThrow(_stmt, "msg_count")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpChannelType: String
          _tmpChannelType = _stmt.getText(_columnIndexOfChannelType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContextStartSeq: Long
          _tmpContextStartSeq = _stmt.getLong(_columnIndexOfContextStartSeq)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActive: Long
          _tmpLastActive = _stmt.getLong(_columnIndexOfLastActive)
          val _tmpMsgCount: Int
          // msg_count is read as Long and narrowed to Int to match the entity field.
          _tmpMsgCount = _stmt.getLong(_columnIndexOfMsgCount).toInt()
          _result =
              SessionEntity(_tmpSessionId,_tmpChannelType,_tmpTitle,_tmpContextStartSeq,_tmpCreatedAt,_tmpLastActive,_tmpMsgCount)
        } else {
          // No session has this id.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows changed: 1 for a known session, 0 otherwise.
   */
  public override suspend fun moveWatermark(
    sessionId: String,
    seq: Long,
    time: Long,
  ): Int {
    // The same UPDATE as the @Query text, with the named parameters turned into positional ones:
    // seq, time, sessionId.
    val _sql: String =
        "UPDATE sessions SET context_start_seq = ?, last_active = ? WHERE session_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seq)
        _argIndex = 2
        _stmt.bindLong(_argIndex, time)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        // Stepping runs the UPDATE, which produces no result rows.
        _stmt.step()
        // Counts the rows changed by the statement just run on this connection. That is 1 when the
        // session exists and 0 when it does not, since no two rows share a session_id.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike moveWatermark, this returns nothing, so the caller cannot tell when it updated an
   * unknown session.
   */
  public override suspend fun touch(
    sessionId: String,
    time: Long,
    msgCount: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET last_active = ?, msg_count = ? WHERE session_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, time)
      _argIndex = 2
      _stmt.bindLong(_argIndex, msgCount.toLong())
      _argIndex = 3
      // sessionId is bound third, matching the WHERE placeholder after the two SET values.
      _stmt.bindText(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the session row only; its messages are deleted through MessageDao.
   */
  public override suspend fun delete(sessionId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM sessions WHERE session_id = ?"
    // A fresh statement on each call, closed in finally like the other queries.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      // Deleting an unknown session is not an error; zero rows change.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Read by SolmeDatabase_Impl.getRequiredTypeConverterClasses; the empty list means this DAO
   * needs no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
