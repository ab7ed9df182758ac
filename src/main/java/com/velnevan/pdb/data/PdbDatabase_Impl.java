/*
 * Builds the Room database that holds three tables (pigeons, olr_races and
 * breeding_loft_singleton) and hands out one lazily created DAO per table. createOpenHelper wraps
 * a RoomOpenHelper delegate that creates, drops and validates the schema, then passes that
 * callback to the SQLite open-helper factory taken from the configuration. When the database
 * opens, the delegate stores it in mDatabase and starts the invalidation tracker, which
 * createInvalidationTracker set up to watch the same three tables. clearAllTables empties all
 * three tables in one transaction, then checkpoints and vacuums the file, and each DAO getter
 * passes this instance to its DAO.
 */
package com.velnevan.pdb.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete PdbDatabase whose three volatile DAO fields start null, are filled on first request and
 * are then reused for the life of this instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PdbDatabase_Impl extends PdbDatabase {
  // Volatile so that a DAO assigned inside the synchronized block in pigeonDao is fully visible to
  // threads that read the field on the unlocked fast path.
  private volatile PigeonDao _pigeonDao;

  // Same lazy, volatile publication as _pigeonDao, used by olrRaceDao.
  private volatile OlrRaceDao _olrRaceDao;

  // Same lazy, volatile publication as _pigeonDao, used by breedingLoftDao.
  private volatile BreedingLoftDao _breedingLoftDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 6 and the two hash strings passed below let RoomOpenHelper decide on open
    // whether to create tables, run migrations or just validate; editing any table definition here
    // without changing them leaves the stored hash out of step.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Every one of the 35 columns is TEXT NOT NULL with pigeonId as the sole primary key; this
        // column list must stay identical to the map built in onValidateSchema, or an existing
        // file fails validation on open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pigeons` (`pigeonId` TEXT NOT NULL, `name` TEXT NOT NULL, `sex` TEXT NOT NULL, `colour` TEXT NOT NULL, `dob` TEXT NOT NULL, `olr` TEXT NOT NULL, `currentOwner` TEXT NOT NULL, `currentLoft` TEXT NOT NULL, `purpose` TEXT NOT NULL, `sireRing` TEXT NOT NULL, `damRing` TEXT NOT NULL, `breeder` TEXT NOT NULL, `strain` TEXT NOT NULL, `sendDate` TEXT NOT NULL, `entDate1` TEXT NOT NULL, `entDate2` TEXT NOT NULL, `photo` TEXT NOT NULL, `photo2` TEXT NOT NULL, `photo3` TEXT NOT NULL, `personalComments` TEXT NOT NULL, `pedigreeComments` TEXT NOT NULL, `race1` TEXT NOT NULL, `race2` TEXT NOT NULL, `race3` TEXT NOT NULL, `race4` TEXT NOT NULL, `race5` TEXT NOT NULL, `race6` TEXT NOT NULL, `race7` TEXT NOT NULL, `race8` TEXT NOT NULL, `race9` TEXT NOT NULL, `race10` TEXT NOT NULL, `race11` TEXT NOT NULL, `race12` TEXT NOT NULL, `lost` TEXT NOT NULL, `dead` TEXT NOT NULL, PRIMARY KEY(`pigeonId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `olr_races` (`sortOrder` INTEGER NOT NULL, `olr` TEXT NOT NULL, `raceNo` TEXT NOT NULL, `distance` TEXT NOT NULL, `date` TEXT NOT NULL, `winningSpeed` TEXT NOT NULL, `entrants` TEXT NOT NULL, PRIMARY KEY(`sortOrder`))");
        // Adds a non-unique index on sortOrder, which is already the primary key; validation
        // expects exactly this name and ascending order, so renaming it here alone makes the
        // olr_races check fail.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_olr_races_sortOrder` ON `olr_races` (`sortOrder`)");
        // One table keyed by an integer singletonId, with its data kept as a single text column
        // named payloadJson.
        db.execSQL("CREATE TABLE IF NOT EXISTS `breeding_loft_singleton` (`singletonId` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`singletonId`))");
        // Room keeps the identity hash in this table and reads it back on later opens to check
        // that the file's schema matches this class.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the hash; INSERT OR REPLACE overwrites it on re-creation, and the value
        // must equal the first hash string passed to RoomOpenHelper below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ee8fddc709d391cf054c4d7bc0c66650')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops the three entity tables and leaves room_master_table in place; callbacks are told
        // of the destructive migration only after all drops have run.
        db.execSQL("DROP TABLE IF EXISTS `pigeons`");
        db.execSQL("DROP TABLE IF EXISTS `olr_races`");
        db.execSQL("DROP TABLE IF EXISTS `breeding_loft_singleton`");
        // mCallbacks is read into a local once, so the null check and the loop work on the same
        // list reference.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a brand-new file, giving registered callbacks a chance to
        // seed or adjust it.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is assigned before the tracker starts and before callbacks run, so both can
        // reach the open database through this instance.
        mDatabase = db;
        // Starts table-change tracking on this connection; queries observing the three tables rely
        // on it to learn of writes.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS sync triggers before any migration step touches the tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Capacity 35 matches the column count declared for pigeons.
        final HashMap<String, TableInfo.Column> _columnsPigeons = new HashMap<String, TableInfo.Column>(35);
        // Arguments are name, declared type, notNull, position in the primary key (1 marks the
        // first and only key column, 0 means not a key column), default value and origin.
        _columnsPigeons.put("pigeonId", new TableInfo.Column("pigeonId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("sex", new TableInfo.Column("sex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("colour", new TableInfo.Column("colour", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("dob", new TableInfo.Column("dob", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("olr", new TableInfo.Column("olr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("currentOwner", new TableInfo.Column("currentOwner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("currentLoft", new TableInfo.Column("currentLoft", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("purpose", new TableInfo.Column("purpose", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("sireRing", new TableInfo.Column("sireRing", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("damRing", new TableInfo.Column("damRing", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("breeder", new TableInfo.Column("breeder", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("strain", new TableInfo.Column("strain", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("sendDate", new TableInfo.Column("sendDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("entDate1", new TableInfo.Column("entDate1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("entDate2", new TableInfo.Column("entDate2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("photo", new TableInfo.Column("photo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("photo2", new TableInfo.Column("photo2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("photo3", new TableInfo.Column("photo3", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("personalComments", new TableInfo.Column("personalComments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("pedigreeComments", new TableInfo.Column("pedigreeComments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race1", new TableInfo.Column("race1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race2", new TableInfo.Column("race2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race3", new TableInfo.Column("race3", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race4", new TableInfo.Column("race4", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race5", new TableInfo.Column("race5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race6", new TableInfo.Column("race6", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race7", new TableInfo.Column("race7", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race8", new TableInfo.Column("race8", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race9", new TableInfo.Column("race9", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race10", new TableInfo.Column("race10", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race11", new TableInfo.Column("race11", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("race12", new TableInfo.Column("race12", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("lost", new TableInfo.Column("lost", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPigeons.put("dead", new TableInfo.Column("dead", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPigeons = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPigeons = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPigeons = new TableInfo("pigeons", _columnsPigeons, _foreignKeysPigeons, _indicesPigeons);
        // Reads the live table's columns, foreign keys and indices from the open file; equals
        // compares all three against the expected description.
        final TableInfo _existingPigeons = TableInfo.read(db, "pigeons");
        // A mismatch returns false with both descriptions in the message, which RoomOpenHelper
        // uses to fail the open rather than run against a wrong schema.
        if (!_infoPigeons.equals(_existingPigeons)) {
          return new RoomOpenHelper.ValidationResult(false, "pigeons(com.velnevan.pdb.data.PigeonEntity).\n"
                  + " Expected:\n" + _infoPigeons + "\n"
                  + " Found:\n" + _existingPigeons);
        }
        // Capacity 7 matches the olr_races columns; sortOrder is the only INTEGER column and
        // serves as the primary key.
        final HashMap<String, TableInfo.Column> _columnsOlrRaces = new HashMap<String, TableInfo.Column>(7);
        _columnsOlrRaces.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOlrRaces.put("olr", new TableInfo.Column("olr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOlrRaces.put("raceNo", new TableInfo.Column("raceNo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOlrRaces.put("distance", new TableInfo.Column("distance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOlrRaces.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOlrRaces.put("winningSpeed", new TableInfo.Column("winningSpeed", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOlrRaces.put("entrants", new TableInfo.Column("entrants", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOlrRaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOlrRaces = new HashSet<TableInfo.Index>(1);
        // Arguments are name, unique (false), indexed columns and their sort orders; it must
        // mirror the CREATE INDEX statement in createAllTables.
        _indicesOlrRaces.add(new TableInfo.Index("index_olr_races_sortOrder", false, Arrays.asList("sortOrder"), Arrays.asList("ASC")));
        final TableInfo _infoOlrRaces = new TableInfo("olr_races", _columnsOlrRaces, _foreignKeysOlrRaces, _indicesOlrRaces);
        final TableInfo _existingOlrRaces = TableInfo.read(db, "olr_races");
        if (!_infoOlrRaces.equals(_existingOlrRaces)) {
          return new RoomOpenHelper.ValidationResult(false, "olr_races(com.velnevan.pdb.data.OlrRaceEntity).\n"
                  + " Expected:\n" + _infoOlrRaces + "\n"
                  + " Found:\n" + _existingOlrRaces);
        }
        // Two columns: the integer key singletonId and the payloadJson text.
        final HashMap<String, TableInfo.Column> _columnsBreedingLoftSingleton = new HashMap<String, TableInfo.Column>(2);
        _columnsBreedingLoftSingleton.put("singletonId", new TableInfo.Column("singletonId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBreedingLoftSingleton.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBreedingLoftSingleton = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBreedingLoftSingleton = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBreedingLoftSingleton = new TableInfo("breeding_loft_singleton", _columnsBreedingLoftSingleton, _foreignKeysBreedingLoftSingleton, _indicesBreedingLoftSingleton);
        final TableInfo _existingBreedingLoftSingleton = TableInfo.read(db, "breeding_loft_singleton");
        if (!_infoBreedingLoftSingleton.equals(_existingBreedingLoftSingleton)) {
          return new RoomOpenHelper.ValidationResult(false, "breeding_loft_singleton(com.velnevan.pdb.data.BreedingLoftRow).\n"
                  + " Expected:\n" + _infoBreedingLoftSingleton + "\n"
                  + " Found:\n" + _existingBreedingLoftSingleton);
        }
        // Reached only when all three tables matched, in the order pigeons, olr_races, then
        // breeding_loft_singleton; a failure stops at the first mismatching table.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ee8fddc709d391cf054c4d7bc0c66650", "8ba3ba4775de174eb2c6cf50b1466b51");
    // The database file name comes from the configuration; a null name gives an in-memory database
    // under SupportSQLiteOpenHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The actual open helper comes from the factory in the configuration, so the SQLite
    // implementation is chosen there and not here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no FTS shadow tables or views are declared, so the tracker
    // watches just the three base tables named after them.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pigeons","olr_races","breeding_loft_singleton");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database builder allowed main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three DELETEs share one transaction, so a failure part way rolls back the tables
      // already emptied.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pigeons`");
      _db.execSQL("DELETE FROM `olr_races`");
      _db.execSQL("DELETE FROM `breeding_loft_singleton`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is always closed; if a DELETE threw,
      // setTransactionSuccessful was skipped and the deletes are undone.
      super.endTransaction();
      // A full WAL checkpoint copies pending pages into the main file before VACUUM; the cursor is
      // closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction opened
      // by the caller is still active on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type-converter classes its implementation declares, for Room
    // to check against the converters supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PigeonDao.class, PigeonDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OlrRaceDao.class, OlrRaceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BreedingLoftDao.class, BreedingLoftDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns an empty set: this database declares no auto-migration spec classes.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so no automatic migrations are contributed from this class.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PigeonDao pigeonDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second null check
    // inside the lock stops two racing threads from each building a DAO.
    if (_pigeonDao != null) {
      return _pigeonDao;
    } else {
      synchronized(this) {
        if(_pigeonDao == null) {
          _pigeonDao = new PigeonDao_Impl(this);
        }
        return _pigeonDao;
      }
    }
  }

  @Override
  public OlrRaceDao olrRaceDao() {
    // Same double-checked creation as pigeonDao, locking on this database instance.
    if (_olrRaceDao != null) {
      return _olrRaceDao;
    } else {
      synchronized(this) {
        if(_olrRaceDao == null) {
          _olrRaceDao = new OlrRaceDao_Impl(this);
        }
        return _olrRaceDao;
      }
    }
  }

  @Override
  public BreedingLoftDao breedingLoftDao() {
    // Same double-checked creation as pigeonDao; all three getters share the same lock object.
    if (_breedingLoftDao != null) {
      return _breedingLoftDao;
    } else {
      synchronized(this) {
        if(_breedingLoftDao == null) {
          _breedingLoftDao = new BreedingLoftDao_Impl(this);
        }
        return _breedingLoftDao;
      }
    }
  }
}
