/*
 * Implements ConsentDao over a RoomDatabase by binding ConsentEntity fields to SQL statements and
 * reading Consent rows back into new entities. The constructor builds the insert and update
 * adapters once, and insertConsents and updateConsents wrap them in a transaction. Each query
 * acquires a pooled statement, binds the key arguments and copies each cursor row column by
 * column. It then closes the cursor and releases the statement in a finally block. observeConsents
 * defers that work into a Maybe, whereas getConsentsByApiKey runs it at once on the calling
 * thread.
 */
package com.jalbebex.smartNursery.gdpr.model.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ConsentDaoImpl implements ConsentDao {
  private final RoomDatabase __db;

  /**
   * Binds each entity into the insert statement below, once per item of a batch.
   */
  private final EntityInsertionAdapter<ConsentEntity> __insertionAdapterOfConsentEntity;

  /**
   * Binds each entity into the update statement below, matching the row by its uid.
   */
  private final EntityDeletionOrUpdateAdapter<ConsentEntity> __updateAdapterOfConsentEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStatement;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByFeatureStatement;

  public ConsentDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConsentEntity = new EntityInsertionAdapter<ConsentEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so an entity not yet stored (uid 0, the int
        // default) gets the next AUTOINCREMENT key. Any other uid is inserted as given, and a
        // clash with an existing row aborts with an exception.
        return "INSERT OR ABORT INTO `Consent`(`uid`,`id`,`apiKey`,`feature`,`consent`,`dirty`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConsentEntity value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getId());
        if (value.getApiKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getApiKey());
        }
        if (value.getFeature() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFeature());
        }
        final int _tmp;
        // Booleans are stored as INTEGER 1 or 0, the form the queries below read back with != 0.
        _tmp = value.isConsent() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDirty() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
      }
    };
    this.__updateAdapterOfConsentEntity = new EntityDeletionOrUpdateAdapter<ConsentEntity>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row whose uid equals the entity's uid; an entity whose uid
        // matches no row changes nothing.
        return "UPDATE OR ABORT `Consent` SET `uid` = ?,`id` = ?,`apiKey` = ?,`feature` = ?,`consent` = ?,`dirty` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConsentEntity value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getId());
        if (value.getApiKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getApiKey());
        }
        if (value.getFeature() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFeature());
        }
        final int _tmp;
        _tmp = value.isConsent() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDirty() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        // The seventh argument is the WHERE key, so the same uid is bound twice: once as the new
        // value and once to find the row.
        stmt.bindLong(7, value.getUid());
      }
    };
    this.__preparedStmtOfDeleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Consent";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByFeatureStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Consent WHERE feature = (?)";
        return _query;
      }
    };
  }

  @Override
  public void insertConsents(ArrayList<ConsentEntity> consentEntities) {
    // The whole list goes in as one transaction: if any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the rows already written.
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfConsentEntity.insert(consentEntities);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void updateConsents(List<ConsentEntity> consentEntities) {
    this.__db.beginTransaction();
    try {
      // handleMultiple runs the update once per entity inside the same transaction, so a failure
      // part way through undoes the earlier updates too.
      this.__updateAdapterOfConsentEntity.handleMultiple(consentEntities);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public Maybe<List<ConsentEntity>> observeConsents(String apiKey, String linkedApiKey) {
    // A row matches if its apiKey equals either argument; because SQL equality with NULL is never
    // true, a null argument matches no rows.
    final String _sql = "SELECT * FROM Consent where apiKey = (?) or apiKey = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (apiKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, apiKey);
    }
    _argIndex = 2;
    if (linkedApiKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, linkedApiKey);
    }
    // Nothing is read until the Maybe is subscribed. The query then runs on the subscriber's
    // thread and succeeds with the list, which is empty when no rows match.
    return Maybe.fromCallable(new Callable<List<ConsentEntity>>() {
      @Override
      public List<ConsentEntity> call() throws Exception {
        final Cursor _cursor = ConsentDaoImpl.this.__db.query(_statement);
        try {
          // Column positions are looked up by name once per query rather than assumed; a missing
          // column throws IllegalArgumentException.
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfApiKey = _cursor.getColumnIndexOrThrow("apiKey");
          final int _cursorIndexOfFeature = _cursor.getColumnIndexOrThrow("feature");
          final int _cursorIndexOfConsent = _cursor.getColumnIndexOrThrow("consent");
          final int _cursorIndexOfDirty = _cursor.getColumnIndexOrThrow("dirty");
          // Sized to the cursor's row count, e.g. three matching rows give an initial capacity of
          // three.
          final List<ConsentEntity> _result = new ArrayList<ConsentEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ConsentEntity _item;
            _item = new ConsentEntity();
            final int _tmpUid;
            _tmpUid = _cursor.getInt(_cursorIndexOfUid);
            _item.setUid(_tmpUid);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpApiKey;
            _tmpApiKey = _cursor.getString(_cursorIndexOfApiKey);
            _item.setApiKey(_tmpApiKey);
            final String _tmpFeature;
            _tmpFeature = _cursor.getString(_cursorIndexOfFeature);
            _item.setFeature(_tmpFeature);
            final boolean _tmpConsent;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfConsent);
            // Any nonzero INTEGER reads as true, so the 1 written by the adapters gives true and 0
            // gives false.
            _tmpConsent = _tmp != 0;
            _item.setConsent(_tmpConsent);
            final boolean _tmpDirty;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_1 != 0;
            _item.setDirty(_tmpDirty);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The cursor is closed and the pooled statement released even if reading a row throws.
          _statement.release();
        }
      }
    });
  }

  @Override
  public List<ConsentEntity> getConsentsByApiKey(String apiKey) {
    // Runs the query immediately on the calling thread and returns the matching rows in a new
    // list; a null apiKey matches nothing, as above.
    final String _sql = "SELECT * FROM Consent where apiKey = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (apiKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, apiKey);
    }
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfApiKey = _cursor.getColumnIndexOrThrow("apiKey");
      final int _cursorIndexOfFeature = _cursor.getColumnIndexOrThrow("feature");
      final int _cursorIndexOfConsent = _cursor.getColumnIndexOrThrow("consent");
      final int _cursorIndexOfDirty = _cursor.getColumnIndexOrThrow("dirty");
      final List<ConsentEntity> _result = new ArrayList<ConsentEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConsentEntity _item;
        _item = new ConsentEntity();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpApiKey;
        _tmpApiKey = _cursor.getString(_cursorIndexOfApiKey);
        _item.setApiKey(_tmpApiKey);
        final String _tmpFeature;
        _tmpFeature = _cursor.getString(_cursorIndexOfFeature);
        _item.setFeature(_tmpFeature);
        final boolean _tmpConsent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConsent);
        _tmpConsent = _tmp != 0;
        _item.setConsent(_tmpConsent);
        final boolean _tmpDirty;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDirty);
        _tmpDirty = _tmp_1 != 0;
        _item.setDirty(_tmpDirty);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
