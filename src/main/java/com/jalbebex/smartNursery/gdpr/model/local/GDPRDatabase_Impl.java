package com.jalbebex.smartNursery.gdpr.model.local;

import android.arch.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class GDPRDatabase_Impl extends GDPRDatabase {
  private volatile ConsentDao daoImpl;

  @Override
  protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 configuration) {
    final h _openHelper = new h(configuration, new h.a_2(1) {
      @Override
      public void b(android.arch.b.a.b_2 _db) {
        // uid auto-increments. id, consent and dirty are NOT NULL, so the DAO must always bind
        // them.
        _db.c("CREATE TABLE IF NOT EXISTS `Consent` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `apiKey` TEXT, `feature` TEXT, `consent` INTEGER NOT NULL, `dirty` INTEGER NOT NULL)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity string matches the one passed with this callback below; keep the two
        // identical when the schema changes.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"bc0b63133facd3915ae047fb78776ff2\")");
      }

      @Override
      public void a(android.arch.b.a.b_2 _db) {
        // Dropping the table discards every stored consent row.
        _db.c("DROP TABLE IF EXISTS `Consent`");
      }

      @Override
      protected void d(android.arch.b.a.b_2 _db) {
        // The callback list may be null; each registered callback gets this database in order.
        if (GDPRDatabase_Impl.this.b != null) {
          int _size = GDPRDatabase_Impl.this.b.size();
          for (int _i = 0; _i < _size; _i++) {
            GDPRDatabase_Impl.this.b.get(_i).a(_db);
          }
        }
      }

      @Override
      public void c(android.arch.b.a.b_2 _db) {
        // The database is stored before a(_db) and the callbacks run, so they can already reach
        // it.
        GDPRDatabase_Impl.this.a = _db;
        GDPRDatabase_Impl.this.a(_db);
        if (GDPRDatabase_Impl.this.b != null) {
          int _size = GDPRDatabase_Impl.this.b.size();
          for (int _i = 0; _i < _size; _i++) {
            GDPRDatabase_Impl.this.b.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void e(android.arch.b.a.b_2 _db) {
        // Expected schema: column name, type, not-null flag and primary-key position. uid is the
        // only key column (position 1).
        final HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsConsent = new HashMap<String, android.arch.b.b.b.a_2.a_3>(6);
        _columnsConsent.put("uid", new android.arch.b.b.b.a_2.a_3("uid", "INTEGER", true, 1));
        _columnsConsent.put("id", new android.arch.b.b.b.a_2.a_3("id", "INTEGER", true, 0));
        _columnsConsent.put("apiKey", new android.arch.b.b.b.a_2.a_3("apiKey", "TEXT", false, 0));
        _columnsConsent.put("feature", new android.arch.b.b.b.a_2.a_3("feature", "TEXT", false, 0));
        _columnsConsent.put("consent", new android.arch.b.b.b.a_2.a_3("consent", "INTEGER", true, 0));
        _columnsConsent.put("dirty", new android.arch.b.b.b.a_2.a_3("dirty", "INTEGER", true, 0));
        final HashSet<android.arch.b.b.b.a_2.b_2> _foreignKeysConsent = new HashSet<android.arch.b.b.b.a_2.b_2>(0);
        final HashSet<android.arch.b.b.b.a_2.d_2> _indicesConsent = new HashSet<android.arch.b.b.b.a_2.d_2>(0);
        final android.arch.b.b.b.a_2 _infoConsent = new android.arch.b.b.b.a_2("Consent", _columnsConsent, _foreignKeysConsent, _indicesConsent);
        final android.arch.b.b.b.a_2 _existingConsent = android.arch.b.b.b.a_2.a(_db, "Consent");
        // Any mismatch with the on-disk table throws, printing both schemas. A column change must
        // be made both in the CREATE statement and in this map.
        if (! _infoConsent.equals(_existingConsent)) {
          throw new IllegalStateException("Migration didn't properly handle Consent(com.jalbebex.smartNursery.gdpr.model.local.Consent).\n"
                  + " Expected:\n" + _infoConsent + "\n"
                  + " Found:\n" + _existingConsent);
        }
      }
    }, "bc0b63133facd3915ae047fb78776ff2");
    final android.arch.b.a.c_2.b_2 config = android.arch.b.a.c_2.b_2.a(configuration.b)
            .a(configuration.c)
            .a(_openHelper)
            .a();
    final android.arch.b.a.c_2 _helper = configuration.a.a(config);
    return _helper;
  }

  @Override
  protected android.arch.b.b.d_2 c() {
    return new android.arch.b.b.d_2(this, "Consent");
  }

  @Override
  public ConsentDao consentDao() {
    // Double-checked locking on the volatile field, so one ConsentDaoImpl is built even under
    // concurrent first calls.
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
