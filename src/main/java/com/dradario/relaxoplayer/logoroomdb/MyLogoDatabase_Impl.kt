/*
 * Concrete Room database for my_logos. It builds the SQLite open helper, wraps it in a tracker
 * that reports changes to that one table, and creates the DAO lazily. RoomOpenHelper drives the
 * delegate defined here. It calls createAllTables on first creation and dropAllTables on a
 * destructive migration. After opening or migrating, it checks the schema with onValidateSchema.
 * onOpen stores the handle and starts invalidation tracking before user callbacks run.
 * clearAllTables empties the table, then compacts the file.
 */
package com.dradario.relaxoplayer.logoroomdb

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.util.Collections

@Suppress("unchecked_cast", "LocalVariableName")
public class MyLogoDatabase_Impl : MyLogoDatabase() {
  /**
   * Volatile so that a DAO published inside getMyLogoDao's lock is seen by threads reading it
   * without the lock.
   */
  @Volatile
  private var _myLogoDao: MyLogoDao_Impl? = null

  override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The version passed to the delegate must match the @Database version, because the helper uses
    // it to choose between creating and migrating.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(2) {
      override fun createAllTables(db: SupportSQLiteDatabase) {
        // Columns mirror MyLogoEnt. Only image, imageHash and logoCoords may be null, and
        // logoCoords holds the comma text from Converters.
        db.execSQL("CREATE TABLE IF NOT EXISTS `my_logos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `corner` INTEGER NOT NULL, `otherCorners` INTEGER NOT NULL, `primaryGrab` INTEGER NOT NULL, `satisfiedCount` INTEGER NOT NULL, `shakinessCount` INTEGER NOT NULL, `dateCreated` INTEGER NOT NULL, `lastAccessed` INTEGER NOT NULL, `expiry` INTEGER NOT NULL, `threshhold` INTEGER NOT NULL, `width` INTEGER NOT NULL, `qualityBps` INTEGER NOT NULL, `image` BLOB, `imageHash` TEXT, `logoCoords` TEXT, `scaleX` REAL NOT NULL, `scaleY` REAL NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records the identity hash, which RoomOpenHelper compares on each open to detect a schema
        // change.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '228c21408b39d6d3aa5dd32ad8696d82')")
      }

      override fun dropAllTables(db: SupportSQLiteDatabase) {
        // mCallbacks is null when no callbacks were registered, so the loop is guarded.
        db.execSQL("DROP TABLE IF EXISTS `my_logos`")
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_i in 0 until _callbacks.size) {
            _callbacks.get(_i).onDestructiveMigration(db)
          }
        }
      }

      override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_i in 0 until _callbacks.size) {
            _callbacks.get(_i).onCreate(db)
          }
        }
      }

      override fun onOpen(db: SupportSQLiteDatabase) {
        // The handle is stored and invalidation tracking set up before user onOpen callbacks run,
        // so those callbacks already see a working database.
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_i in 0 until _callbacks.size) {
            _callbacks.get(_i).onOpen(db)
          }
        }
      }

      override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // Removes full-text-search sync triggers before migrating; this schema has no such tables.
        dropFtsSyncTriggers(db)
      }

      override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Expected schema, sized for 18 columns. Column arguments are name, type, not-null,
        // primary-key position (1 for id, 0 elsewhere) and default value.
        val _columnsMyLogos: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(18)
        _columnsMyLogos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("corner", TableInfo.Column("corner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("otherCorners", TableInfo.Column("otherCorners", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("primaryGrab", TableInfo.Column("primaryGrab", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("satisfiedCount", TableInfo.Column("satisfiedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("shakinessCount", TableInfo.Column("shakinessCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("dateCreated", TableInfo.Column("dateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("lastAccessed", TableInfo.Column("lastAccessed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("expiry", TableInfo.Column("expiry", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("threshhold", TableInfo.Column("threshhold", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("qualityBps", TableInfo.Column("qualityBps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("image", TableInfo.Column("image", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("imageHash", TableInfo.Column("imageHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("logoCoords", TableInfo.Column("logoCoords", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("scaleX", TableInfo.Column("scaleX", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyLogos.put("scaleY", TableInfo.Column("scaleY", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMyLogos: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMyLogos: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoMyLogos: TableInfo = TableInfo("my_logos", _columnsMyLogos, _foreignKeysMyLogos, _indicesMyLogos)
        // Reads the live table definition. On a mismatch, the failure text lists both the expected
        // and the found schema, and RoomOpenHelper reports it as an error when the database opens.
        val _existingMyLogos: TableInfo = TableInfo.read(db, "my_logos")
        if (!_infoMyLogos.equals(_existingMyLogos)) {
          return RoomOpenHelper.ValidationResult(false, """
              |my_logos(com.dradario.relaxoplayer.logoroomdb.MyLogoEnt).
               | Expected:
              |""".trimMargin() + _infoMyLogos + """
              |
               | Found:
              |""".trimMargin() + _existingMyLogos)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "228c21408b39d6d3aa5dd32ad8696d82", "392de0635c9a8b6c7f604bc3699a2bfa")
    // A null database name here gives an in-memory database.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // Change notifications cover only my_logos; no shadow tables or views are registered.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "my_logos")
  }

  override fun clearAllTables() {
    // Runs off the main thread because the delete, checkpoint and VACUUM can block.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // The finally block always ends the transaction; the delete commits only if
      // setTransactionSuccessful was reached.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `my_logos`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // The full WAL checkpoint writes the deletions into the main file. VACUUM then runs only
      // outside any enclosing transaction, because SQLite rejects VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    // MyLogoDao needs no converter instances supplied at build time, since Converters is used
    // through static methods.
    _typeConvertersMap.put(MyLogoDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Double-checked locking: the unlocked check is the fast path, and the second check under the
   * lock stops two threads from each creating a DAO.
   */
  override fun getMyLogoDao(): MyLogoDao {
    if (_myLogoDao != null) {
      return _myLogoDao!!
    } else {
      synchronized(this) {
        if(_myLogoDao == null) {
          _myLogoDao = MyLogoDao_Impl(this)
        }
        return _myLogoDao!!
      }
    }
  }
}
