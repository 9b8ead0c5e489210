/*
 * Implements the sticker database's Room hooks: creating, dropping and validating its two tables,
 * setting up change tracking, clearing data and supplying the DAOs. On open, the delegate object
 * creates the tables if they are missing, checks that the on-disk schema matches what the entities
 * expect and starts the invalidation tracker. Each DAO is built on first access and then reused.
 * For version 1 no auto-migrations or migration specs are supplied.
 */
package com.renveren.solme.data.local.sticker

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RedundantVisibilityModifier",
    "RedundantUnitReturnType", "MemberVisibilityCanBePrivate", "RedundantSuppression",
    "REDUNDANT_PROJECTION", "DEPRECATION", "REDUNDANT_NULLABLE",
    "REMOVAL"])
class StickerDb_Impl : StickerDb() {
  /**
   * Built once, with this database, on the first packDao() call, and that same instance is
   * returned afterwards.
   */
  private val stickerPackDaoLazy: Lazy<StickerPackDao> = lazy {
    StickerPackDao_Impl(this)
  }

  private val stickerStickerDaoLazy: Lazy<StickerStickerDao> = lazy {
    StickerStickerDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database version. The first string is the same value that
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "b664475f62b077c8192c56c3c28c6731", "e5d5bc6e3748ed233461b868a66caeb2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // sticker_packs uses a text primary key, and created_at is an integer column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sticker_packs` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // pack_id is a plain NOT NULL text column with no foreign key constraint back to
        // sticker_packs.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stickers` (`id` TEXT NOT NULL, `pack_id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `file_path` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // A non-unique index on pack_id, which onValidateSchema also expects.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stickers_pack_id` ON `stickers` (`pack_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b664475f62b077c8192c56c3c28c6731')")
      }

      // Drops only the two entity tables, leaving room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sticker_packs`")
        connection.execSQL("DROP TABLE IF EXISTS `stickers`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Ties the invalidation tracker to the opened connection so changes to tracked tables can
        // be observed.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step.
        dropFtsSyncTriggers(connection)
      }

      // For each table, it builds the expected TableInfo and compares it with what read() finds on
      // the connection. The first mismatch returns a failed result whose message shows both the
      // expected and the found shape.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsStickerPacks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, NOT NULL, primary-key position (1 for id, 0 for the other
        // columns) and no default value.
        _columnsStickerPacks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStickerPacks.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStickerPacks.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStickerPacks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStickerPacks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStickerPacks: TableInfo = TableInfo("sticker_packs", _columnsStickerPacks, _foreignKeysStickerPacks, _indicesStickerPacks)
        val _existingStickerPacks: TableInfo = read(connection, "sticker_packs")
        if (!_infoStickerPacks.equals(_existingStickerPacks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sticker_packs(com.renveren.solme.data.local.sticker.StickerPackEntity).
              | Expected:
              |""".trimMargin() + _infoStickerPacks + """
              |
              | Found:
              |""".trimMargin() + _existingStickerPacks)
        }
        val _columnsStickers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStickers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStickers.put("pack_id", TableInfo.Column("pack_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStickers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStickers.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStickers.put("file_path", TableInfo.Column("file_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStickers.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Neither table is expected to have foreign keys.
        val _foreignKeysStickers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStickers: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expects the index by name, non-unique, on pack_id in ascending order.
        _indicesStickers.add(TableInfo.Index("index_stickers_pack_id", false, listOf("pack_id"), listOf("ASC")))
        val _infoStickers: TableInfo = TableInfo("stickers", _columnsStickers, _foreignKeysStickers, _indicesStickers)
        val _existingStickers: TableInfo = read(connection, "stickers")
        if (!_infoStickers.equals(_existingStickers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stickers(com.renveren.solme.data.local.sticker.StickerEntity).
              | Expected:
              |""".trimMargin() + _infoStickers + """
              |
              | Found:
              |""".trimMargin() + _existingStickers)
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // No extra work on first creation or after migration.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no FTS shadow tables or views, so both maps stay empty, and only the two entity
    // tables are tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sticker_packs", "stickers")
  }

  public override fun clearAllTables() {
    // The false flag says the tables have no foreign keys, which matches the schema above.
    super.performClear(false, "sticker_packs", "stickers")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Records each DAO's required converter classes under that DAO's type.
    _typeConvertersMap.put(StickerPackDao::class, StickerPackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StickerStickerDao::class, StickerStickerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Returns an empty set, so no auto-migration specs are required.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both accessors return the single lazily built DAO instance.
   */
  public override fun packDao(): StickerPackDao = stickerPackDaoLazy.value

  public override fun stickerDao(): StickerStickerDao = stickerStickerDaoLazy.value
}
