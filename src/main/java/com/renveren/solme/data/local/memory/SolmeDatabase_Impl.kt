/*
 * Supplies the concrete Room plumbing behind SolmeDatabase: the open delegate that builds, drops
 * and validates the schema, the invalidation tracker, table clearing and the DAO accessors. When
 * the database opens, Room uses the delegate to create the tables on a new file, to compare every
 * live table with its expected TableInfo and to start invalidation tracking on the connection. The
 * tables messages, sessions and token_usage are named identically in createAllTables,
 * dropAllTables, createInvalidationTracker and clearAllTables, so renaming a table means changing
 * all four. Each DAO is built on first request from this same database instance and then reused.
 */
package com.renveren.solme.data.local.memory

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.renveren.solme.data.local.memory.dao.MessageDao
import com.renveren.solme.data.local.memory.dao.MessageDao_Impl
import com.renveren.solme.data.local.memory.dao.SessionDao
import com.renveren.solme.data.local.memory.dao.SessionDao_Impl
import com.renveren.solme.data.local.memory.dao.TokenUsageDao
import com.renveren.solme.data.local.memory.dao.TokenUsageDao_Impl
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RedundantVisibilityModifier",
    "RedundantUnitReturnType", "MemberVisibilityCanBePrivate", "RedundantSuppression",
    "REDUNDANT_PROJECTION", "DEPRECATION", "REDUNDANT_NULLABLE",
    "REMOVAL"])
/**
 * Concrete SolmeDatabase: creates the messages, sessions and token_usage tables of one workspace,
 * validates them on open and hands out lazily built DAOs.
 */
class SolmeDatabase_Impl : SolmeDatabase() {
  /**
   * Built only when messageDao() is first called; Kotlin's default lazy is synchronized, so
   * concurrent first calls still end up with one MessageDao_Impl bound to this database.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern as _messageDao, for the sessions DAO.
   */
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern, for the token_usage DAO.
   */
  private val _tokenUsageDao: Lazy<TokenUsageDao> = lazy {
    TokenUsageDao_Impl(this)
  }

  /**
   * Room asks for this delegate while building the database; the callbacks below receive the open
   * connection when the file is created, migrated, validated or opened.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches @Database(version = 1). The first hash must stay identical to the one
    // written into room_master_table in createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "bc2258ebd32fa74cb2a8c09efedf616d", "8e6707355c2a27f88e50885007eb6ccc") {
      // Runs on a new database file. Every statement uses IF NOT EXISTS, so running it over
      // existing tables leaves them and their rows alone. The column lists here must agree with
      // the TableInfo built in onValidateSchema, or the next validation fails.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The unique (session_id, seq) index is what makes insertIgnore skip a seq that is
        // already taken in the session.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `token_count` INTEGER, `input_tokens` INTEGER, `output_tokens` INTEGER, `thinking_tokens` INTEGER, `thinking_content` TEXT, `thinking_duration_ms` INTEGER, `os_content` TEXT, `images` TEXT, `message_type` TEXT NOT NULL, `sticker_id` TEXT)")
        // The index name must match the one expected in onValidateSchema, because the validator
        // compares indices by name, uniqueness and columns.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_session_id_seq` ON `messages` (`session_id`, `seq`)")
        // session_id is a TEXT primary key, so it is both the conflict key for the upsert and the
        // WHERE key for every update in SessionDao_Impl.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`session_id` TEXT NOT NULL, `channel_type` TEXT NOT NULL, `title` TEXT NOT NULL, `context_start_seq` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `last_active` INTEGER NOT NULL, `msg_count` INTEGER NOT NULL, PRIMARY KEY(`session_id`))")
        // AUTOINCREMENT never reuses a deleted id. thinking_tokens, last_input_tokens and
        // last_cached_tokens are the only columns here without NOT NULL, matching the Int? fields
        // bound in TokenUsageDao_Impl.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `token_usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversation_id` TEXT NOT NULL, `model` TEXT NOT NULL, `config_id` TEXT NOT NULL, `input_tokens` INTEGER NOT NULL, `output_tokens` INTEGER NOT NULL, `thinking_tokens` INTEGER, `total_tokens` INTEGER NOT NULL, `cached_tokens` INTEGER NOT NULL, `last_input_tokens` INTEGER, `last_cached_tokens` INTEGER, `source` TEXT NOT NULL, `created_at` INTEGER NOT NULL)")
        // Non-unique, because one conversation may have any number of usage rows; it backs the
        // per-conversation lookups.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_token_usage_conversation_id` ON `token_usage` (`conversation_id`)")
        // Non-unique index for the created_at filtering and ordering in TokenUsageDao.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_token_usage_created_at` ON `token_usage` (`created_at`)")
        // Room's bookkeeping table for the schema identity hash. It is not an entity and is left
        // out of both dropAllTables and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row, so repeating this step overwrites
        // the stored hash instead of adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bc2258ebd32fa74cb2a8c09efedf616d')")
      }

      // Drops only the three entity tables, and their indices go with them; room_master_table
      // stays. Room calls this when it recreates the database instead of migrating it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `token_usage`")
      }

      // Starts invalidation tracking on this connection, so writes to the three tracked tables
      // notify observers registered through the tracker.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and drops Room's FTS sync triggers from the connection.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Each table's actual columns and indices are compared with the entity definitions; the
      // first mismatch returns failure with both descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Expected columns of messages. The Column arguments are name, declared type, notNull,
        // primary-key position (0 when not part of the key) and default value. id is the only key
        // column, at position 1, and each false notNull matches a column declared without NOT NULL
        // above.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("token_count", TableInfo.Column("token_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("input_tokens", TableInfo.Column("input_tokens", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("output_tokens", TableInfo.Column("output_tokens", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("thinking_tokens", TableInfo.Column("thinking_tokens", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("thinking_content", TableInfo.Column("thinking_content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("thinking_duration_ms", TableInfo.Column("thinking_duration_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("os_content", TableInfo.Column("os_content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("images", TableInfo.Column("images", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("message_type", TableInfo.Column("message_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sticker_id", TableInfo.Column("sticker_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty because the messages CREATE statement declares no foreign keys. A foreign key
        // added in SQL but not here would fail validation.
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are name, unique flag, columns and their sort orders; they must
        // mirror the UNIQUE index created in createAllTables.
        _indicesMessages.add(TableInfo.Index("index_messages_session_id_seq", true, listOf("session_id", "seq"), listOf("ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        // Reads the table as it really exists on the connection (columns, foreign keys and
        // indices) so it can be compared.
        val _existingMessages: TableInfo = read(connection, "messages")
        // Any difference, such as a column with different nullability or a missing index, fails
        // here, and sessions and token_usage are then not checked.
        if (!_infoMessages.equals(_existingMessages)) {
          // A false result carries both descriptions; Room raises it as an error and the database
          // does not open.
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.renveren.solme.data.local.memory.entity.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // Expected columns of sessions: session_id is primary-key position 1 and every column is
        // NOT NULL.
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("session_id", TableInfo.Column("session_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("channel_type", TableInfo.Column("channel_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("context_start_seq", TableInfo.Column("context_start_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("last_active", TableInfo.Column("last_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("msg_count", TableInfo.Column("msg_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // No indices are expected, because the primary key on session_id is not listed as a named
        // index.
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sessions(com.renveren.solme.data.local.memory.entity.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        // Expected columns of token_usage, in the same shape as messages: id is the key at
        // position 1, and only the three nullable counts have notNull false.
        val _columnsTokenUsage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTokenUsage.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("model", TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("config_id", TableInfo.Column("config_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("input_tokens", TableInfo.Column("input_tokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("output_tokens", TableInfo.Column("output_tokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("thinking_tokens", TableInfo.Column("thinking_tokens", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("total_tokens", TableInfo.Column("total_tokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("cached_tokens", TableInfo.Column("cached_tokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("last_input_tokens", TableInfo.Column("last_input_tokens", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("last_cached_tokens", TableInfo.Column("last_cached_tokens", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTokenUsage.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTokenUsage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTokenUsage: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both non-unique indices must match those created in createAllTables by name and column.
        _indicesTokenUsage.add(TableInfo.Index("index_token_usage_conversation_id", false, listOf("conversation_id"), listOf("ASC")))
        _indicesTokenUsage.add(TableInfo.Index("index_token_usage_created_at", false, listOf("created_at"), listOf("ASC")))
        val _infoTokenUsage: TableInfo = TableInfo("token_usage", _columnsTokenUsage, _foreignKeysTokenUsage, _indicesTokenUsage)
        val _existingTokenUsage: TableInfo = read(connection, "token_usage")
        if (!_infoTokenUsage.equals(_existingTokenUsage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |token_usage(com.renveren.solme.data.local.memory.entity.TokenUsageEntity).
              | Expected:
              |""".trimMargin() + _infoTokenUsage + """
              |
              | Found:
              |""".trimMargin() + _existingTokenUsage)
        }
        // Reached only when all three tables matched their expected definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // No extra work is done after the tables are created on a new file.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Both maps stay empty because the schema has no FTS shadow tables and no views. The tracker
   * watches exactly the three entity tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "sessions", "token_usage")
  }

  /**
   * performClear deletes every row of the listed tables; false tells it that none of them has
   * foreign keys. room_master_table is not listed, so the schema hash survives.
   */
  public override fun clearAllTables() {
    super.performClear(false, "messages", "sessions", "token_usage")
  }

  /**
   * Maps each DAO to the type converter classes it needs; SessionDao_Impl and TokenUsageDao_Impl
   * report empty lists.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TokenUsageDao::class, TokenUsageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs, consistent with createAutoMigrations returning no migrations at
   * schema version 1.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call after the first returns the same MessageDao_Impl instance.
   */
  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun tokenUsageDao(): TokenUsageDao = _tokenUsageDao.value
}
