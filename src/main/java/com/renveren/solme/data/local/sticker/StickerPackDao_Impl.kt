/*
 * Blocking implementation of StickerPackDao over a RoomDatabase. Each method goes through
 * performBlocking, which lends it a connection. Writes run in a transaction on a writable
 * connection, and reads run on a read-only one. Reads prepare a statement, resolve column
 * positions by name, step through the rows into StickerPackEntity values and close the statement
 * in finally. The single insert adapter turns upsert into INSERT OR REPLACE keyed on id.
 */
package com.renveren.solme.data.local.sticker

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class StickerPackDao_Impl(
  private val __db: RoomDatabase,
) : StickerPackDao {
  /**
   * INSERT OR REPLACE: a pack whose id already exists replaces that row, which is how renames are
   * stored.
   */
  private val __insertAdapterOfStickerPackEntity: EntityInsertAdapter<StickerPackEntity> = object :
      EntityInsertAdapter<StickerPackEntity>() {
    // The column order here fixes the placeholder order that bind must follow.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `sticker_packs` (`id`,`name`,`created_at`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, `entity`: StickerPackEntity) {
      // Indices 1 to 3 match id, name and created_at in createQuery, so reordering either side
      // mismaps the values.
      statement.bindText(1, `entity`.id)
      statement.bindText(2, `entity`.name)
      statement.bindLong(3, `entity`.createdAt)
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the replace commits as one unit before
   * the call returns.
   */
  public override fun upsert(pack: StickerPackEntity): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfStickerPackEntity.insert(_connection, pack)
  }

  /**
   * Oldest pack first; an empty table gives an empty list.
   */
  public override fun getAll(): List<StickerPackEntity> {
    val _sql: String = "SELECT * FROM sticker_packs ORDER BY created_at ASC"
    // Runs with isReadOnly true and no transaction, because a lone SELECT needs neither.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name once, before any row is read, so the column order of
        // SELECT * does not matter; a missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<StickerPackEntity> = mutableListOf()
        // Each step that returns true yields one row, so n rows give n entities in created_at
        // order.
        while (_stmt.step()) {
          val _item: StickerPackEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = StickerPackEntity(_tmpId,_tmpName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override fun getById(id: String): StickerPackEntity? {
    val _sql: String = "SELECT * FROM sticker_packs WHERE id = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Index 1 binds the query's only placeholder.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: StickerPackEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = StickerPackEntity(_tmpId,_tmpName,_tmpCreatedAt)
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
   * Exact, case-sensitive match on name; null when no pack has it.
   */
  public override fun getByName(name: String): StickerPackEntity? {
    // The query has no ORDER BY, so when two rows share a name, it does not fix which one comes
    // back.
    val _sql: String = "SELECT * FROM sticker_packs WHERE name = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: StickerPackEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = StickerPackEntity(_tmpId,_tmpName,_tmpCreatedAt)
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
   * Only the pack row is removed; stickers with this pack_id stay until
   * StickerStickerDao.deleteByPack is called. An unknown id deletes nothing and does not throw.
   */
  public override fun deleteById(id: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sticker_packs WHERE id = ?"
    // use closes the statement after the single step, even on failure.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty, because every column maps straight to a String or a Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
