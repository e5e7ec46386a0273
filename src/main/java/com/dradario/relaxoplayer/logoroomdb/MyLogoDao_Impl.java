/*
 * Implements MyLogoDao for the my_logos table. The constructor prepares an insert-or-replace
 * adapter plus reusable delete and update statements. Writes acquire a pooled statement, bind it,
 * execute it inside a transaction, and release it in finally, so the statement is returned even
 * when execution throws. Reads bind a pooled RoomSQLiteQuery and open a cursor. Each row is mapped
 * column by column into a MyLogoEnt, with logoCoords turned from CSV text through the shared
 * Converters. The cursor is closed and the query released in finally. Every method first asserts
 * that it is not running inside a suspending transaction.
 */
package com.dradario.relaxoplayer.logoroomdb;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MyLogoDao_Impl implements MyLogoDao {
  // The database every statement and query runs on; it also owns the transactions.
  public final RoomDatabase __db;

  // Used by insert. It replaces rows that collide instead of failing.
  public final EntityInsertionAdapter<MyLogoEnt> __insertionAdapterOfMyLogoEnt;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByNameAndScale;

  public final SharedSQLiteStatement __preparedStmtOfUpdateLastAccessed;

  // Field initializers run before the constructor body, so this is set before the insertion
  // adapters that read it are created.
  public final Converters converters = Converters.INSTANCE;

  public MyLogoDao_Impl(MyLogoDatabase __db) {
    this.__db = __db;
    // the abort-insert adapter and the two plain delete statements are built but not kept
    new MyLogoDao_Impl$1(this, __db);
    this.__insertionAdapterOfMyLogoEnt = new MyLogoDao_Impl$2(this, __db);
    new MyLogoDao_Impl$3(__db);
    new MyLogoDao_Impl$4(__db);
    this.__preparedStmtOfDeleteByNameAndScale = new MyLogoDao_Impl$5(__db);
    this.__preparedStmtOfUpdateLastAccessed = new MyLogoDao_Impl$6(__db);
  }

  // Runs the single insert in its own transaction. endTransaction in finally commits only if
  // setTransactionSuccessful was reached, so a throwing insert is rolled back. Because the adapter
  // uses OR REPLACE, a logo whose key already exists replaces the stored row instead of raising an
  // error.
  @Override
  public final void insert(final MyLogoEnt logo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMyLogoEnt.insert(logo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Binds the name, or NULL when it is null, then both scales widened to double. A NULL name never
  // satisfies name = ?, so a null name deletes nothing. Release in finally hands the pooled
  // statement back even if the delete throws.
  @Override
  public final void deleteByNameAndScale(final String name, final float scaleX, final float scaleY) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByNameAndScale.acquire();
    // Argument indexes start at 1 and follow the placeholder order of the DELETE statement.
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    _stmt.bindDouble(_argIndex, scaleX);
    _argIndex = 3;
    _stmt.bindDouble(_argIndex, scaleY);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByNameAndScale.release(_stmt);
    }
  }

  @Override
  public final void updateLastAccessed(final long lastAccessed, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastAccessed.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, lastAccessed);
    _argIndex = 2;
    // name is bound without a NULL branch, so it must not be null here.
    _stmt.bindString(_argIndex, name);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLastAccessed.release(_stmt);
    }
  }

  @Override
  public final ArrayList<MyLogoEnt> findByName(final String name) {
    // With no direction given, ORDER BY is ascending, so rows come back with the oldest
    // lastAccessed first. A null name matches no row and gives an empty list.
    final String _sql = "SELECT * FROM my_logos WHERE name = ? ORDER BY lastAccessed";
    // 1 is the number of placeholders. The pooled query must be released, which the finally block
    // does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop. getColumnIndexOrThrow fails at
      // once if a column is missing from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCorner = CursorUtil.getColumnIndexOrThrow(_cursor, "corner");
      final int _cursorIndexOfOtherCorners = CursorUtil.getColumnIndexOrThrow(_cursor, "otherCorners");
      final int _cursorIndexOfPrimaryGrab = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryGrab");
      final int _cursorIndexOfSatisfiedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "satisfiedCount");
      final int _cursorIndexOfShakinessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "shakinessCount");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreated");
      final int _cursorIndexOfLastAccessed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessed");
      final int _cursorIndexOfExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "expiry");
      final int _cursorIndexOfThreshhold = CursorUtil.getColumnIndexOrThrow(_cursor, "threshhold");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfQualityBps = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityBps");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfImageHash = CursorUtil.getColumnIndexOrThrow(_cursor, "imageHash");
      final int _cursorIndexOfLogoCoords = CursorUtil.getColumnIndexOrThrow(_cursor, "logoCoords");
      final int _cursorIndexOfScaleX = CursorUtil.getColumnIndexOrThrow(_cursor, "scaleX");
      final int _cursorIndexOfScaleY = CursorUtil.getColumnIndexOrThrow(_cursor, "scaleY");
      // Sized to the row count, so the list never has to grow while it fills.
      final ArrayList<MyLogoEnt> _result = new ArrayList<MyLogoEnt>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MyLogoEnt _item;
        final int _tmpId;
        // id is read back as int, even though both insertion adapters bind it as a long.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        // Only name, image, imageHash and logoCoords are checked for NULL. The other columns are
        // read straight into primitives.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpCorner;
        _tmpCorner = _cursor.getInt(_cursorIndexOfCorner);
        final int _tmpOtherCorners;
        _tmpOtherCorners = _cursor.getInt(_cursorIndexOfOtherCorners);
        final int _tmpPrimaryGrab;
        _tmpPrimaryGrab = _cursor.getInt(_cursorIndexOfPrimaryGrab);
        final int _tmpSatisfiedCount;
        _tmpSatisfiedCount = _cursor.getInt(_cursorIndexOfSatisfiedCount);
        final int _tmpShakinessCount;
        _tmpShakinessCount = _cursor.getInt(_cursorIndexOfShakinessCount);
        final long _tmpDateCreated;
        _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
        final long _tmpLastAccessed;
        _tmpLastAccessed = _cursor.getLong(_cursorIndexOfLastAccessed);
        final long _tmpExpiry;
        _tmpExpiry = _cursor.getLong(_cursorIndexOfExpiry);
        final int _tmpThreshhold;
        _tmpThreshhold = _cursor.getInt(_cursorIndexOfThreshhold);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpQualityBps;
        _tmpQualityBps = _cursor.getInt(_cursorIndexOfQualityBps);
        final byte[] _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getBlob(_cursorIndexOfImage);
        }
        final String _tmpImageHash;
        if (_cursor.isNull(_cursorIndexOfImageHash)) {
          _tmpImageHash = null;
        } else {
          _tmpImageHash = _cursor.getString(_cursorIndexOfImageHash);
        }
        final int[] _tmpLogoCoords;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfLogoCoords)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfLogoCoords);
        }
        // A NULL column passes null to toIntArray, so the result for that case depends on
        // Converters.
        _tmpLogoCoords = converters.toIntArray(_tmp);
        final float _tmpScaleX;
        _tmpScaleX = _cursor.getFloat(_cursorIndexOfScaleX);
        final float _tmpScaleY;
        _tmpScaleY = _cursor.getFloat(_cursorIndexOfScaleY);
        // Arguments follow MyLogoEnt's constructor order. Reordering those parameters needs the
        // same change here and in findRecentByNameAndScale.
        _item = new MyLogoEnt(_tmpId,_tmpName,_tmpCorner,_tmpOtherCorners,_tmpPrimaryGrab,_tmpSatisfiedCount,_tmpShakinessCount,_tmpDateCreated,_tmpLastAccessed,_tmpExpiry,_tmpThreshhold,_tmpWidth,_tmpQualityBps,_tmpImage,_tmpImageHash,_tmpLogoCoords,_tmpScaleX,_tmpScaleY);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, both on a normal return and when
      // an exception is thrown.
      _cursor.close();
      _statement.release();
    }
  }

  // Rows created after dateThreshold sort by dateCreated, and the others sort by satisfiedCount,
  // all under one descending key, so the two numbers compete directly. Example: with threshold
  // 1000, a row created at 1500 sorts by 1500, and a row created at 900 with satisfiedCount 7
  // sorts by 7, so the newer row comes first. The scales must match exactly.
  @Override
  public final ArrayList<MyLogoEnt> findRecentByNameAndScale(final String name, final float scaleX,
      final float scaleY, final long dateThreshold) {
    // The leading newline and indentation are part of the SQL text and are ignored by SQLite. The
    // semicolon ends the single statement.
    final String _sql = "\n"
            + "        SELECT * FROM my_logos WHERE name = ? AND scaleX = ? AND scaleY = ?\n"
            + "        ORDER BY CASE\n"
            + "            WHEN dateCreated > ? THEN dateCreated\n"
            + "            ELSE satisfiedCount\n"
            + "        END DESC;\n"
            + "    ";
    // Four placeholders, bound in this order: name, scaleX, scaleY, dateThreshold.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // Unlike findByName, there is no NULL branch, so name must not be null.
    _statement.bindString(_argIndex, name);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, scaleX);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, scaleY);
    _argIndex = 4;
    _statement.bindLong(_argIndex, dateThreshold);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCorner = CursorUtil.getColumnIndexOrThrow(_cursor, "corner");
      final int _cursorIndexOfOtherCorners = CursorUtil.getColumnIndexOrThrow(_cursor, "otherCorners");
      final int _cursorIndexOfPrimaryGrab = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryGrab");
      final int _cursorIndexOfSatisfiedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "satisfiedCount");
      final int _cursorIndexOfShakinessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "shakinessCount");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreated");
      final int _cursorIndexOfLastAccessed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessed");
      final int _cursorIndexOfExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "expiry");
      final int _cursorIndexOfThreshhold = CursorUtil.getColumnIndexOrThrow(_cursor, "threshhold");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfQualityBps = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityBps");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfImageHash = CursorUtil.getColumnIndexOrThrow(_cursor, "imageHash");
      final int _cursorIndexOfLogoCoords = CursorUtil.getColumnIndexOrThrow(_cursor, "logoCoords");
      final int _cursorIndexOfScaleX = CursorUtil.getColumnIndexOrThrow(_cursor, "scaleX");
      final int _cursorIndexOfScaleY = CursorUtil.getColumnIndexOrThrow(_cursor, "scaleY");
      // Each row is mapped exactly as in findByName. Only the query and its ordering differ.
      final ArrayList<MyLogoEnt> _result = new ArrayList<MyLogoEnt>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MyLogoEnt _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpCorner;
        _tmpCorner = _cursor.getInt(_cursorIndexOfCorner);
        final int _tmpOtherCorners;
        _tmpOtherCorners = _cursor.getInt(_cursorIndexOfOtherCorners);
        final int _tmpPrimaryGrab;
        _tmpPrimaryGrab = _cursor.getInt(_cursorIndexOfPrimaryGrab);
        final int _tmpSatisfiedCount;
        _tmpSatisfiedCount = _cursor.getInt(_cursorIndexOfSatisfiedCount);
        final int _tmpShakinessCount;
        _tmpShakinessCount = _cursor.getInt(_cursorIndexOfShakinessCount);
        final long _tmpDateCreated;
        _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
        final long _tmpLastAccessed;
        _tmpLastAccessed = _cursor.getLong(_cursorIndexOfLastAccessed);
        final long _tmpExpiry;
        _tmpExpiry = _cursor.getLong(_cursorIndexOfExpiry);
        final int _tmpThreshhold;
        _tmpThreshhold = _cursor.getInt(_cursorIndexOfThreshhold);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpQualityBps;
        _tmpQualityBps = _cursor.getInt(_cursorIndexOfQualityBps);
        final byte[] _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getBlob(_cursorIndexOfImage);
        }
        final String _tmpImageHash;
        if (_cursor.isNull(_cursorIndexOfImageHash)) {
          _tmpImageHash = null;
        } else {
          _tmpImageHash = _cursor.getString(_cursorIndexOfImageHash);
        }
        final int[] _tmpLogoCoords;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfLogoCoords)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfLogoCoords);
        }
        // logoCoords goes back through the same converter that the insertion adapters use to write
        // it.
        _tmpLogoCoords = converters.toIntArray(_tmp);
        final float _tmpScaleX;
        _tmpScaleX = _cursor.getFloat(_cursorIndexOfScaleX);
        final float _tmpScaleY;
        _tmpScaleY = _cursor.getFloat(_cursorIndexOfScaleY);
        _item = new MyLogoEnt(_tmpId,_tmpName,_tmpCorner,_tmpOtherCorners,_tmpPrimaryGrab,_tmpSatisfiedCount,_tmpShakinessCount,_tmpDateCreated,_tmpLastAccessed,_tmpExpiry,_tmpThreshhold,_tmpWidth,_tmpQualityBps,_tmpImage,_tmpImageHash,_tmpLogoCoords,_tmpScaleX,_tmpScaleY);
        _result.add(_item);
      }
      // Returns an empty list, never null, when no row matches.
      return _result;
    } finally {
      _cursor.close();
      // Releasing returns the four-argument query to the pool for reuse.
      _statement.release();
    }
  }
}
