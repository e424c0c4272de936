/*
 * Persists and reads session state in the SQLite table session_info_table through Room,
 * implementing SessionInfoDao. The constructor builds one prepared-statement adapter per kind of
 * write, and each public write method runs its adapter inside its own transaction. Member,
 * PortalSelfInfo and the mission login set are stored as text columns through the shared
 * Converters instance, in both directions. Reads run SELECT * with no WHERE and build a
 * SessionInfo only from the first row, either once through get() or repeatedly through a LiveData
 * that re-queries whenever the table changes.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.esri.responder.tennineone.architecture.database.SessionInfo;
import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo;
import com.esri.responder.tennineone.architecture.database.entity.mission.Member;
import com.esri.responder.tennineone.architecture.database.impl.room.Converters;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SessionInfoDao_Impl implements SessionInfoDao {
  // Database that every adapter, transaction and query below runs against; it is the same instance
  // passed to the constructor.
  private final RoomDatabase __db;

  // Used by insert(); its statement uses INSERT OR ABORT, so a conflicting row makes the call
  // throw rather than overwrite.
  private final EntityInsertionAdapter<SessionInfo> __insertionAdapterOfSessionInfo;

  // Used by insertOrReplace(); it binds identical columns to the adapter above and differs only in
  // its conflict clause.
  private final EntityInsertionAdapter<SessionInfo> __insertionAdapterOfSessionInfo_1;

  // Used by delete(); it matches rows on currentUserName alone, so no other field of the passed
  // object affects which row is removed.
  private final EntityDeletionOrUpdateAdapter<SessionInfo> __deletionAdapterOfSessionInfo;

  // Used by update(); it rewrites all nine columns of the row whose currentUserName matches the
  // passed object.
  private final EntityDeletionOrUpdateAdapter<SessionInfo> __updateAdapterOfSessionInfo;

  // Reusable statement for deleteAll(); it must be acquired before use and released afterwards so
  // that later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // One Converters instance shared by every bind and read path here, so stored text and parsed
  // objects pass through the same conversion methods.
  private final Converters __converters = new Converters();

  public SessionInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSessionInfo = new EntityInsertionAdapter<SessionInfo>(__db) {
      @Override
      public String createQuery() {
        // Placeholder positions 1 to 9 follow the column order listed here, and bind() below must
        // keep exactly that order. With OR ABORT, a constraint violation aborts the statement and
        // the insert call throws.
        return "INSERT OR ABORT INTO `session_info_table` (`currentUserName`,`currentUser`,`currentPortalUrl`,`currentCredentialJson`,`currentPortalSelfInfo`,`currentMissionId`,`currentMapId`,`currentOfflineMapAreaId`,`missionLoginSet`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionInfo value) {
        // Each nullable value is tested and written with bindNull when absent, so a missing Java
        // value is stored as SQL NULL.
        if (value.getCurrentUserName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCurrentUserName());
        }
        final String _tmp;
        // The Member object is converted to a single string for column 2. Whenever the converter
        // returns null, the column is stored as NULL.
        _tmp = __converters.memberToStringValue(value.getCurrentUser());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getCurrentPortalUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrentPortalUrl());
        }
        if (value.getCurrentCredentialJson() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrentCredentialJson());
        }
        final String _tmp_1;
        // PortalSelfInfo is stored as text in column 5 in the same way: a null conversion result
        // becomes SQL NULL.
        _tmp_1 = __converters.portalSelfInfoToStringValue(value.getCurrentPortalSelfInfo());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        if (value.getCurrentMissionId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCurrentMissionId());
        }
        if (value.getCurrentMapId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCurrentMapId());
        }
        if (value.getCurrentOfflineMapAreaId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCurrentOfflineMapAreaId());
        }
        final String _tmp_2;
        // The whole mission login set goes into one text column, column 9, so reading it back
        // depends on stringValueToSetOfMissionLogin accepting this output.
        _tmp_2 = __converters.setOfMissionLoginToStringValue(value.getMissionLoginSet());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
      }
    };
    this.__insertionAdapterOfSessionInfo_1 = new EntityInsertionAdapter<SessionInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes any row that conflicts on a unique column and then inserts the new
        // one. Calling it twice for the same currentUserName therefore leaves one row holding the
        // newer values.
        return "INSERT OR REPLACE INTO `session_info_table` (`currentUserName`,`currentUser`,`currentPortalUrl`,`currentCredentialJson`,`currentPortalSelfInfo`,`currentMissionId`,`currentMapId`,`currentOfflineMapAreaId`,`missionLoginSet`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionInfo value) {
        // This bind body must stay identical to the ABORT adapter's, because both statements list
        // the same nine columns in the same order.
        if (value.getCurrentUserName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCurrentUserName());
        }
        final String _tmp;
        _tmp = __converters.memberToStringValue(value.getCurrentUser());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getCurrentPortalUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrentPortalUrl());
        }
        if (value.getCurrentCredentialJson() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrentCredentialJson());
        }
        final String _tmp_1;
        _tmp_1 = __converters.portalSelfInfoToStringValue(value.getCurrentPortalSelfInfo());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        if (value.getCurrentMissionId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCurrentMissionId());
        }
        if (value.getCurrentMapId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCurrentMapId());
        }
        if (value.getCurrentOfflineMapAreaId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCurrentOfflineMapAreaId());
        }
        final String _tmp_2;
        _tmp_2 = __converters.setOfMissionLoginToStringValue(value.getMissionLoginSet());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
      }
    };
    this.__deletionAdapterOfSessionInfo = new EntityDeletionOrUpdateAdapter<SessionInfo>(__db) {
      @Override
      public String createQuery() {
        // When currentUserName is null, NULL is bound here, and in SQL "= NULL" is never true, so
        // no row is deleted.
        return "DELETE FROM `session_info_table` WHERE `currentUserName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionInfo value) {
        if (value.getCurrentUserName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCurrentUserName());
        }
      }
    };
    this.__updateAdapterOfSessionInfo = new EntityDeletionOrUpdateAdapter<SessionInfo>(__db) {
      @Override
      public String createQuery() {
        // Ten placeholders: positions 1 to 9 set the columns, and position 10 is the WHERE key.
        // Both key values come from the same getter, so an update cannot change a row's
        // currentUserName; it only rewrites the other columns of that row.
        return "UPDATE OR ABORT `session_info_table` SET `currentUserName` = ?,`currentUser` = ?,`currentPortalUrl` = ?,`currentCredentialJson` = ?,`currentPortalSelfInfo` = ?,`currentMissionId` = ?,`currentMapId` = ?,`currentOfflineMapAreaId` = ?,`missionLoginSet` = ? WHERE `currentUserName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionInfo value) {
        if (value.getCurrentUserName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCurrentUserName());
        }
        final String _tmp;
        _tmp = __converters.memberToStringValue(value.getCurrentUser());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getCurrentPortalUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrentPortalUrl());
        }
        if (value.getCurrentCredentialJson() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrentCredentialJson());
        }
        final String _tmp_1;
        _tmp_1 = __converters.portalSelfInfoToStringValue(value.getCurrentPortalSelfInfo());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        if (value.getCurrentMissionId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCurrentMissionId());
        }
        if (value.getCurrentMapId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCurrentMapId());
        }
        if (value.getCurrentOfflineMapAreaId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCurrentOfflineMapAreaId());
        }
        final String _tmp_2;
        _tmp_2 = __converters.setOfMissionLoginToStringValue(value.getMissionLoginSet());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        // Position 10 binds currentUserName a second time, for the WHERE clause. A null name
        // matches no row, so nothing is updated.
        if (value.getCurrentUserName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCurrentUserName());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM session_info_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SessionInfo session) {
    // Room's check that this blocking call is not made inside a suspending transaction; it runs
    // before the transaction is opened.
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if setTransactionSuccessful runs. If the insert throws,
    // endTransaction in finally rolls it back and the exception reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSessionInfo.insert(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrReplace(final SessionInfo session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the OR REPLACE statement inside the same begin/succeed/end pattern used by insert().
      __insertionAdapterOfSessionInfo_1.insert(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SessionInfo session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() returns the number of affected rows, but it is ignored here, so deleting a row
      // that does not exist completes without error.
      __deletionAdapterOfSessionInfo.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SessionInfo session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An update whose key matches no row changes nothing and raises no error, because the
      // affected-row count from handle() is discarded.
      __updateAdapterOfSessionInfo.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and released in finally after
    // endTransaction, so it is returned for reuse even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public SessionInfo get() {
    // Because there is no WHERE or ORDER BY, any row the table holds can come first; only that row
    // is read further down.
    final String _sql = "SELECT * FROM session_info_table";
    // A pooled query object with zero bind arguments; it must be released, which the finally block
    // at the end of the method does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument asks for the cursor without copying it into memory first, and null passes
    // no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once before the row is read. getColumnIndexOrThrow
      // throws if a column is missing from the result.
      final int _cursorIndexOfCurrentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUserName");
      final int _cursorIndexOfCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUser");
      final int _cursorIndexOfCurrentPortalUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPortalUrl");
      final int _cursorIndexOfCurrentCredentialJson = CursorUtil.getColumnIndexOrThrow(_cursor, "currentCredentialJson");
      final int _cursorIndexOfCurrentPortalSelfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPortalSelfInfo");
      final int _cursorIndexOfCurrentMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMissionId");
      final int _cursorIndexOfCurrentMapId = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMapId");
      final int _cursorIndexOfCurrentOfflineMapAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "currentOfflineMapAreaId");
      final int _cursorIndexOfMissionLoginSet = CursorUtil.getColumnIndexOrThrow(_cursor, "missionLoginSet");
      final SessionInfo _result;
      // An empty table leaves moveToFirst false, and the method returns null instead of an object
      // with empty fields.
      if(_cursor.moveToFirst()) {
        final String _tmpCurrentUserName;
        if (_cursor.isNull(_cursorIndexOfCurrentUserName)) {
          _tmpCurrentUserName = null;
        } else {
          _tmpCurrentUserName = _cursor.getString(_cursorIndexOfCurrentUserName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfCurrentUser)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfCurrentUser);
        }
        final Member _tmpCurrentUser;
        // The converter receives null whenever the stored column is NULL, so its handling of null
        // decides the resulting Member.
        _tmpCurrentUser = __converters.stringValueToMember(_tmp);
        final String _tmpCurrentPortalUrl;
        if (_cursor.isNull(_cursorIndexOfCurrentPortalUrl)) {
          _tmpCurrentPortalUrl = null;
        } else {
          _tmpCurrentPortalUrl = _cursor.getString(_cursorIndexOfCurrentPortalUrl);
        }
        final String _tmpCurrentCredentialJson;
        if (_cursor.isNull(_cursorIndexOfCurrentCredentialJson)) {
          _tmpCurrentCredentialJson = null;
        } else {
          _tmpCurrentCredentialJson = _cursor.getString(_cursorIndexOfCurrentCredentialJson);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCurrentPortalSelfInfo)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCurrentPortalSelfInfo);
        }
        final PortalSelfInfo _tmpCurrentPortalSelfInfo;
        _tmpCurrentPortalSelfInfo = __converters.stringValueToPortalSelfInfo(_tmp_1);
        final String _tmpCurrentMissionId;
        if (_cursor.isNull(_cursorIndexOfCurrentMissionId)) {
          _tmpCurrentMissionId = null;
        } else {
          _tmpCurrentMissionId = _cursor.getString(_cursorIndexOfCurrentMissionId);
        }
        final String _tmpCurrentMapId;
        if (_cursor.isNull(_cursorIndexOfCurrentMapId)) {
          _tmpCurrentMapId = null;
        } else {
          _tmpCurrentMapId = _cursor.getString(_cursorIndexOfCurrentMapId);
        }
        final String _tmpCurrentOfflineMapAreaId;
        if (_cursor.isNull(_cursorIndexOfCurrentOfflineMapAreaId)) {
          _tmpCurrentOfflineMapAreaId = null;
        } else {
          _tmpCurrentOfflineMapAreaId = _cursor.getString(_cursorIndexOfCurrentOfflineMapAreaId);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfMissionLoginSet)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfMissionLoginSet);
        }
        final Set<SessionInfo.MissionLogin> _tmpMissionLoginSet;
        // The stored text is parsed back into a set. It round-trips only if the writer's format in
        // setOfMissionLoginToStringValue matches what this reader expects.
        _tmpMissionLoginSet = __converters.stringValueToSetOfMissionLogin(_tmp_2);
        // Arguments are passed in the same order as the table columns; reordering the SessionInfo
        // constructor parameters would silently swap values.
        _result = new SessionInfo(_tmpCurrentUserName,_tmpCurrentUser,_tmpCurrentPortalUrl,_tmpCurrentCredentialJson,_tmpCurrentPortalSelfInfo,_tmpCurrentMissionId,_tmpCurrentMapId,_tmpCurrentOfflineMapAreaId,_tmpMissionLoginSet);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when reading or conversion
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<SessionInfo> getLiveData() {
    final String _sql = "SELECT * FROM session_info_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The invalidation tracker watches session_info_table and runs the callable again after writes
    // to that table, so observers receive each fresh result. The false argument means the query is
    // not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"session_info_table"}, false, new Callable<SessionInfo>() {
      @Override
      public SessionInfo call() throws Exception {
        // The same acquired statement is reused on every re-run of call(), which is why it is not
        // released inside this method.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCurrentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUserName");
          final int _cursorIndexOfCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUser");
          final int _cursorIndexOfCurrentPortalUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPortalUrl");
          final int _cursorIndexOfCurrentCredentialJson = CursorUtil.getColumnIndexOrThrow(_cursor, "currentCredentialJson");
          final int _cursorIndexOfCurrentPortalSelfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPortalSelfInfo");
          final int _cursorIndexOfCurrentMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMissionId");
          final int _cursorIndexOfCurrentMapId = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMapId");
          final int _cursorIndexOfCurrentOfflineMapAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "currentOfflineMapAreaId");
          final int _cursorIndexOfMissionLoginSet = CursorUtil.getColumnIndexOrThrow(_cursor, "missionLoginSet");
          final SessionInfo _result;
          // When the table is empty the callable returns null, so observers should expect null
          // values as well as SessionInfo objects.
          if(_cursor.moveToFirst()) {
            final String _tmpCurrentUserName;
            if (_cursor.isNull(_cursorIndexOfCurrentUserName)) {
              _tmpCurrentUserName = null;
            } else {
              _tmpCurrentUserName = _cursor.getString(_cursorIndexOfCurrentUserName);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfCurrentUser)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfCurrentUser);
            }
            final Member _tmpCurrentUser;
            _tmpCurrentUser = __converters.stringValueToMember(_tmp);
            final String _tmpCurrentPortalUrl;
            if (_cursor.isNull(_cursorIndexOfCurrentPortalUrl)) {
              _tmpCurrentPortalUrl = null;
            } else {
              _tmpCurrentPortalUrl = _cursor.getString(_cursorIndexOfCurrentPortalUrl);
            }
            final String _tmpCurrentCredentialJson;
            if (_cursor.isNull(_cursorIndexOfCurrentCredentialJson)) {
              _tmpCurrentCredentialJson = null;
            } else {
              _tmpCurrentCredentialJson = _cursor.getString(_cursorIndexOfCurrentCredentialJson);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCurrentPortalSelfInfo)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfCurrentPortalSelfInfo);
            }
            final PortalSelfInfo _tmpCurrentPortalSelfInfo;
            _tmpCurrentPortalSelfInfo = __converters.stringValueToPortalSelfInfo(_tmp_1);
            final String _tmpCurrentMissionId;
            if (_cursor.isNull(_cursorIndexOfCurrentMissionId)) {
              _tmpCurrentMissionId = null;
            } else {
              _tmpCurrentMissionId = _cursor.getString(_cursorIndexOfCurrentMissionId);
            }
            final String _tmpCurrentMapId;
            if (_cursor.isNull(_cursorIndexOfCurrentMapId)) {
              _tmpCurrentMapId = null;
            } else {
              _tmpCurrentMapId = _cursor.getString(_cursorIndexOfCurrentMapId);
            }
            final String _tmpCurrentOfflineMapAreaId;
            if (_cursor.isNull(_cursorIndexOfCurrentOfflineMapAreaId)) {
              _tmpCurrentOfflineMapAreaId = null;
            } else {
              _tmpCurrentOfflineMapAreaId = _cursor.getString(_cursorIndexOfCurrentOfflineMapAreaId);
            }
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfMissionLoginSet)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfMissionLoginSet);
            }
            final Set<SessionInfo.MissionLogin> _tmpMissionLoginSet;
            _tmpMissionLoginSet = __converters.stringValueToSetOfMissionLogin(_tmp_2);
            // Same column-to-constructor mapping as get(); any change to the table must be applied
            // to both read paths.
            _result = new SessionInfo(_tmpCurrentUserName,_tmpCurrentUser,_tmpCurrentPortalUrl,_tmpCurrentCredentialJson,_tmpCurrentPortalSelfInfo,_tmpCurrentMissionId,_tmpCurrentMapId,_tmpCurrentOfflineMapAreaId,_tmpMissionLoginSet);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays alive for later re-queries.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when the garbage collector finalizes this
        // callable, which means once the LiveData and its callable are no longer referenced.
        _statement.release();
      }
    });
  }

  // Reports an empty list of converter classes to be supplied from outside, since the Converters
  // this class needs is created directly in its own field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
