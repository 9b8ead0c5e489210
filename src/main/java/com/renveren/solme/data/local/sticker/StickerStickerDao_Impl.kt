/*
 * Room DAO implementation that maps the `stickers` table to StickerEntity objects through blocking
 * calls. Writes go through performBlocking as not read-only and inside a transaction; reads go
 * through it as read-only without a transaction. Each read prepares a statement, resolves column
 * indices by name, steps through rows into entities and closes the statement in a finally block.
 * One insert adapter is built per instance and shared by both upsert methods. The instance holds
 * no state besides the database and that adapter, so its methods can be called in any order.
 */
package com.renveren.solme.data.local.sticker

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class StickerStickerDao_Impl(
  private val __db: RoomDatabase,
) : StickerStickerDao {
  /**
   * Holds the INSERT text and its binding; the single-entity and list forms of insert both reuse
   * it.
   */
  private val __insertAdapterOfStickerEntity: EntityInsertAdapter<StickerEntity> = object :
      EntityInsertAdapter<StickerEntity>() {
    // OR REPLACE makes a row that conflicts on a unique key replace the stored row, which is how
    // upsert updates as well as inserts.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `stickers` (`id`,`pack_id`,`name`,`description`,`file_path`,`created_at`) VALUES (?,?,?,?,?,?)"

    // Placeholder numbers are 1-based and follow the column list in createQuery, so reordering one
    // side means reordering the other; createdAt is the only integer column.
    protected override fun bind(statement: SQLiteStatement, `entity`: StickerEntity) {
      statement.bindText(1, `entity`.id)
      statement.bindText(2, `entity`.packId)
      statement.bindText(3, `entity`.name)
      statement.bindText(4, `entity`.description)
      statement.bindText(5, `entity`.filePath)
      statement.bindLong(6, `entity`.createdAt)
    }
  }

  /**
   * The arguments mean read-only false and in-transaction true.
   */
  public override fun upsert(sticker: StickerEntity): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfStickerEntity.insert(_connection, sticker)
  }

  /**
   * The whole list is written in one transaction, so an exception on any row rolls back the rest
   * of that batch.
   */
  public override fun upsertAll(stickers: List<StickerEntity>): Unit =
      performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfStickerEntity.insert(_connection, stickers)
  }

  public override fun getAll(): List<StickerEntity> {
    // Ascending created_at returns the oldest stickers first; rows with equal timestamps have no
    // defined order among them.
    val _sql: String = "SELECT * FROM stickers ORDER BY created_at ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name rather than assumed from SELECT *, and a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "pack_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<StickerEntity> = mutableListOf()
        // step returns false once rows run out, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: StickerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = StickerEntity(_tmpId,_tmpPackId,_tmpName,_tmpDescription,_tmpFilePath,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override fun getByPackIds(packIds: List<String>): List<StickerEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL is built on each call because IN needs one placeholder per id.
    _stringBuilder.append("SELECT * FROM stickers WHERE pack_id IN (")
    val _inputSize: Int = packIds.size
    // Three ids append "?,?,?"; StickerStore.getStickersByPacks returns early on an empty list, so
    // that caller never produces "IN ()".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY created_at ASC")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Ids bind in list order, so the id at list position k fills placeholder k+1; a repeated
        // id repeats a value but does not duplicate result rows.
        var _argIndex: Int = 1
        for (_item: String in packIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "pack_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<StickerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: StickerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item_1 = StickerEntity(_tmpId,_tmpPackId,_tmpName,_tmpDescription,_tmpFilePath,_tmpCreatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getById(id: String): StickerEntity? {
    // LIMIT 1 stops after the first match, and null comes back when no row has this id.
    val _sql: String = "SELECT * FROM stickers WHERE id = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "pack_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: StickerEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = StickerEntity(_tmpId,_tmpPackId,_tmpName,_tmpDescription,_tmpFilePath,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun countByPack(packId: String): Int {
    // COUNT(*) yields exactly one row even when nothing matches, so the else branch giving 0 is
    // only a fallback.
    val _sql: String = "SELECT COUNT(*) FROM stickers WHERE pack_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a 64-bit value and narrowed to Int.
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
   * Deleting an id that matches no row changes nothing and raises no error.
   */
  public override fun deleteById(id: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM stickers WHERE id = ?"
    // use closes the statement after the single step; a DELETE returns no rows, so the step result
    // is ignored.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Only database rows are removed here; StickerStore.deletePack deletes the pack directory
   * itself.
   */
  public override fun deleteByPack(packId: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM stickers WHERE pack_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, packId)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Every column maps directly to a String or Long, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
