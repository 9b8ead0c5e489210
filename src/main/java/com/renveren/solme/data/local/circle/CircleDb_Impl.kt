/*
 * Builds, checks and opens the circle database's SQLite schema and hands out its four DAO
 * implementations. On open, Room asks createOpenDelegate for a delegate. Its createAllTables sets
 * up a fresh file, onOpen starts change tracking, and onValidateSchema compares each table on disk
 * with the expected shape. createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables each list the same four tables, so a schema change
 * must be made in all of them together. Each DAO is built on first request and receives this
 * database, so its queries run against this database's connections.
 */
package com.renveren.solme.data.local.circle

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class CircleDb_Impl : CircleDb() {
    /**
     * lazy is synchronized by default, so concurrent first calls to momentDao() still get one
     * shared MomentDao_Impl; the other three DAO fields follow the same pattern.
     */
    private val _momentDao: Lazy<MomentDao> = lazy {
        MomentDao_Impl(this)
    }

    private val _momentCommentDao: Lazy<MomentCommentDao> = lazy {
        MomentCommentDao_Impl(this)
    }

    private val _momentLikeDao: Lazy<MomentLikeDao> = lazy {
        MomentLikeDao_Impl(this)
    }

    private val _circleInteractionDao: Lazy<CircleInteractionDao> = lazy {
        CircleInteractionDao_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 1 and two hash strings. The first string equals the value createAllTables
        // writes into room_master_table, so the two literals must change together.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "d8bb7e5181662073f5a9ef39455f52a7", "50e770184a8eac81ca7ac7802ac85a04") {
            override fun createAllTables(connection: SQLiteConnection) {
                // In moments, id is the text primary key, and thinking and os_prompt are the only
                // nullable columns. Both hidden and created_at are stored as INTEGER.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `moments` (`id` TEXT NOT NULL, `author_id` TEXT NOT NULL, `author_type` TEXT NOT NULL, `author_name` TEXT NOT NULL, `author_avatar` TEXT NOT NULL, `content` TEXT NOT NULL, `thinking` TEXT, `os_prompt` TEXT, `created_at` INTEGER NOT NULL, `conversation_id` TEXT NOT NULL, `ta_id` TEXT NOT NULL, `hidden` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // These three single-column indexes must match, by name and column, the expected
                // index set in onValidateSchema, or validation of an existing file fails.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_moments_conversation_id` ON `moments` (`conversation_id`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_moments_created_at` ON `moments` (`created_at`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_moments_ta_id` ON `moments` (`ta_id`)")
                // parent_comment_id is NOT NULL, so every comment row needs a non-null value
                // there. No foreign key ties moment_id to moments, so deleting a moment leaves its
                // comments unless they are deleted separately.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `moment_comments` (`id` TEXT NOT NULL, `moment_id` TEXT NOT NULL, `author_id` TEXT NOT NULL, `author_type` TEXT NOT NULL, `author_name` TEXT NOT NULL, `content` TEXT NOT NULL, `thinking` TEXT, `os_prompt` TEXT, `created_at` INTEGER NOT NULL, `parent_comment_id` TEXT NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_moment_comments_moment_id` ON `moment_comments` (`moment_id`)")
                // The composite key (moment_id, author_id) allows at most one like per author per
                // moment; a second row for the same pair hits the primary key constraint.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `moment_likes` (`moment_id` TEXT NOT NULL, `author_id` TEXT NOT NULL, `author_type` TEXT NOT NULL, `author_name` TEXT NOT NULL, `thinking` TEXT, `os_prompt` TEXT, `created_at` INTEGER NOT NULL, PRIMARY KEY(`moment_id`, `author_id`))")
                // read is an INTEGER column that CircleInteractionDao treats as 0 for unread and 1
                // for read; timestamp is indexed for its newest-first ordering and trimming
                // queries.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `circle_interactions` (`id` TEXT NOT NULL, `moment_id` TEXT NOT NULL, `moment_content` TEXT NOT NULL, `actor_id` TEXT NOT NULL, `actor_name` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `type` TEXT NOT NULL, `interaction_content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `read` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_circle_interactions_timestamp` ON `circle_interactions` (`timestamp`)")
                // room_master_table always holds its row at id 42; INSERT OR REPLACE overwrites
                // any earlier row, so repeated runs still leave a single identity row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd8bb7e5181662073f5a9ef39455f52a7')")
            }

            // Only the four entity tables are dropped, and room_master_table is left in place;
            // order does not matter because no table declares a foreign key.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `moments`")
                connection.execSQL("DROP TABLE IF EXISTS `moment_comments`")
                connection.execSQL("DROP TABLE IF EXISTS `moment_likes`")
                connection.execSQL("DROP TABLE IF EXISTS `circle_interactions`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            // Runs on every open so that writes through any DAO can notify observers of the four
            // tables named in createInvalidationTracker.
            override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Runs before migrations and removes full-text-search sync triggers; the four tables
            // created here include no FTS table.
            override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Each Column takes name, type, a NOT NULL flag and a primary-key position, which is 0
            // for ordinary columns and 1-based for key columns. One expected TableInfo per table
            // is compared with what read() finds in the file. The method returns at the first
            // table that differs, so later tables go unchecked in that case.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsMoments: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // id is key position 1 and the only key column; true marks NOT NULL, as in the
                // CREATE TABLE text.
                _columnsMoments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("author_id", TableInfo.Column("author_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("author_type", TableInfo.Column("author_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("author_name", TableInfo.Column("author_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("author_avatar", TableInfo.Column("author_avatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // false here mirrors the nullable thinking column; changing nullability on only
                // one side, schema or expectation, makes every existing file fail validation.
                _columnsMoments.put("thinking", TableInfo.Column("thinking", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("os_prompt", TableInfo.Column("os_prompt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("ta_id", TableInfo.Column("ta_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMoments.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // An empty foreign-key set means the table on disk must also have no foreign keys.
                val _foreignKeysMoments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesMoments: MutableSet<TableInfo.Index> = mutableSetOf()
                // Index entries are matched on name, the non-unique flag, columns and ASC order.
                _indicesMoments.add(TableInfo.Index("index_moments_conversation_id", false, listOf("conversation_id"), listOf("ASC")))
                _indicesMoments.add(TableInfo.Index("index_moments_created_at", false, listOf("created_at"), listOf("ASC")))
                _indicesMoments.add(TableInfo.Index("index_moments_ta_id", false, listOf("ta_id"), listOf("ASC")))
                val _infoMoments: TableInfo = TableInfo("moments", _columnsMoments, _foreignKeysMoments, _indicesMoments)
                val _existingMoments: TableInfo = read(connection, "moments")
                // The failure message names the table and entity class and prints both
                // descriptions, for example a missing index shows up in the Expected part but not
                // in the Found part.
                if (!_infoMoments.equals(_existingMoments)) {
                    return RoomOpenDelegate.ValidationResult(false, "moments(com.renveren.solme.data.local.circle.MomentEntity).\n Expected:\n" + _infoMoments + "\n Found:\n" + _existingMoments)
                }
                val _columnsMomentComments: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsMomentComments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("moment_id", TableInfo.Column("moment_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("author_id", TableInfo.Column("author_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("author_type", TableInfo.Column("author_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("author_name", TableInfo.Column("author_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("thinking", TableInfo.Column("thinking", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("os_prompt", TableInfo.Column("os_prompt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentComments.put("parent_comment_id", TableInfo.Column("parent_comment_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysMomentComments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesMomentComments: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesMomentComments.add(TableInfo.Index("index_moment_comments_moment_id", false, listOf("moment_id"), listOf("ASC")))
                val _infoMomentComments: TableInfo = TableInfo("moment_comments", _columnsMomentComments, _foreignKeysMomentComments, _indicesMomentComments)
                val _existingMomentComments: TableInfo = read(connection, "moment_comments")
                if (!_infoMomentComments.equals(_existingMomentComments)) {
                    return RoomOpenDelegate.ValidationResult(false, "moment_comments(com.renveren.solme.data.local.circle.MomentCommentEntity).\n Expected:\n" + _infoMomentComments + "\n Found:\n" + _existingMomentComments)
                }
                val _columnsMomentLikes: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // moment_id is position 1 and author_id is position 2, matching PRIMARY
                // KEY(moment_id, author_id); swapping the positions fails against a file created
                // with that order.
                _columnsMomentLikes.put("moment_id", TableInfo.Column("moment_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentLikes.put("author_id", TableInfo.Column("author_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentLikes.put("author_type", TableInfo.Column("author_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentLikes.put("author_name", TableInfo.Column("author_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentLikes.put("thinking", TableInfo.Column("thinking", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentLikes.put("os_prompt", TableInfo.Column("os_prompt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMomentLikes.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysMomentLikes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                // moment_likes has no secondary index; lookups by moment_id can still use the
                // primary key, whose leading column is moment_id.
                val _indicesMomentLikes: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoMomentLikes: TableInfo = TableInfo("moment_likes", _columnsMomentLikes, _foreignKeysMomentLikes, _indicesMomentLikes)
                val _existingMomentLikes: TableInfo = read(connection, "moment_likes")
                if (!_infoMomentLikes.equals(_existingMomentLikes)) {
                    return RoomOpenDelegate.ValidationResult(false, "moment_likes(com.renveren.solme.data.local.circle.MomentLikeEntity).\n Expected:\n" + _infoMomentLikes + "\n Found:\n" + _existingMomentLikes)
                }
                val _columnsCircleInteractions: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCircleInteractions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("moment_id", TableInfo.Column("moment_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("moment_content", TableInfo.Column("moment_content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("actor_id", TableInfo.Column("actor_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("actor_name", TableInfo.Column("actor_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("conversation_id", TableInfo.Column("conversation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("interaction_content", TableInfo.Column("interaction_content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCircleInteractions.put("read", TableInfo.Column("read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCircleInteractions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCircleInteractions: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesCircleInteractions.add(TableInfo.Index("index_circle_interactions_timestamp", false, listOf("timestamp"), listOf("ASC")))
                val _infoCircleInteractions: TableInfo = TableInfo("circle_interactions", _columnsCircleInteractions, _foreignKeysCircleInteractions, _indicesCircleInteractions)
                val _existingCircleInteractions: TableInfo = read(connection, "circle_interactions")
                if (!_infoCircleInteractions.equals(_existingCircleInteractions)) {
                    return RoomOpenDelegate.ValidationResult(false, "circle_interactions(com.renveren.solme.data.local.circle.CircleInteractionEntity).\n Expected:\n" + _infoCircleInteractions + "\n Found:\n" + _existingCircleInteractions)
                }
                // Reached only when all four tables matched their expected shape.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // Empty maps mean no FTS shadow tables and no views, so the tracker watches exactly the
        // four named tables.
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "moments", "moment_comments", "moment_likes", "circle_interactions")
    }

    override fun clearAllTables() {
        // false signals that no table has foreign keys, which agrees with the empty foreign-key
        // sets in onValidateSchema.
        super.performClear(false, "moments", "moment_comments", "moment_likes", "circle_interactions")
    }

    /**
     * Maps each DAO interface to the type-converter classes its implementation declares; Room
     * checks these against the converters supplied when the database is built.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(MomentDao::class, MomentDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(MomentCommentDao::class, MomentCommentDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(MomentLikeDao::class, MomentLikeDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(CircleInteractionDao::class, CircleInteractionDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Version 1 has no auto-migrations, so both this set and the list below are empty.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Each accessor returns the one lazily built DAO; commentDao and likeDao return the
     * MomentCommentDao and MomentLikeDao instances.
     */
    override fun momentDao(): MomentDao = _momentDao.value

    override fun commentDao(): MomentCommentDao = _momentCommentDao.value

    override fun likeDao(): MomentLikeDao = _momentLikeDao.value

    override fun interactionDao(): CircleInteractionDao = _circleInteractionDao.value
}
