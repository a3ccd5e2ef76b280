/*
 * Implements GDPRDatabase: it builds the SQLite open helper that creates, opens and checks the
 * Consent table, tracks that table for invalidation, clears it on request, and hands out one
 * shared ConsentDaoImpl. createOpenHelper wires a RoomOpenHelper delegate into the configured
 * helper factory. Table creation, open callbacks and migration checks therefore run when the
 * database is first opened.
 */
package com.jalbebex.smartNursery.gdpr.model.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class GDPRDatabase_Impl extends GDPRDatabase {
  /**
   * Volatile so that, once another thread has published the DAO, the unlocked read in consentDao
   * sees it fully built.
   */
  private volatile ConsentDao daoImpl;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate declares schema version 1. The hash string passed with it must equal the one
    // written into room_master_table below, or opening an existing database fails the identity
    // check.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // uid is the AUTOINCREMENT key; consent and dirty are NOT NULL INTEGER flags, while apiKey
        // and feature may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Consent` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `apiKey` TEXT, `feature` TEXT, `consent` INTEGER NOT NULL, `dirty` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"bc0b63133facd3915ae047fb78776ff2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Consent`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (GDPRDatabase_Impl.this.mCallbacks != null) {
          int _size = GDPRDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            GDPRDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before internalInitInvalidationTracker(_db) and the callbacks
        // run, so they can already reach it.
        GDPRDatabase_Impl.this.mDatabase = _db;
        GDPRDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (GDPRDatabase_Impl.this.mCallbacks != null) {
          int _size = GDPRDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            GDPRDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsConsent = new HashMap<String, TableInfo.Column>(6);
        // Each Column gives name, type, whether NOT NULL, and primary key position. Here 1 marks
        // uid as the first and only key column, and 0 means a column is not part of the key.
        _columnsConsent.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsConsent.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsConsent.put("apiKey", new TableInfo.Column("apiKey", "TEXT", false, 0));
        _columnsConsent.put("feature", new TableInfo.Column("feature", "TEXT", false, 0));
        _columnsConsent.put("consent", new TableInfo.Column("consent", "INTEGER", true, 0));
        _columnsConsent.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConsent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConsent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConsent = new TableInfo("Consent", _columnsConsent, _foreignKeysConsent, _indicesConsent);
        final TableInfo _existingConsent = TableInfo.read(_db, "Consent");
        // After a migration the table read from disk must match this description exactly; any
        // difference throws, and the message lists both descriptions.
        if (! _infoConsent.equals(_existingConsent)) {
          throw new IllegalStateException("Migration didn't properly handle Consent(com.jalbebex.smartNursery.gdpr.model.local.Consent).\n"
                  + " Expected:\n" + _infoConsent + "\n"
                  + " Found:\n" + _existingConsent);
        }
      }
    }, "bc0b63133facd3915ae047fb78776ff2");
    final SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openHelper)
            .build();
    // The configured factory builds the actual helper, with the RoomOpenHelper above as its
    // callback for create, open and upgrade.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(config);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the Consent table is tracked, so observers are told of changes to it after writes.
    return new InvalidationTracker(this, "Consent");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the delete, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Consent`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint followed by VACUUM compacts the file. VACUUM is skipped while a
      // transaction is still open, because SQLite refuses it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ConsentDao consentDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each building one.
    if (daoImpl != null) {
      return daoImpl;
    } else {
      synchronized(this) {
        if(daoImpl == null) {
          daoImpl = new ConsentDaoImpl(this);
        }
        return daoImpl;
      }
    }
  }
}
