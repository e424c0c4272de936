/*
 * Stores Message objects in the SQLite table message_table and reads them back, implementing
 * MessageDao on top of a RoomDatabase. Writes go through three entity adapters and three reusable
 * delete statements built once in the constructor. Each adapter binds a Message's 26 fields to
 * positional parameters in one fixed column order, and the shared Converters instance turns enums,
 * sets, colors, locations and Instants into strings or longs. Reads run SELECT * queries, look up
 * each column's index by name and rebuild Message objects through the matching reverse converters.
 * Every write runs inside its own transaction. The four LiveData variants bind their arguments at
 * once but run the query only when observed, and run it again whenever message_table changes.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.esri.responder.tennineone.architecture.database.entity.common.ColorRGBA;
import com.esri.responder.tennineone.architecture.database.entity.common.Location;
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo;
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType;
import com.esri.responder.tennineone.architecture.database.entity.mission.Message;
import com.esri.responder.tennineone.architecture.database.impl.room.Converters;

import java.time.Instant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * MessageDao implementation that works directly on message_table. The adapters and shared
 * statements kept in the fields are created once per instance and reused by every call, so reusing
 * one instance avoids rebuilding them for each operation. The unchecked and deprecation warnings
 * raised by the body are silenced for the whole class rather than per method.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // Database that every query and statement here runs against. Write methods open, mark and end
  // transactions on it. Read methods pass it to DBUtil.query. The LiveData methods take its
  // invalidation tracker, which tells them when message_table has changed so their queries can run
  // again.
  private final RoomDatabase __db;

  // Adapter behind insert(Message). Its INSERT OR ABORT makes a row that breaks one of the table's
  // constraints fail with an exception instead of overwriting anything. Because insert only marks
  // its transaction successful after the adapter returns, that failure rolls the transaction back
  // and the exception reaches the caller.
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  // Adapter behind both insertOrReplace overloads. It binds exactly like the ABORT adapter, but
  // its INSERT OR REPLACE lets SQLite delete any existing row that conflicts with the new one
  // before inserting. Saving a message again under an existing key therefore overwrites the stored
  // row instead of throwing.
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage_1;

  // Adapter behind update(Message). It rewrites all 26 columns of the row whose id equals the
  // message's id, and aborts with an exception if the new values break a table constraint.
  private final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;

  // Reusable statement for deleteById. Acquiring it hands back a compiled statement. That
  // statement must be released after use, so that the next caller gets the same compiled statement
  // instead of a new one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Reusable statement for deleteAllByMissionId. It follows the same acquire, bind, execute and
  // release cycle as the single-id delete, with the mission id as its only parameter.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByMissionId;

  // Reusable statement for deleteAll. It has no parameters, so nothing is bound between acquiring
  // it and executing it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Single Converters instance shared by all adapters and read methods. Every non-primitive field
  // except the plain strings passes through it: enums, string sets, team-info sets, colors,
  // locations and Instants are stored as strings or longs, and they come back through the matching
  // stringValueTo... or longToInstant call.
  private final Converters __converters = new Converters();

  // Builds the three entity adapters and three delete statements around the given database. The
  // database is not touched here, because each statement's SQL text is only compiled when that
  // statement is first acquired.
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Lists the 26 columns in the order that bind below fills positions 1 to 26. A column
        // added or moved here must get the matching position there. The same order is repeated in
        // the REPLACE and UPDATE adapters, so all three texts have to change together.
        return "INSERT OR ABORT INTO `message_table` (`id`,`missionId`,`messageId`,`senderMemberType`,`messageType`,`senderUserName`,`messageUserNames`,`messageTeamInfo`,`timeStamp`,`chatText`,`chatConversationKey`,`geomessageTitle`,`geomessageComments`,`geomessageSketchJson`,`geomessageType`,`geomessageColor`,`staleTime`,`creatorUsername`,`createdDate`,`lastEditedUserName`,`lastEditedDate`,`location`,`attachments`,`isUnread`,`isMessageStoredOnServer`,`isAttachmentStoredOnServer`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one Message into the INSERT parameters. Every nullable value goes through the same
      // test: a null getter or converter result is bound as SQL NULL, and anything else is bound
      // as text or as an integer. No bind call therefore receives a null argument.
      @Override
      public void bind(SupportSQLiteStatement stmt, final Message value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getMissionId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMissionId());
        }
        if (value.getMessageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessageId());
        }
        // Enum and collection fields are converted first, and the converter's result, not the
        // original field, decides between NULL and a value. If memberTypeToStringValue returned
        // null for some input, column 4 would store NULL even though the field was set.
        final String _tmp = __converters.memberTypeToStringValue(value.getSenderMemberType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = __converters.messageTypeToStringValue(value.getMessageType());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        if (value.getSenderUserName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSenderUserName());
        }
        // messageUserNames here and attachments at position 23 use the same set-to-string
        // converter. Both columns therefore hold text in the same format, and both are read back
        // with stringValueToSetOfString.
        final String _tmp_2 = __converters.setOfStringToStringValue(value.getMessageUserNames());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        // The team-info set is stored as one string at position 8. Reading it back depends on
        // stringValueToSetOfTeamInfo accepting whatever setOfTeamInfoToString produced, so the two
        // converters must be changed as a pair.
        final String _tmp_3 = __converters.setOfTeamInfoToString(value.getMessageTeamInfo());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        // Instant fields become a Long from instantValue and are bound as SQLite integers. The
        // same converter serves staleTime at 17, createdDate at 19 and lastEditedDate at 21, and
        // longToInstant reverses it on every read path.
        final Long _tmp_4 = __converters.instantValue(value.getTimeStamp());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_4);
        }
        // The five free-text chat and geomessage fields, positions 10 to 14, are stored without
        // conversion. geomessageSketchJson is kept as a plain string here and is not parsed or
        // checked by this class.
        if (value.getChatText() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getChatText());
        }
        if (value.getChatConversationKey() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getChatConversationKey());
        }
        if (value.getGeomessageTitle() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getGeomessageTitle());
        }
        if (value.getGeomessageComments() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getGeomessageComments());
        }
        if (value.getGeomessageSketchJson() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getGeomessageSketchJson());
        }
        // The geomessage type enum goes to position 15 through its own converter and comes back
        // through stringValueToGeomessageType on read.
        final String _tmp_5 = __converters.geomessageTypeToStringValue(value.getGeomessageType());
        if (_tmp_5 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_5);
        }
        // The color is stored as one string at position 16. Reads use stringValueToColorARGB, so
        // this converter and that one must stay paired when either is changed.
        final String _tmp_6 = __converters.colorARGBToStringValue(value.getGeomessageColor());
        if (_tmp_6 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_6);
        }
        final Long _tmp_7 = __converters.instantValue(value.getStaleTime());
        if (_tmp_7 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_7);
        }
        if (value.getCreatorUsername() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCreatorUsername());
        }
        final Long _tmp_8 = __converters.instantValue(value.getCreatedDate());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_8);
        }
        if (value.getLastEditedUserName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLastEditedUserName());
        }
        final Long _tmp_9 = __converters.instantValue(value.getLastEditedDate());
        if (_tmp_9 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _tmp_9);
        }
        // Location is flattened into one text column at position 22 and rebuilt on read with
        // stringValueToLocation. The table cannot filter on its parts, because the database only
        // sees the combined string.
        final String _tmp_10 = __converters.locationToStringValue(value.getLocation());
        if (_tmp_10 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _tmp_10);
        }
        final String _tmp_11 = __converters.setOfStringToStringValue(value.getAttachments());
        if (_tmp_11 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, _tmp_11);
        }
        // The three flags are primitive booleans, so they are never NULL. True is stored as 1 and
        // false as 0, and the readers turn any non-zero value back into true.
        final int _tmp_12 = value.isUnread() ? 1 : 0;
        stmt.bindLong(24, _tmp_12);
        final int _tmp_13 = value.isMessageStoredOnServer() ? 1 : 0;
        stmt.bindLong(25, _tmp_13);
        final int _tmp_14 = value.isAttachmentStoredOnServer() ? 1 : 0;
        stmt.bindLong(26, _tmp_14);
      }
    };
    this.__insertionAdapterOfMessage_1 = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Same 26 columns and positions as the ABORT insert; only the conflict clause differs.
        // Keeping the column lists identical lets both insert paths share one row layout.
        return "INSERT OR REPLACE INTO `message_table` (`id`,`missionId`,`messageId`,`senderMemberType`,`messageType`,`senderUserName`,`messageUserNames`,`messageTeamInfo`,`timeStamp`,`chatText`,`chatConversationKey`,`geomessageTitle`,`geomessageComments`,`geomessageSketchJson`,`geomessageType`,`geomessageColor`,`staleTime`,`creatorUsername`,`createdDate`,`lastEditedUserName`,`lastEditedDate`,`location`,`attachments`,`isUnread`,`isMessageStoredOnServer`,`isAttachmentStoredOnServer`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // This binding is a copy of the ABORT adapter's bind. Both must change together, or one
      // insert path will put field values under the wrong column positions.
      @Override
      public void bind(SupportSQLiteStatement stmt, final Message value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getMissionId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMissionId());
        }
        if (value.getMessageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessageId());
        }
        // Converter results decide between NULL and a value exactly as in the ABORT adapter. An
        // upsert therefore replaces a stored non-null value with NULL when the new message's
        // converted value is null.
        final String _tmp = __converters.memberTypeToStringValue(value.getSenderMemberType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = __converters.messageTypeToStringValue(value.getMessageType());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        if (value.getSenderUserName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSenderUserName());
        }
        final String _tmp_2 = __converters.setOfStringToStringValue(value.getMessageUserNames());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3 = __converters.setOfTeamInfoToString(value.getMessageTeamInfo());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final Long _tmp_4 = __converters.instantValue(value.getTimeStamp());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_4);
        }
        if (value.getChatText() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getChatText());
        }
        if (value.getChatConversationKey() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getChatConversationKey());
        }
        if (value.getGeomessageTitle() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getGeomessageTitle());
        }
        if (value.getGeomessageComments() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getGeomessageComments());
        }
        if (value.getGeomessageSketchJson() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getGeomessageSketchJson());
        }
        final String _tmp_5 = __converters.geomessageTypeToStringValue(value.getGeomessageType());
        if (_tmp_5 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_5);
        }
        final String _tmp_6 = __converters.colorARGBToStringValue(value.getGeomessageColor());
        if (_tmp_6 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_6);
        }
        final Long _tmp_7 = __converters.instantValue(value.getStaleTime());
        if (_tmp_7 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_7);
        }
        if (value.getCreatorUsername() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCreatorUsername());
        }
        final Long _tmp_8 = __converters.instantValue(value.getCreatedDate());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_8);
        }
        if (value.getLastEditedUserName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLastEditedUserName());
        }
        final Long _tmp_9 = __converters.instantValue(value.getLastEditedDate());
        if (_tmp_9 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _tmp_9);
        }
        final String _tmp_10 = __converters.locationToStringValue(value.getLocation());
        if (_tmp_10 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _tmp_10);
        }
        final String _tmp_11 = __converters.setOfStringToStringValue(value.getAttachments());
        if (_tmp_11 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, _tmp_11);
        }
        // The flags take the last three positions, 24 to 26, matching the tail of the REPLACE
        // column list.
        final int _tmp_12 = value.isUnread() ? 1 : 0;
        stmt.bindLong(24, _tmp_12);
        final int _tmp_13 = value.isMessageStoredOnServer() ? 1 : 0;
        stmt.bindLong(25, _tmp_13);
        final int _tmp_14 = value.isAttachmentStoredOnServer() ? 1 : 0;
        stmt.bindLong(26, _tmp_14);
      }
    };
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // SET lists the 26 columns in the insert order, and WHERE adds a 27th parameter holding
        // the id that selects the row. Because id also appears in SET with the same value, the row
        // keeps its id. A message whose id is not in the table updates nothing.
        return "UPDATE OR ABORT `message_table` SET `id` = ?,`missionId` = ?,`messageId` = ?,`senderMemberType` = ?,`messageType` = ?,`senderUserName` = ?,`messageUserNames` = ?,`messageTeamInfo` = ?,`timeStamp` = ?,`chatText` = ?,`chatConversationKey` = ?,`geomessageTitle` = ?,`geomessageComments` = ?,`geomessageSketchJson` = ?,`geomessageType` = ?,`geomessageColor` = ?,`staleTime` = ?,`creatorUsername` = ?,`createdDate` = ?,`lastEditedUserName` = ?,`lastEditedDate` = ?,`location` = ?,`attachments` = ?,`isUnread` = ?,`isMessageStoredOnServer` = ?,`isAttachmentStoredOnServer` = ? WHERE `id` = ?";
      }

      // Positions 1 to 26 are bound exactly as in the insert adapters; only position 27 is added
      // at the end.
      @Override
      public void bind(SupportSQLiteStatement stmt, final Message value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getMissionId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMissionId());
        }
        if (value.getMessageId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessageId());
        }
        // Every column is overwritten on update, not only the changed ones. A message whose
        // senderMemberType converts to null clears the stored value, and the same holds for every
        // other nullable field bound below.
        final String _tmp = __converters.memberTypeToStringValue(value.getSenderMemberType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = __converters.messageTypeToStringValue(value.getMessageType());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        if (value.getSenderUserName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSenderUserName());
        }
        final String _tmp_2 = __converters.setOfStringToStringValue(value.getMessageUserNames());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3 = __converters.setOfTeamInfoToString(value.getMessageTeamInfo());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final Long _tmp_4 = __converters.instantValue(value.getTimeStamp());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_4);
        }
        if (value.getChatText() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getChatText());
        }
        if (value.getChatConversationKey() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getChatConversationKey());
        }
        if (value.getGeomessageTitle() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getGeomessageTitle());
        }
        if (value.getGeomessageComments() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getGeomessageComments());
        }
        if (value.getGeomessageSketchJson() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getGeomessageSketchJson());
        }
        final String _tmp_5 = __converters.geomessageTypeToStringValue(value.getGeomessageType());
        if (_tmp_5 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_5);
        }
        final String _tmp_6 = __converters.colorARGBToStringValue(value.getGeomessageColor());
        if (_tmp_6 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_6);
        }
        final Long _tmp_7 = __converters.instantValue(value.getStaleTime());
        if (_tmp_7 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_7);
        }
        if (value.getCreatorUsername() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCreatorUsername());
        }
        final Long _tmp_8 = __converters.instantValue(value.getCreatedDate());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_8);
        }
        if (value.getLastEditedUserName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLastEditedUserName());
        }
        final Long _tmp_9 = __converters.instantValue(value.getLastEditedDate());
        if (_tmp_9 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, _tmp_9);
        }
        final String _tmp_10 = __converters.locationToStringValue(value.getLocation());
        if (_tmp_10 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, _tmp_10);
        }
        final String _tmp_11 = __converters.setOfStringToStringValue(value.getAttachments());
        if (_tmp_11 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, _tmp_11);
        }
        // The flags are rewritten too. Updating isUnread alone through this adapter still rewrites
        // the other 25 columns from the same Message object, so that object must carry the current
        // values of all fields.
        final int _tmp_12 = value.isUnread() ? 1 : 0;
        stmt.bindLong(24, _tmp_12);
        final int _tmp_13 = value.isMessageStoredOnServer() ? 1 : 0;
        stmt.bindLong(25, _tmp_13);
        final int _tmp_14 = value.isAttachmentStoredOnServer() ? 1 : 0;
        stmt.bindLong(26, _tmp_14);
        // The id is bound a second time for the WHERE clause. With a null id the clause reads id =
        // NULL, which SQL never treats as true, so no row is updated.
        if (value.getId() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // deleteById binds a null argument as NULL, and id = NULL matches no row, so deleting with
        // a null id removes nothing.
        final String _query = "DELETE FROM message_table WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllByMissionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every message of one mission in a single statement. A null mission id matches
        // nothing, because missionId = NULL is never true in SQL.
        final String _query = "DELETE FROM message_table WHERE missionId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, executing this empties message_table. Observers of the LiveData
        // queries are then notified, because the invalidation tracker watches that table.
        final String _query = "DELETE FROM message_table";
        return _query;
      }
    };
  }

  // Inserts one message with ABORT semantics. The adapter runs inside a transaction that is only
  // marked successful after the insert returns. A constraint failure therefore throws out of the
  // try, endTransaction rolls back, and the exception reaches the caller.
  @Override
  public void insert(final Message entity) {
    // Fails fast if the calling thread is inside a suspending, coroutine-based transaction,
    // because these blocking calls are not allowed there. Each blocking method in this class
    // starts with the same check.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(entity);
      // Without this call, endTransaction would roll the insert back without raising any error,
      // and the row would never appear.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Upserts a whole list in one transaction. The adapter binds and executes once per element in
  // list order. If any element throws, the transaction is never marked successful and none of the
  // list is kept. An empty list runs no statement and commits an empty transaction.
  @Override
  public void insertOrReplace(final List<Message> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage_1.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Varargs form of the list upsert, with the same single-transaction, all-or-nothing behaviour.
  // Calling it with no arguments writes nothing. Two messages with the same key in one call leave
  // only the later one stored, because REPLACE removes the earlier row.
  @Override
  public void insertOrReplace(final Message... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage_1.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the stored row with the message's current fields. The count of changed rows
  // returned by handle is dropped, so a message missing from the table leaves the database
  // unchanged and raises no error.
  @Override
  public void update(final Message entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMessage.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the rows whose id equals the argument. The shared statement is acquired and bound
  // before the transaction begins, and released in finally after endTransaction. It therefore goes
  // back for reuse whether the delete succeeds or throws.
  @Override
  public void deleteById(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    if (id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, id);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, which is discarded. Deleting an id
      // that is not stored is therefore not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Clears every message whose missionId equals the argument, in the same acquire, bind,
  // transaction and release order as deleteById. For example, with three rows of mission M and two
  // of mission N, passing M leaves the two rows of N.
  @Override
  public void deleteAllByMissionId(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByMissionId.acquire();
    if (id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllByMissionId.release(_stmt);
    }
  }

  // Empties the table with one statement inside a transaction. There are no parameters, so the
  // statement is executed right after it is acquired. The finally block still releases it after
  // endTransaction.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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

  // Deletes several messages with one statement whose IN list is sized to the set. The SQL text
  // depends on the set's size, so this statement is compiled on each call instead of coming from a
  // shared field. The set must not be null, since its size is read first.
  @Override
  public void deleteByIds(final Set<String> ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // For ids {"a","b","c"} the builder yields DELETE FROM message_table WHERE id IN (?,?,?). An
    // empty set yields IN (), which SQLite accepts and which matches no row.
    _stringBuilder.append("DELETE FROM message_table WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Parameters are numbered from 1 in the set's iteration order. That order does not change
    // which rows match, only which placeholder each id fills. A null element is bound as NULL and
    // matches nothing.
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only the execution runs inside the transaction; building the SQL and binding the ids happen
    // before it begins.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Loads one message by id, synchronously on the calling thread. The pooled query is filled with
  // the id and run, and the first row, if any, is turned into a Message. No matching row gives
  // null.
  @Override
  public Message getById(final String id) {
    final String _sql = "SELECT * FROM message_table WHERE id = ?";
    // RoomSQLiteQuery.acquire takes a query object from a shared pool and sizes it for one
    // argument. The release in the finally block returns it to that pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // The false argument keeps the cursor the database returned instead of copying it into memory
    // first. The null argument means the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by column name rather than assumed from SELECT *, so reordering the
      // table's columns does not break reading. A missing column makes getColumnIndexOrThrow throw
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "missionId");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
      final int _cursorIndexOfSenderMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "senderMemberType");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfSenderUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserName");
      final int _cursorIndexOfMessageUserNames = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUserNames");
      final int _cursorIndexOfMessageTeamInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTeamInfo");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfChatText = CursorUtil.getColumnIndexOrThrow(_cursor, "chatText");
      final int _cursorIndexOfChatConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatConversationKey");
      final int _cursorIndexOfGeomessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageTitle");
      final int _cursorIndexOfGeomessageComments = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageComments");
      final int _cursorIndexOfGeomessageSketchJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageSketchJson");
      final int _cursorIndexOfGeomessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageType");
      final int _cursorIndexOfGeomessageColor = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageColor");
      final int _cursorIndexOfStaleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "staleTime");
      final int _cursorIndexOfCreatorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUsername");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfLastEditedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedUserName");
      final int _cursorIndexOfLastEditedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedDate");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfIsMessageStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isMessageStoredOnServer");
      final int _cursorIndexOfIsAttachmentStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isAttachmentStoredOnServer");
      final Message _result;
      // Only the first matching row is read. If more than one row shared the id, the others would
      // be ignored.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        // Plain string columns map SQL NULL to a null field and any other value to its text, with
        // no converter in between.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpMissionId;
        if (_cursor.isNull(_cursorIndexOfMissionId)) {
          _tmpMissionId = null;
        } else {
          _tmpMissionId = _cursor.getString(_cursorIndexOfMissionId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        // Converted fields are read in two steps. The raw column, or null for SQL NULL, goes into
        // a temporary, and the converter then builds the field value from it, so what a NULL
        // column becomes is decided by stringValueToMemberType.
        final MemberType _tmpSenderMemberType;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSenderMemberType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSenderMemberType);
        }
        _tmpSenderMemberType = __converters.stringValueToMemberType(_tmp);
        final Message.MessageType _tmpMessageType;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMessageType)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMessageType);
        }
        // The message type enum is rebuilt by stringValueToMessageType from whatever text
        // messageTypeToStringValue stored at position 5.
        _tmpMessageType = __converters.stringValueToMessageType(_tmp_1);
        final String _tmpSenderUserName;
        if (_cursor.isNull(_cursorIndexOfSenderUserName)) {
          _tmpSenderUserName = null;
        } else {
          _tmpSenderUserName = _cursor.getString(_cursorIndexOfSenderUserName);
        }
        final Set<String> _tmpMessageUserNames;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfMessageUserNames)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfMessageUserNames);
        }
        // messageUserNames here, and attachments further down, come back through
        // stringValueToSetOfString, the reverse of the setOfStringToStringValue used when binding.
        _tmpMessageUserNames = __converters.stringValueToSetOfString(_tmp_2);
        final Set<TeamInfo> _tmpMessageTeamInfo;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfMessageTeamInfo)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfMessageTeamInfo);
        }
        _tmpMessageTeamInfo = __converters.stringValueToSetOfTeamInfo(_tmp_3);
        // Timestamp columns are read as long and boxed, so SQL NULL stays a null Long, before
        // longToInstant produces the Instant. The same pattern repeats for staleTime, createdDate
        // and lastEditedDate.
        final Instant _tmpTimeStamp;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfTimeStamp);
        }
        _tmpTimeStamp = __converters.longToInstant(_tmp_4);
        final String _tmpChatText;
        if (_cursor.isNull(_cursorIndexOfChatText)) {
          _tmpChatText = null;
        } else {
          _tmpChatText = _cursor.getString(_cursorIndexOfChatText);
        }
        final String _tmpChatConversationKey;
        if (_cursor.isNull(_cursorIndexOfChatConversationKey)) {
          _tmpChatConversationKey = null;
        } else {
          _tmpChatConversationKey = _cursor.getString(_cursorIndexOfChatConversationKey);
        }
        final String _tmpGeomessageTitle;
        if (_cursor.isNull(_cursorIndexOfGeomessageTitle)) {
          _tmpGeomessageTitle = null;
        } else {
          _tmpGeomessageTitle = _cursor.getString(_cursorIndexOfGeomessageTitle);
        }
        final String _tmpGeomessageComments;
        if (_cursor.isNull(_cursorIndexOfGeomessageComments)) {
          _tmpGeomessageComments = null;
        } else {
          _tmpGeomessageComments = _cursor.getString(_cursorIndexOfGeomessageComments);
        }
        final String _tmpGeomessageSketchJson;
        if (_cursor.isNull(_cursorIndexOfGeomessageSketchJson)) {
          _tmpGeomessageSketchJson = null;
        } else {
          _tmpGeomessageSketchJson = _cursor.getString(_cursorIndexOfGeomessageSketchJson);
        }
        final Message.GeomessageType _tmpGeomessageType;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfGeomessageType)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfGeomessageType);
        }
        _tmpGeomessageType = __converters.stringValueToGeomessageType(_tmp_5);
        final ColorRGBA _tmpGeomessageColor;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfGeomessageColor)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfGeomessageColor);
        }
        // The stored color text is handed to stringValueToColorARGB, the reverse of the converter
        // used at bind position 16.
        _tmpGeomessageColor = __converters.stringValueToColorARGB(_tmp_6);
        final Instant _tmpStaleTime;
        final Long _tmp_7;
        if (_cursor.isNull(_cursorIndexOfStaleTime)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getLong(_cursorIndexOfStaleTime);
        }
        _tmpStaleTime = __converters.longToInstant(_tmp_7);
        final String _tmpCreatorUsername;
        if (_cursor.isNull(_cursorIndexOfCreatorUsername)) {
          _tmpCreatorUsername = null;
        } else {
          _tmpCreatorUsername = _cursor.getString(_cursorIndexOfCreatorUsername);
        }
        final Instant _tmpCreatedDate;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _tmpCreatedDate = __converters.longToInstant(_tmp_8);
        final String _tmpLastEditedUserName;
        if (_cursor.isNull(_cursorIndexOfLastEditedUserName)) {
          _tmpLastEditedUserName = null;
        } else {
          _tmpLastEditedUserName = _cursor.getString(_cursorIndexOfLastEditedUserName);
        }
        final Instant _tmpLastEditedDate;
        final Long _tmp_9;
        if (_cursor.isNull(_cursorIndexOfLastEditedDate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getLong(_cursorIndexOfLastEditedDate);
        }
        _tmpLastEditedDate = __converters.longToInstant(_tmp_9);
        final Location _tmpLocation;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfLocation);
        }
        // The location string is rebuilt into a Location object; a NULL column passes null to the
        // converter.
        _tmpLocation = __converters.stringValueToLocation(_tmp_10);
        final Set<String> _tmpAttachments;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfAttachments)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfAttachments);
        }
        _tmpAttachments = __converters.stringValueToSetOfString(_tmp_11);
        // Flags are read with getInt and compared with 0. A stored 1 gives true, 0 gives false,
        // and any other non-zero integer also gives true.
        final boolean _tmpIsUnread;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_12 != 0;
        final boolean _tmpIsMessageStoredOnServer;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsMessageStoredOnServer);
        _tmpIsMessageStoredOnServer = _tmp_13 != 0;
        final boolean _tmpIsAttachmentStoredOnServer;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfIsAttachmentStoredOnServer);
        _tmpIsAttachmentStoredOnServer = _tmp_14 != 0;
        // Arguments are passed in the same column order as the INSERT list, which is also the
        // parameter order of Message's constructor. A new column has to be added to this call in
        // all eight read paths.
        _result = new Message(_tmpId,_tmpMissionId,_tmpMessageId,_tmpSenderMemberType,_tmpMessageType,_tmpSenderUserName,_tmpMessageUserNames,_tmpMessageTeamInfo,_tmpTimeStamp,_tmpChatText,_tmpChatConversationKey,_tmpGeomessageTitle,_tmpGeomessageComments,_tmpGeomessageSketchJson,_tmpGeomessageType,_tmpGeomessageColor,_tmpStaleTime,_tmpCreatorUsername,_tmpCreatedDate,_tmpLastEditedUserName,_tmpLastEditedDate,_tmpLocation,_tmpAttachments,_tmpIsUnread,_tmpIsMessageStoredOnServer,_tmpIsAttachmentStoredOnServer);
      } else {
        // An empty result gives null rather than an exception. This includes a null id, because id
        // = NULL never matches.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both are given back even when
      // reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a LiveData that delivers the message with this id, or null when there is none. The id
  // is bound right away, but the query only runs while the LiveData is observed. It runs again
  // each time the invalidation tracker reports a change to message_table.
  @Override
  public LiveData<Message> getByIdLiveData(final String id) {
    final String _sql = "SELECT * FROM message_table WHERE id = ?";
    // The bound query is captured by the callable below and reused for every re-run, so it is not
    // released after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // message_table is the only table watched. The false argument means the callable is not
    // wrapped in a transaction. The tracker runs the callable off the main thread, on the
    // database's query executor.
    return __db.getInvalidationTracker().createLiveData(new String[]{"message_table"}, false, new Callable<Message>() {
      @Override
      public Message call() throws Exception {
        // Each run opens a fresh cursor over the same bound query. The column lookups and the row
        // mapping that follow are copies of getById's.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "missionId");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfSenderMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "senderMemberType");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfSenderUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserName");
          final int _cursorIndexOfMessageUserNames = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUserNames");
          final int _cursorIndexOfMessageTeamInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTeamInfo");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
          final int _cursorIndexOfChatText = CursorUtil.getColumnIndexOrThrow(_cursor, "chatText");
          final int _cursorIndexOfChatConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatConversationKey");
          final int _cursorIndexOfGeomessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageTitle");
          final int _cursorIndexOfGeomessageComments = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageComments");
          final int _cursorIndexOfGeomessageSketchJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageSketchJson");
          final int _cursorIndexOfGeomessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageType");
          final int _cursorIndexOfGeomessageColor = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageColor");
          final int _cursorIndexOfStaleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "staleTime");
          final int _cursorIndexOfCreatorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUsername");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfLastEditedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedUserName");
          final int _cursorIndexOfLastEditedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedDate");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
          final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
          final int _cursorIndexOfIsMessageStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isMessageStoredOnServer");
          final int _cursorIndexOfIsAttachmentStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isAttachmentStoredOnServer");
          final Message _result;
          // As in getById, only the first row is used. The LiveData therefore emits null while no
          // row has this id, and emits the message after a later write adds it.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpMissionId;
            if (_cursor.isNull(_cursorIndexOfMissionId)) {
              _tmpMissionId = null;
            } else {
              _tmpMissionId = _cursor.getString(_cursorIndexOfMissionId);
            }
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final MemberType _tmpSenderMemberType;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSenderMemberType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSenderMemberType);
            }
            // The converted fields are rebuilt through the same converters as in getById, so a
            // change to the stored format affects this path and the synchronous one alike.
            _tmpSenderMemberType = __converters.stringValueToMemberType(_tmp);
            final Message.MessageType _tmpMessageType;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfMessageType);
            }
            _tmpMessageType = __converters.stringValueToMessageType(_tmp_1);
            final String _tmpSenderUserName;
            if (_cursor.isNull(_cursorIndexOfSenderUserName)) {
              _tmpSenderUserName = null;
            } else {
              _tmpSenderUserName = _cursor.getString(_cursorIndexOfSenderUserName);
            }
            final Set<String> _tmpMessageUserNames;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfMessageUserNames)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfMessageUserNames);
            }
            _tmpMessageUserNames = __converters.stringValueToSetOfString(_tmp_2);
            final Set<TeamInfo> _tmpMessageTeamInfo;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfMessageTeamInfo)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfMessageTeamInfo);
            }
            _tmpMessageTeamInfo = __converters.stringValueToSetOfTeamInfo(_tmp_3);
            final Instant _tmpTimeStamp;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfTimeStamp);
            }
            _tmpTimeStamp = __converters.longToInstant(_tmp_4);
            final String _tmpChatText;
            if (_cursor.isNull(_cursorIndexOfChatText)) {
              _tmpChatText = null;
            } else {
              _tmpChatText = _cursor.getString(_cursorIndexOfChatText);
            }
            final String _tmpChatConversationKey;
            if (_cursor.isNull(_cursorIndexOfChatConversationKey)) {
              _tmpChatConversationKey = null;
            } else {
              _tmpChatConversationKey = _cursor.getString(_cursorIndexOfChatConversationKey);
            }
            final String _tmpGeomessageTitle;
            if (_cursor.isNull(_cursorIndexOfGeomessageTitle)) {
              _tmpGeomessageTitle = null;
            } else {
              _tmpGeomessageTitle = _cursor.getString(_cursorIndexOfGeomessageTitle);
            }
            final String _tmpGeomessageComments;
            if (_cursor.isNull(_cursorIndexOfGeomessageComments)) {
              _tmpGeomessageComments = null;
            } else {
              _tmpGeomessageComments = _cursor.getString(_cursorIndexOfGeomessageComments);
            }
            final String _tmpGeomessageSketchJson;
            if (_cursor.isNull(_cursorIndexOfGeomessageSketchJson)) {
              _tmpGeomessageSketchJson = null;
            } else {
              _tmpGeomessageSketchJson = _cursor.getString(_cursorIndexOfGeomessageSketchJson);
            }
            final Message.GeomessageType _tmpGeomessageType;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfGeomessageType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfGeomessageType);
            }
            _tmpGeomessageType = __converters.stringValueToGeomessageType(_tmp_5);
            final ColorRGBA _tmpGeomessageColor;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfGeomessageColor)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfGeomessageColor);
            }
            _tmpGeomessageColor = __converters.stringValueToColorARGB(_tmp_6);
            final Instant _tmpStaleTime;
            final Long _tmp_7;
            if (_cursor.isNull(_cursorIndexOfStaleTime)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfStaleTime);
            }
            _tmpStaleTime = __converters.longToInstant(_tmp_7);
            final String _tmpCreatorUsername;
            if (_cursor.isNull(_cursorIndexOfCreatorUsername)) {
              _tmpCreatorUsername = null;
            } else {
              _tmpCreatorUsername = _cursor.getString(_cursorIndexOfCreatorUsername);
            }
            final Instant _tmpCreatedDate;
            final Long _tmp_8;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getLong(_cursorIndexOfCreatedDate);
            }
            _tmpCreatedDate = __converters.longToInstant(_tmp_8);
            final String _tmpLastEditedUserName;
            if (_cursor.isNull(_cursorIndexOfLastEditedUserName)) {
              _tmpLastEditedUserName = null;
            } else {
              _tmpLastEditedUserName = _cursor.getString(_cursorIndexOfLastEditedUserName);
            }
            final Instant _tmpLastEditedDate;
            final Long _tmp_9;
            if (_cursor.isNull(_cursorIndexOfLastEditedDate)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getLong(_cursorIndexOfLastEditedDate);
            }
            _tmpLastEditedDate = __converters.longToInstant(_tmp_9);
            final Location _tmpLocation;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfLocation);
            }
            _tmpLocation = __converters.stringValueToLocation(_tmp_10);
            final Set<String> _tmpAttachments;
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfAttachments)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfAttachments);
            }
            _tmpAttachments = __converters.stringValueToSetOfString(_tmp_11);
            final boolean _tmpIsUnread;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsUnread);
            _tmpIsUnread = _tmp_12 != 0;
            final boolean _tmpIsMessageStoredOnServer;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsMessageStoredOnServer);
            _tmpIsMessageStoredOnServer = _tmp_13 != 0;
            final boolean _tmpIsAttachmentStoredOnServer;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsAttachmentStoredOnServer);
            _tmpIsAttachmentStoredOnServer = _tmp_14 != 0;
            // This constructor call must keep the same argument order as the one in getById.
            _result = new Message(_tmpId,_tmpMissionId,_tmpMessageId,_tmpSenderMemberType,_tmpMessageType,_tmpSenderUserName,_tmpMessageUserNames,_tmpMessageTeamInfo,_tmpTimeStamp,_tmpChatText,_tmpChatConversationKey,_tmpGeomessageTitle,_tmpGeomessageComments,_tmpGeomessageSketchJson,_tmpGeomessageType,_tmpGeomessageColor,_tmpStaleTime,_tmpCreatorUsername,_tmpCreatedDate,_tmpLastEditedUserName,_tmpLastEditedDate,_tmpLocation,_tmpAttachments,_tmpIsUnread,_tmpIsMessageStoredOnServer,_tmpIsAttachmentStoredOnServer);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the query stays bound for the next
          // invalidation.
          _cursor.close();
        }
      }

      // The pooled query goes back to the pool only when this callable is garbage collected. That
      // happens after the LiveData and its tracker stop referencing it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Loads every message whose id is in the set, in whatever order SQLite returns the rows. Ids
  // with no row are simply absent, so the list can be shorter than the set.
  @Override
  public List<Message> getByIds(final Set<String> ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM message_table WHERE id IN (");
    // The number of placeholders follows the set's size at this moment. Later changes to the set
    // do not affect the bound query.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // No fixed parameters come before the list, hence the 0 term. For example, a set of 4 ids asks
    // the pool for a query holding 4 arguments.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binding walks the set once and advances the index after each element, so the k-th id visited
    // fills placeholder k.
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "missionId");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
      final int _cursorIndexOfSenderMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "senderMemberType");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfSenderUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserName");
      final int _cursorIndexOfMessageUserNames = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUserNames");
      final int _cursorIndexOfMessageTeamInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTeamInfo");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfChatText = CursorUtil.getColumnIndexOrThrow(_cursor, "chatText");
      final int _cursorIndexOfChatConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatConversationKey");
      final int _cursorIndexOfGeomessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageTitle");
      final int _cursorIndexOfGeomessageComments = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageComments");
      final int _cursorIndexOfGeomessageSketchJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageSketchJson");
      final int _cursorIndexOfGeomessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageType");
      final int _cursorIndexOfGeomessageColor = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageColor");
      final int _cursorIndexOfStaleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "staleTime");
      final int _cursorIndexOfCreatorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUsername");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfLastEditedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedUserName");
      final int _cursorIndexOfLastEditedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedDate");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfIsMessageStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isMessageStoredOnServer");
      final int _cursorIndexOfIsAttachmentStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isAttachmentStoredOnServer");
      // getCount sets the list's initial capacity to the number of rows. An empty set or no
      // matches gives an empty list, not null.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      // The cursor starts before the first row, so this loop visits each row once. Each row is
      // mapped exactly as in getById.
      while(_cursor.moveToNext()) {
        final Message _item_1;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpMissionId;
        if (_cursor.isNull(_cursorIndexOfMissionId)) {
          _tmpMissionId = null;
        } else {
          _tmpMissionId = _cursor.getString(_cursorIndexOfMissionId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final MemberType _tmpSenderMemberType;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSenderMemberType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSenderMemberType);
        }
        // A NULL senderMemberType column passes null to the converter, and the converter's result
        // is stored in the Message unchanged.
        _tmpSenderMemberType = __converters.stringValueToMemberType(_tmp);
        final Message.MessageType _tmpMessageType;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMessageType)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMessageType);
        }
        _tmpMessageType = __converters.stringValueToMessageType(_tmp_1);
        final String _tmpSenderUserName;
        if (_cursor.isNull(_cursorIndexOfSenderUserName)) {
          _tmpSenderUserName = null;
        } else {
          _tmpSenderUserName = _cursor.getString(_cursorIndexOfSenderUserName);
        }
        final Set<String> _tmpMessageUserNames;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfMessageUserNames)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfMessageUserNames);
        }
        _tmpMessageUserNames = __converters.stringValueToSetOfString(_tmp_2);
        final Set<TeamInfo> _tmpMessageTeamInfo;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfMessageTeamInfo)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfMessageTeamInfo);
        }
        _tmpMessageTeamInfo = __converters.stringValueToSetOfTeamInfo(_tmp_3);
        final Instant _tmpTimeStamp;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfTimeStamp);
        }
        // The main timestamp is rebuilt from the integer that instantValue produced when the row
        // was written.
        _tmpTimeStamp = __converters.longToInstant(_tmp_4);
        final String _tmpChatText;
        if (_cursor.isNull(_cursorIndexOfChatText)) {
          _tmpChatText = null;
        } else {
          _tmpChatText = _cursor.getString(_cursorIndexOfChatText);
        }
        final String _tmpChatConversationKey;
        if (_cursor.isNull(_cursorIndexOfChatConversationKey)) {
          _tmpChatConversationKey = null;
        } else {
          _tmpChatConversationKey = _cursor.getString(_cursorIndexOfChatConversationKey);
        }
        final String _tmpGeomessageTitle;
        if (_cursor.isNull(_cursorIndexOfGeomessageTitle)) {
          _tmpGeomessageTitle = null;
        } else {
          _tmpGeomessageTitle = _cursor.getString(_cursorIndexOfGeomessageTitle);
        }
        final String _tmpGeomessageComments;
        if (_cursor.isNull(_cursorIndexOfGeomessageComments)) {
          _tmpGeomessageComments = null;
        } else {
          _tmpGeomessageComments = _cursor.getString(_cursorIndexOfGeomessageComments);
        }
        final String _tmpGeomessageSketchJson;
        if (_cursor.isNull(_cursorIndexOfGeomessageSketchJson)) {
          _tmpGeomessageSketchJson = null;
        } else {
          _tmpGeomessageSketchJson = _cursor.getString(_cursorIndexOfGeomessageSketchJson);
        }
        final Message.GeomessageType _tmpGeomessageType;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfGeomessageType)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfGeomessageType);
        }
        _tmpGeomessageType = __converters.stringValueToGeomessageType(_tmp_5);
        final ColorRGBA _tmpGeomessageColor;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfGeomessageColor)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfGeomessageColor);
        }
        _tmpGeomessageColor = __converters.stringValueToColorARGB(_tmp_6);
        final Instant _tmpStaleTime;
        final Long _tmp_7;
        if (_cursor.isNull(_cursorIndexOfStaleTime)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getLong(_cursorIndexOfStaleTime);
        }
        _tmpStaleTime = __converters.longToInstant(_tmp_7);
        final String _tmpCreatorUsername;
        if (_cursor.isNull(_cursorIndexOfCreatorUsername)) {
          _tmpCreatorUsername = null;
        } else {
          _tmpCreatorUsername = _cursor.getString(_cursorIndexOfCreatorUsername);
        }
        final Instant _tmpCreatedDate;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _tmpCreatedDate = __converters.longToInstant(_tmp_8);
        final String _tmpLastEditedUserName;
        if (_cursor.isNull(_cursorIndexOfLastEditedUserName)) {
          _tmpLastEditedUserName = null;
        } else {
          _tmpLastEditedUserName = _cursor.getString(_cursorIndexOfLastEditedUserName);
        }
        final Instant _tmpLastEditedDate;
        final Long _tmp_9;
        if (_cursor.isNull(_cursorIndexOfLastEditedDate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getLong(_cursorIndexOfLastEditedDate);
        }
        _tmpLastEditedDate = __converters.longToInstant(_tmp_9);
        final Location _tmpLocation;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfLocation);
        }
        _tmpLocation = __converters.stringValueToLocation(_tmp_10);
        final Set<String> _tmpAttachments;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfAttachments)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfAttachments);
        }
        _tmpAttachments = __converters.stringValueToSetOfString(_tmp_11);
        final boolean _tmpIsUnread;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfIsUnread);
        // Only the unread flag is read at this point; the two stored-on-server flags follow the
        // same getInt and non-zero test.
        _tmpIsUnread = _tmp_12 != 0;
        final boolean _tmpIsMessageStoredOnServer;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsMessageStoredOnServer);
        _tmpIsMessageStoredOnServer = _tmp_13 != 0;
        final boolean _tmpIsAttachmentStoredOnServer;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfIsAttachmentStoredOnServer);
        _tmpIsAttachmentStoredOnServer = _tmp_14 != 0;
        // Each row becomes its own Message object, appended in cursor order.
        _item_1 = new Message(_tmpId,_tmpMissionId,_tmpMessageId,_tmpSenderMemberType,_tmpMessageType,_tmpSenderUserName,_tmpMessageUserNames,_tmpMessageTeamInfo,_tmpTimeStamp,_tmpChatText,_tmpChatConversationKey,_tmpGeomessageTitle,_tmpGeomessageComments,_tmpGeomessageSketchJson,_tmpGeomessageType,_tmpGeomessageColor,_tmpStaleTime,_tmpCreatorUsername,_tmpCreatedDate,_tmpLastEditedUserName,_tmpLastEditedDate,_tmpLocation,_tmpAttachments,_tmpIsUnread,_tmpIsMessageStoredOnServer,_tmpIsAttachmentStoredOnServer);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are given back before the list is returned or an
      // exception escapes.
      _cursor.close();
      _statement.release();
    }
  }

  // Observable form of getByIds. The set is turned into placeholders and bound immediately, so the
  // LiveData keeps querying the ids the set held at call time, and re-runs whenever message_table
  // changes.
  @Override
  public LiveData<List<Message>> getByIdsLiveData(final Set<String> ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM message_table WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Null elements are bound as NULL and match no row, exactly as in the synchronous version.
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Any write to message_table invalidates this query, including writes to rows outside the
    // requested ids. Observers may therefore receive a list equal to the previous one.
    return __db.getInvalidationTracker().createLiveData(new String[]{"message_table"}, false, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "missionId");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfSenderMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "senderMemberType");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfSenderUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserName");
          final int _cursorIndexOfMessageUserNames = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUserNames");
          final int _cursorIndexOfMessageTeamInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTeamInfo");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
          final int _cursorIndexOfChatText = CursorUtil.getColumnIndexOrThrow(_cursor, "chatText");
          final int _cursorIndexOfChatConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatConversationKey");
          final int _cursorIndexOfGeomessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageTitle");
          final int _cursorIndexOfGeomessageComments = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageComments");
          final int _cursorIndexOfGeomessageSketchJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageSketchJson");
          final int _cursorIndexOfGeomessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageType");
          final int _cursorIndexOfGeomessageColor = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageColor");
          final int _cursorIndexOfStaleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "staleTime");
          final int _cursorIndexOfCreatorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUsername");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfLastEditedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedUserName");
          final int _cursorIndexOfLastEditedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedDate");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
          final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
          final int _cursorIndexOfIsMessageStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isMessageStoredOnServer");
          final int _cursorIndexOfIsAttachmentStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isAttachmentStoredOnServer");
          // A fresh list is built on each run, so the list delivered to an observer is not changed
          // by later runs.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item_1;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpMissionId;
            if (_cursor.isNull(_cursorIndexOfMissionId)) {
              _tmpMissionId = null;
            } else {
              _tmpMissionId = _cursor.getString(_cursorIndexOfMissionId);
            }
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final MemberType _tmpSenderMemberType;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSenderMemberType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSenderMemberType);
            }
            // The row mapping in this loop is a copy of getByIds'; a change to one must be made in
            // the other.
            _tmpSenderMemberType = __converters.stringValueToMemberType(_tmp);
            final Message.MessageType _tmpMessageType;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfMessageType);
            }
            _tmpMessageType = __converters.stringValueToMessageType(_tmp_1);
            final String _tmpSenderUserName;
            if (_cursor.isNull(_cursorIndexOfSenderUserName)) {
              _tmpSenderUserName = null;
            } else {
              _tmpSenderUserName = _cursor.getString(_cursorIndexOfSenderUserName);
            }
            final Set<String> _tmpMessageUserNames;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfMessageUserNames)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfMessageUserNames);
            }
            _tmpMessageUserNames = __converters.stringValueToSetOfString(_tmp_2);
            final Set<TeamInfo> _tmpMessageTeamInfo;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfMessageTeamInfo)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfMessageTeamInfo);
            }
            _tmpMessageTeamInfo = __converters.stringValueToSetOfTeamInfo(_tmp_3);
            final Instant _tmpTimeStamp;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfTimeStamp);
            }
            _tmpTimeStamp = __converters.longToInstant(_tmp_4);
            final String _tmpChatText;
            if (_cursor.isNull(_cursorIndexOfChatText)) {
              _tmpChatText = null;
            } else {
              _tmpChatText = _cursor.getString(_cursorIndexOfChatText);
            }
            final String _tmpChatConversationKey;
            if (_cursor.isNull(_cursorIndexOfChatConversationKey)) {
              _tmpChatConversationKey = null;
            } else {
              _tmpChatConversationKey = _cursor.getString(_cursorIndexOfChatConversationKey);
            }
            final String _tmpGeomessageTitle;
            if (_cursor.isNull(_cursorIndexOfGeomessageTitle)) {
              _tmpGeomessageTitle = null;
            } else {
              _tmpGeomessageTitle = _cursor.getString(_cursorIndexOfGeomessageTitle);
            }
            final String _tmpGeomessageComments;
            if (_cursor.isNull(_cursorIndexOfGeomessageComments)) {
              _tmpGeomessageComments = null;
            } else {
              _tmpGeomessageComments = _cursor.getString(_cursorIndexOfGeomessageComments);
            }
            final String _tmpGeomessageSketchJson;
            if (_cursor.isNull(_cursorIndexOfGeomessageSketchJson)) {
              _tmpGeomessageSketchJson = null;
            } else {
              _tmpGeomessageSketchJson = _cursor.getString(_cursorIndexOfGeomessageSketchJson);
            }
            final Message.GeomessageType _tmpGeomessageType;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfGeomessageType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfGeomessageType);
            }
            _tmpGeomessageType = __converters.stringValueToGeomessageType(_tmp_5);
            final ColorRGBA _tmpGeomessageColor;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfGeomessageColor)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfGeomessageColor);
            }
            _tmpGeomessageColor = __converters.stringValueToColorARGB(_tmp_6);
            final Instant _tmpStaleTime;
            final Long _tmp_7;
            if (_cursor.isNull(_cursorIndexOfStaleTime)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfStaleTime);
            }
            _tmpStaleTime = __converters.longToInstant(_tmp_7);
            final String _tmpCreatorUsername;
            if (_cursor.isNull(_cursorIndexOfCreatorUsername)) {
              _tmpCreatorUsername = null;
            } else {
              _tmpCreatorUsername = _cursor.getString(_cursorIndexOfCreatorUsername);
            }
            final Instant _tmpCreatedDate;
            final Long _tmp_8;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getLong(_cursorIndexOfCreatedDate);
            }
            _tmpCreatedDate = __converters.longToInstant(_tmp_8);
            final String _tmpLastEditedUserName;
            if (_cursor.isNull(_cursorIndexOfLastEditedUserName)) {
              _tmpLastEditedUserName = null;
            } else {
              _tmpLastEditedUserName = _cursor.getString(_cursorIndexOfLastEditedUserName);
            }
            final Instant _tmpLastEditedDate;
            final Long _tmp_9;
            if (_cursor.isNull(_cursorIndexOfLastEditedDate)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getLong(_cursorIndexOfLastEditedDate);
            }
            _tmpLastEditedDate = __converters.longToInstant(_tmp_9);
            final Location _tmpLocation;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfLocation);
            }
            _tmpLocation = __converters.stringValueToLocation(_tmp_10);
            final Set<String> _tmpAttachments;
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfAttachments)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfAttachments);
            }
            _tmpAttachments = __converters.stringValueToSetOfString(_tmp_11);
            final boolean _tmpIsUnread;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsUnread);
            _tmpIsUnread = _tmp_12 != 0;
            final boolean _tmpIsMessageStoredOnServer;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsMessageStoredOnServer);
            _tmpIsMessageStoredOnServer = _tmp_13 != 0;
            final boolean _tmpIsAttachmentStoredOnServer;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsAttachmentStoredOnServer);
            _tmpIsAttachmentStoredOnServer = _tmp_14 != 0;
            // The result has one Message per matching row, in cursor order.
            _item_1 = new Message(_tmpId,_tmpMissionId,_tmpMessageId,_tmpSenderMemberType,_tmpMessageType,_tmpSenderUserName,_tmpMessageUserNames,_tmpMessageTeamInfo,_tmpTimeStamp,_tmpChatText,_tmpChatConversationKey,_tmpGeomessageTitle,_tmpGeomessageComments,_tmpGeomessageSketchJson,_tmpGeomessageType,_tmpGeomessageColor,_tmpStaleTime,_tmpCreatorUsername,_tmpCreatedDate,_tmpLastEditedUserName,_tmpLastEditedDate,_tmpLocation,_tmpAttachments,_tmpIsUnread,_tmpIsMessageStoredOnServer,_tmpIsAttachmentStoredOnServer);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // Closing only the cursor keeps the bound query ready for the next run.
          _cursor.close();
        }
      }

      // Returns the id-list query to the pool once this callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns all messages of one mission as a list, which is empty when the mission has none. The
  // mission id is bound as text, or as NULL, which matches no row.
  @Override
  public List<Message> getAllByMissionId(final String id) {
    // Fixed SQL text with one parameter, unlike the IN queries, whose text depends on the size of
    // the set.
    final String _sql = "SELECT * FROM message_table WHERE missionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once per query, before the loop, and reused for every row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "missionId");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
      final int _cursorIndexOfSenderMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "senderMemberType");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfSenderUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserName");
      final int _cursorIndexOfMessageUserNames = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUserNames");
      final int _cursorIndexOfMessageTeamInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTeamInfo");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfChatText = CursorUtil.getColumnIndexOrThrow(_cursor, "chatText");
      final int _cursorIndexOfChatConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatConversationKey");
      final int _cursorIndexOfGeomessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageTitle");
      final int _cursorIndexOfGeomessageComments = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageComments");
      final int _cursorIndexOfGeomessageSketchJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageSketchJson");
      final int _cursorIndexOfGeomessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageType");
      final int _cursorIndexOfGeomessageColor = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageColor");
      final int _cursorIndexOfStaleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "staleTime");
      final int _cursorIndexOfCreatorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUsername");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfLastEditedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedUserName");
      final int _cursorIndexOfLastEditedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedDate");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfIsMessageStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isMessageStoredOnServer");
      final int _cursorIndexOfIsAttachmentStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isAttachmentStoredOnServer");
      // The list starts with capacity for every row the cursor reports and is filled in cursor
      // order.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpMissionId;
        if (_cursor.isNull(_cursorIndexOfMissionId)) {
          _tmpMissionId = null;
        } else {
          _tmpMissionId = _cursor.getString(_cursorIndexOfMissionId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final MemberType _tmpSenderMemberType;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSenderMemberType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSenderMemberType);
        }
        // Each row's sender type is rebuilt through the same converter used by the id lookups.
        _tmpSenderMemberType = __converters.stringValueToMemberType(_tmp);
        final Message.MessageType _tmpMessageType;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMessageType)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMessageType);
        }
        _tmpMessageType = __converters.stringValueToMessageType(_tmp_1);
        final String _tmpSenderUserName;
        if (_cursor.isNull(_cursorIndexOfSenderUserName)) {
          _tmpSenderUserName = null;
        } else {
          _tmpSenderUserName = _cursor.getString(_cursorIndexOfSenderUserName);
        }
        final Set<String> _tmpMessageUserNames;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfMessageUserNames)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfMessageUserNames);
        }
        _tmpMessageUserNames = __converters.stringValueToSetOfString(_tmp_2);
        final Set<TeamInfo> _tmpMessageTeamInfo;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfMessageTeamInfo)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfMessageTeamInfo);
        }
        _tmpMessageTeamInfo = __converters.stringValueToSetOfTeamInfo(_tmp_3);
        final Instant _tmpTimeStamp;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfTimeStamp);
        }
        _tmpTimeStamp = __converters.longToInstant(_tmp_4);
        final String _tmpChatText;
        if (_cursor.isNull(_cursorIndexOfChatText)) {
          _tmpChatText = null;
        } else {
          _tmpChatText = _cursor.getString(_cursorIndexOfChatText);
        }
        final String _tmpChatConversationKey;
        if (_cursor.isNull(_cursorIndexOfChatConversationKey)) {
          _tmpChatConversationKey = null;
        } else {
          _tmpChatConversationKey = _cursor.getString(_cursorIndexOfChatConversationKey);
        }
        final String _tmpGeomessageTitle;
        if (_cursor.isNull(_cursorIndexOfGeomessageTitle)) {
          _tmpGeomessageTitle = null;
        } else {
          _tmpGeomessageTitle = _cursor.getString(_cursorIndexOfGeomessageTitle);
        }
        final String _tmpGeomessageComments;
        if (_cursor.isNull(_cursorIndexOfGeomessageComments)) {
          _tmpGeomessageComments = null;
        } else {
          _tmpGeomessageComments = _cursor.getString(_cursorIndexOfGeomessageComments);
        }
        final String _tmpGeomessageSketchJson;
        if (_cursor.isNull(_cursorIndexOfGeomessageSketchJson)) {
          _tmpGeomessageSketchJson = null;
        } else {
          _tmpGeomessageSketchJson = _cursor.getString(_cursorIndexOfGeomessageSketchJson);
        }
        final Message.GeomessageType _tmpGeomessageType;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfGeomessageType)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfGeomessageType);
        }
        _tmpGeomessageType = __converters.stringValueToGeomessageType(_tmp_5);
        final ColorRGBA _tmpGeomessageColor;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfGeomessageColor)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfGeomessageColor);
        }
        _tmpGeomessageColor = __converters.stringValueToColorARGB(_tmp_6);
        final Instant _tmpStaleTime;
        final Long _tmp_7;
        if (_cursor.isNull(_cursorIndexOfStaleTime)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getLong(_cursorIndexOfStaleTime);
        }
        _tmpStaleTime = __converters.longToInstant(_tmp_7);
        final String _tmpCreatorUsername;
        if (_cursor.isNull(_cursorIndexOfCreatorUsername)) {
          _tmpCreatorUsername = null;
        } else {
          _tmpCreatorUsername = _cursor.getString(_cursorIndexOfCreatorUsername);
        }
        final Instant _tmpCreatedDate;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _tmpCreatedDate = __converters.longToInstant(_tmp_8);
        final String _tmpLastEditedUserName;
        if (_cursor.isNull(_cursorIndexOfLastEditedUserName)) {
          _tmpLastEditedUserName = null;
        } else {
          _tmpLastEditedUserName = _cursor.getString(_cursorIndexOfLastEditedUserName);
        }
        final Instant _tmpLastEditedDate;
        final Long _tmp_9;
        if (_cursor.isNull(_cursorIndexOfLastEditedDate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getLong(_cursorIndexOfLastEditedDate);
        }
        _tmpLastEditedDate = __converters.longToInstant(_tmp_9);
        final Location _tmpLocation;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfLocation);
        }
        _tmpLocation = __converters.stringValueToLocation(_tmp_10);
        final Set<String> _tmpAttachments;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfAttachments)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfAttachments);
        }
        _tmpAttachments = __converters.stringValueToSetOfString(_tmp_11);
        final boolean _tmpIsUnread;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_12 != 0;
        final boolean _tmpIsMessageStoredOnServer;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsMessageStoredOnServer);
        _tmpIsMessageStoredOnServer = _tmp_13 != 0;
        final boolean _tmpIsAttachmentStoredOnServer;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfIsAttachmentStoredOnServer);
        _tmpIsAttachmentStoredOnServer = _tmp_14 != 0;
        // A Message is built only after all 26 columns of the current row have been read into
        // temporaries.
        _item = new Message(_tmpId,_tmpMissionId,_tmpMessageId,_tmpSenderMemberType,_tmpMessageType,_tmpSenderUserName,_tmpMessageUserNames,_tmpMessageTeamInfo,_tmpTimeStamp,_tmpChatText,_tmpChatConversationKey,_tmpGeomessageTitle,_tmpGeomessageComments,_tmpGeomessageSketchJson,_tmpGeomessageType,_tmpGeomessageColor,_tmpStaleTime,_tmpCreatorUsername,_tmpCreatedDate,_tmpLastEditedUserName,_tmpLastEditedDate,_tmpLocation,_tmpAttachments,_tmpIsUnread,_tmpIsMessageStoredOnServer,_tmpIsAttachmentStoredOnServer);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Observable list of one mission's messages. The mission id is fixed when this method is called.
  // The list is recomputed after every change to message_table, not only after changes to that
  // mission.
  @Override
  public LiveData<List<Message>> getAllByMissionIdLiveData(final String id) {
    final String _sql = "SELECT * FROM message_table WHERE missionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"message_table"}, false, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each run looks up the column indexes again, because every run has its own cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "missionId");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfSenderMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "senderMemberType");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfSenderUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserName");
          final int _cursorIndexOfMessageUserNames = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUserNames");
          final int _cursorIndexOfMessageTeamInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTeamInfo");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
          final int _cursorIndexOfChatText = CursorUtil.getColumnIndexOrThrow(_cursor, "chatText");
          final int _cursorIndexOfChatConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatConversationKey");
          final int _cursorIndexOfGeomessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageTitle");
          final int _cursorIndexOfGeomessageComments = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageComments");
          final int _cursorIndexOfGeomessageSketchJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageSketchJson");
          final int _cursorIndexOfGeomessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageType");
          final int _cursorIndexOfGeomessageColor = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageColor");
          final int _cursorIndexOfStaleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "staleTime");
          final int _cursorIndexOfCreatorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUsername");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfLastEditedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedUserName");
          final int _cursorIndexOfLastEditedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedDate");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
          final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
          final int _cursorIndexOfIsMessageStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isMessageStoredOnServer");
          final int _cursorIndexOfIsAttachmentStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isAttachmentStoredOnServer");
          // The row-to-Message mapping in this loop matches getAllByMissionId; a column change
          // must be made in both.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpMissionId;
            if (_cursor.isNull(_cursorIndexOfMissionId)) {
              _tmpMissionId = null;
            } else {
              _tmpMissionId = _cursor.getString(_cursorIndexOfMissionId);
            }
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final MemberType _tmpSenderMemberType;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSenderMemberType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSenderMemberType);
            }
            // The sender type is converted the same way as on every other read path, so its stored
            // text format must not change without updating the converter.
            _tmpSenderMemberType = __converters.stringValueToMemberType(_tmp);
            final Message.MessageType _tmpMessageType;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfMessageType);
            }
            _tmpMessageType = __converters.stringValueToMessageType(_tmp_1);
            final String _tmpSenderUserName;
            if (_cursor.isNull(_cursorIndexOfSenderUserName)) {
              _tmpSenderUserName = null;
            } else {
              _tmpSenderUserName = _cursor.getString(_cursorIndexOfSenderUserName);
            }
            final Set<String> _tmpMessageUserNames;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfMessageUserNames)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfMessageUserNames);
            }
            _tmpMessageUserNames = __converters.stringValueToSetOfString(_tmp_2);
            final Set<TeamInfo> _tmpMessageTeamInfo;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfMessageTeamInfo)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfMessageTeamInfo);
            }
            _tmpMessageTeamInfo = __converters.stringValueToSetOfTeamInfo(_tmp_3);
            final Instant _tmpTimeStamp;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfTimeStamp);
            }
            _tmpTimeStamp = __converters.longToInstant(_tmp_4);
            final String _tmpChatText;
            if (_cursor.isNull(_cursorIndexOfChatText)) {
              _tmpChatText = null;
            } else {
              _tmpChatText = _cursor.getString(_cursorIndexOfChatText);
            }
            final String _tmpChatConversationKey;
            if (_cursor.isNull(_cursorIndexOfChatConversationKey)) {
              _tmpChatConversationKey = null;
            } else {
              _tmpChatConversationKey = _cursor.getString(_cursorIndexOfChatConversationKey);
            }
            final String _tmpGeomessageTitle;
            if (_cursor.isNull(_cursorIndexOfGeomessageTitle)) {
              _tmpGeomessageTitle = null;
            } else {
              _tmpGeomessageTitle = _cursor.getString(_cursorIndexOfGeomessageTitle);
            }
            final String _tmpGeomessageComments;
            if (_cursor.isNull(_cursorIndexOfGeomessageComments)) {
              _tmpGeomessageComments = null;
            } else {
              _tmpGeomessageComments = _cursor.getString(_cursorIndexOfGeomessageComments);
            }
            final String _tmpGeomessageSketchJson;
            if (_cursor.isNull(_cursorIndexOfGeomessageSketchJson)) {
              _tmpGeomessageSketchJson = null;
            } else {
              _tmpGeomessageSketchJson = _cursor.getString(_cursorIndexOfGeomessageSketchJson);
            }
            final Message.GeomessageType _tmpGeomessageType;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfGeomessageType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfGeomessageType);
            }
            _tmpGeomessageType = __converters.stringValueToGeomessageType(_tmp_5);
            final ColorRGBA _tmpGeomessageColor;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfGeomessageColor)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfGeomessageColor);
            }
            _tmpGeomessageColor = __converters.stringValueToColorARGB(_tmp_6);
            final Instant _tmpStaleTime;
            final Long _tmp_7;
            if (_cursor.isNull(_cursorIndexOfStaleTime)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfStaleTime);
            }
            _tmpStaleTime = __converters.longToInstant(_tmp_7);
            final String _tmpCreatorUsername;
            if (_cursor.isNull(_cursorIndexOfCreatorUsername)) {
              _tmpCreatorUsername = null;
            } else {
              _tmpCreatorUsername = _cursor.getString(_cursorIndexOfCreatorUsername);
            }
            final Instant _tmpCreatedDate;
            final Long _tmp_8;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getLong(_cursorIndexOfCreatedDate);
            }
            _tmpCreatedDate = __converters.longToInstant(_tmp_8);
            final String _tmpLastEditedUserName;
            if (_cursor.isNull(_cursorIndexOfLastEditedUserName)) {
              _tmpLastEditedUserName = null;
            } else {
              _tmpLastEditedUserName = _cursor.getString(_cursorIndexOfLastEditedUserName);
            }
            final Instant _tmpLastEditedDate;
            final Long _tmp_9;
            if (_cursor.isNull(_cursorIndexOfLastEditedDate)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getLong(_cursorIndexOfLastEditedDate);
            }
            _tmpLastEditedDate = __converters.longToInstant(_tmp_9);
            final Location _tmpLocation;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfLocation);
            }
            _tmpLocation = __converters.stringValueToLocation(_tmp_10);
            final Set<String> _tmpAttachments;
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfAttachments)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfAttachments);
            }
            _tmpAttachments = __converters.stringValueToSetOfString(_tmp_11);
            final boolean _tmpIsUnread;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsUnread);
            _tmpIsUnread = _tmp_12 != 0;
            final boolean _tmpIsMessageStoredOnServer;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsMessageStoredOnServer);
            _tmpIsMessageStoredOnServer = _tmp_13 != 0;
            final boolean _tmpIsAttachmentStoredOnServer;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsAttachmentStoredOnServer);
            _tmpIsAttachmentStoredOnServer = _tmp_14 != 0;
            // One Message per row is added to this run's new list.
            _item = new Message(_tmpId,_tmpMissionId,_tmpMessageId,_tmpSenderMemberType,_tmpMessageType,_tmpSenderUserName,_tmpMessageUserNames,_tmpMessageTeamInfo,_tmpTimeStamp,_tmpChatText,_tmpChatConversationKey,_tmpGeomessageTitle,_tmpGeomessageComments,_tmpGeomessageSketchJson,_tmpGeomessageType,_tmpGeomessageColor,_tmpStaleTime,_tmpCreatorUsername,_tmpCreatedDate,_tmpLastEditedUserName,_tmpLastEditedDate,_tmpLocation,_tmpAttachments,_tmpIsUnread,_tmpIsMessageStoredOnServer,_tmpIsAttachmentStoredOnServer);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the mission query back to the pool when this callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads the entire table into memory as one list. There is no ORDER BY, so the rows come in
  // whatever order SQLite returns them.
  @Override
  public List<Message> getAll() {
    final String _sql = "SELECT * FROM message_table";
    // No parameters, so the pool is asked for a query with zero arguments and nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Even for the whole-table query, the indexes are found by name, so the reading code does
      // not depend on the column order of SELECT *.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "missionId");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
      final int _cursorIndexOfSenderMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "senderMemberType");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfSenderUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserName");
      final int _cursorIndexOfMessageUserNames = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUserNames");
      final int _cursorIndexOfMessageTeamInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTeamInfo");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfChatText = CursorUtil.getColumnIndexOrThrow(_cursor, "chatText");
      final int _cursorIndexOfChatConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatConversationKey");
      final int _cursorIndexOfGeomessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageTitle");
      final int _cursorIndexOfGeomessageComments = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageComments");
      final int _cursorIndexOfGeomessageSketchJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageSketchJson");
      final int _cursorIndexOfGeomessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageType");
      final int _cursorIndexOfGeomessageColor = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageColor");
      final int _cursorIndexOfStaleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "staleTime");
      final int _cursorIndexOfCreatorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUsername");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfLastEditedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedUserName");
      final int _cursorIndexOfLastEditedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedDate");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfIsMessageStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isMessageStoredOnServer");
      final int _cursorIndexOfIsAttachmentStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isAttachmentStoredOnServer");
      // With an empty table the loop never runs and an empty list is returned.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpMissionId;
        if (_cursor.isNull(_cursorIndexOfMissionId)) {
          _tmpMissionId = null;
        } else {
          _tmpMissionId = _cursor.getString(_cursorIndexOfMissionId);
        }
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final MemberType _tmpSenderMemberType;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSenderMemberType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSenderMemberType);
        }
        // Row conversion here is the same as in the filtered queries; only the SQL text differs.
        _tmpSenderMemberType = __converters.stringValueToMemberType(_tmp);
        final Message.MessageType _tmpMessageType;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMessageType)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMessageType);
        }
        _tmpMessageType = __converters.stringValueToMessageType(_tmp_1);
        final String _tmpSenderUserName;
        if (_cursor.isNull(_cursorIndexOfSenderUserName)) {
          _tmpSenderUserName = null;
        } else {
          _tmpSenderUserName = _cursor.getString(_cursorIndexOfSenderUserName);
        }
        final Set<String> _tmpMessageUserNames;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfMessageUserNames)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfMessageUserNames);
        }
        _tmpMessageUserNames = __converters.stringValueToSetOfString(_tmp_2);
        final Set<TeamInfo> _tmpMessageTeamInfo;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfMessageTeamInfo)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfMessageTeamInfo);
        }
        _tmpMessageTeamInfo = __converters.stringValueToSetOfTeamInfo(_tmp_3);
        final Instant _tmpTimeStamp;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfTimeStamp);
        }
        _tmpTimeStamp = __converters.longToInstant(_tmp_4);
        final String _tmpChatText;
        if (_cursor.isNull(_cursorIndexOfChatText)) {
          _tmpChatText = null;
        } else {
          _tmpChatText = _cursor.getString(_cursorIndexOfChatText);
        }
        final String _tmpChatConversationKey;
        if (_cursor.isNull(_cursorIndexOfChatConversationKey)) {
          _tmpChatConversationKey = null;
        } else {
          _tmpChatConversationKey = _cursor.getString(_cursorIndexOfChatConversationKey);
        }
        final String _tmpGeomessageTitle;
        if (_cursor.isNull(_cursorIndexOfGeomessageTitle)) {
          _tmpGeomessageTitle = null;
        } else {
          _tmpGeomessageTitle = _cursor.getString(_cursorIndexOfGeomessageTitle);
        }
        final String _tmpGeomessageComments;
        if (_cursor.isNull(_cursorIndexOfGeomessageComments)) {
          _tmpGeomessageComments = null;
        } else {
          _tmpGeomessageComments = _cursor.getString(_cursorIndexOfGeomessageComments);
        }
        final String _tmpGeomessageSketchJson;
        if (_cursor.isNull(_cursorIndexOfGeomessageSketchJson)) {
          _tmpGeomessageSketchJson = null;
        } else {
          _tmpGeomessageSketchJson = _cursor.getString(_cursorIndexOfGeomessageSketchJson);
        }
        final Message.GeomessageType _tmpGeomessageType;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfGeomessageType)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfGeomessageType);
        }
        _tmpGeomessageType = __converters.stringValueToGeomessageType(_tmp_5);
        final ColorRGBA _tmpGeomessageColor;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfGeomessageColor)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfGeomessageColor);
        }
        _tmpGeomessageColor = __converters.stringValueToColorARGB(_tmp_6);
        final Instant _tmpStaleTime;
        final Long _tmp_7;
        if (_cursor.isNull(_cursorIndexOfStaleTime)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getLong(_cursorIndexOfStaleTime);
        }
        _tmpStaleTime = __converters.longToInstant(_tmp_7);
        final String _tmpCreatorUsername;
        if (_cursor.isNull(_cursorIndexOfCreatorUsername)) {
          _tmpCreatorUsername = null;
        } else {
          _tmpCreatorUsername = _cursor.getString(_cursorIndexOfCreatorUsername);
        }
        final Instant _tmpCreatedDate;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _tmpCreatedDate = __converters.longToInstant(_tmp_8);
        final String _tmpLastEditedUserName;
        if (_cursor.isNull(_cursorIndexOfLastEditedUserName)) {
          _tmpLastEditedUserName = null;
        } else {
          _tmpLastEditedUserName = _cursor.getString(_cursorIndexOfLastEditedUserName);
        }
        final Instant _tmpLastEditedDate;
        final Long _tmp_9;
        if (_cursor.isNull(_cursorIndexOfLastEditedDate)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getLong(_cursorIndexOfLastEditedDate);
        }
        _tmpLastEditedDate = __converters.longToInstant(_tmp_9);
        final Location _tmpLocation;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfLocation);
        }
        _tmpLocation = __converters.stringValueToLocation(_tmp_10);
        final Set<String> _tmpAttachments;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfAttachments)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfAttachments);
        }
        _tmpAttachments = __converters.stringValueToSetOfString(_tmp_11);
        final boolean _tmpIsUnread;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_12 != 0;
        final boolean _tmpIsMessageStoredOnServer;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsMessageStoredOnServer);
        _tmpIsMessageStoredOnServer = _tmp_13 != 0;
        final boolean _tmpIsAttachmentStoredOnServer;
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfIsAttachmentStoredOnServer);
        _tmpIsAttachmentStoredOnServer = _tmp_14 != 0;
        // Every row in the table becomes one Message in the result.
        _item = new Message(_tmpId,_tmpMissionId,_tmpMessageId,_tmpSenderMemberType,_tmpMessageType,_tmpSenderUserName,_tmpMessageUserNames,_tmpMessageTeamInfo,_tmpTimeStamp,_tmpChatText,_tmpChatConversationKey,_tmpGeomessageTitle,_tmpGeomessageComments,_tmpGeomessageSketchJson,_tmpGeomessageType,_tmpGeomessageColor,_tmpStaleTime,_tmpCreatorUsername,_tmpCreatedDate,_tmpLastEditedUserName,_tmpLastEditedDate,_tmpLocation,_tmpAttachments,_tmpIsUnread,_tmpIsMessageStoredOnServer,_tmpIsAttachmentStoredOnServer);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Observable list of the whole table. With no parameters, the query is ready as soon as it is
  // acquired, and each change to message_table produces a new full list.
  @Override
  public LiveData<List<Message>> getAllLiveData() {
    final String _sql = "SELECT * FROM message_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"message_table"}, false, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Index lookups are repeated on each run because each invalidation opens a new cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMissionId = CursorUtil.getColumnIndexOrThrow(_cursor, "missionId");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfSenderMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "senderMemberType");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfSenderUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserName");
          final int _cursorIndexOfMessageUserNames = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUserNames");
          final int _cursorIndexOfMessageTeamInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTeamInfo");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
          final int _cursorIndexOfChatText = CursorUtil.getColumnIndexOrThrow(_cursor, "chatText");
          final int _cursorIndexOfChatConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "chatConversationKey");
          final int _cursorIndexOfGeomessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageTitle");
          final int _cursorIndexOfGeomessageComments = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageComments");
          final int _cursorIndexOfGeomessageSketchJson = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageSketchJson");
          final int _cursorIndexOfGeomessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageType");
          final int _cursorIndexOfGeomessageColor = CursorUtil.getColumnIndexOrThrow(_cursor, "geomessageColor");
          final int _cursorIndexOfStaleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "staleTime");
          final int _cursorIndexOfCreatorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUsername");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfLastEditedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedUserName");
          final int _cursorIndexOfLastEditedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedDate");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
          final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
          final int _cursorIndexOfIsMessageStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isMessageStoredOnServer");
          final int _cursorIndexOfIsAttachmentStoredOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isAttachmentStoredOnServer");
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpMissionId;
            if (_cursor.isNull(_cursorIndexOfMissionId)) {
              _tmpMissionId = null;
            } else {
              _tmpMissionId = _cursor.getString(_cursorIndexOfMissionId);
            }
            final String _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            }
            final MemberType _tmpSenderMemberType;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSenderMemberType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSenderMemberType);
            }
            // The sender type passes through the same converter as in getAll.
            _tmpSenderMemberType = __converters.stringValueToMemberType(_tmp);
            final Message.MessageType _tmpMessageType;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfMessageType);
            }
            _tmpMessageType = __converters.stringValueToMessageType(_tmp_1);
            final String _tmpSenderUserName;
            if (_cursor.isNull(_cursorIndexOfSenderUserName)) {
              _tmpSenderUserName = null;
            } else {
              _tmpSenderUserName = _cursor.getString(_cursorIndexOfSenderUserName);
            }
            final Set<String> _tmpMessageUserNames;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfMessageUserNames)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfMessageUserNames);
            }
            _tmpMessageUserNames = __converters.stringValueToSetOfString(_tmp_2);
            final Set<TeamInfo> _tmpMessageTeamInfo;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfMessageTeamInfo)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfMessageTeamInfo);
            }
            _tmpMessageTeamInfo = __converters.stringValueToSetOfTeamInfo(_tmp_3);
            final Instant _tmpTimeStamp;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfTimeStamp);
            }
            _tmpTimeStamp = __converters.longToInstant(_tmp_4);
            final String _tmpChatText;
            if (_cursor.isNull(_cursorIndexOfChatText)) {
              _tmpChatText = null;
            } else {
              _tmpChatText = _cursor.getString(_cursorIndexOfChatText);
            }
            final String _tmpChatConversationKey;
            if (_cursor.isNull(_cursorIndexOfChatConversationKey)) {
              _tmpChatConversationKey = null;
            } else {
              _tmpChatConversationKey = _cursor.getString(_cursorIndexOfChatConversationKey);
            }
            final String _tmpGeomessageTitle;
            if (_cursor.isNull(_cursorIndexOfGeomessageTitle)) {
              _tmpGeomessageTitle = null;
            } else {
              _tmpGeomessageTitle = _cursor.getString(_cursorIndexOfGeomessageTitle);
            }
            final String _tmpGeomessageComments;
            if (_cursor.isNull(_cursorIndexOfGeomessageComments)) {
              _tmpGeomessageComments = null;
            } else {
              _tmpGeomessageComments = _cursor.getString(_cursorIndexOfGeomessageComments);
            }
            final String _tmpGeomessageSketchJson;
            if (_cursor.isNull(_cursorIndexOfGeomessageSketchJson)) {
              _tmpGeomessageSketchJson = null;
            } else {
              _tmpGeomessageSketchJson = _cursor.getString(_cursorIndexOfGeomessageSketchJson);
            }
            final Message.GeomessageType _tmpGeomessageType;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfGeomessageType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfGeomessageType);
            }
            _tmpGeomessageType = __converters.stringValueToGeomessageType(_tmp_5);
            final ColorRGBA _tmpGeomessageColor;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfGeomessageColor)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfGeomessageColor);
            }
            _tmpGeomessageColor = __converters.stringValueToColorARGB(_tmp_6);
            final Instant _tmpStaleTime;
            final Long _tmp_7;
            if (_cursor.isNull(_cursorIndexOfStaleTime)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfStaleTime);
            }
            _tmpStaleTime = __converters.longToInstant(_tmp_7);
            final String _tmpCreatorUsername;
            if (_cursor.isNull(_cursorIndexOfCreatorUsername)) {
              _tmpCreatorUsername = null;
            } else {
              _tmpCreatorUsername = _cursor.getString(_cursorIndexOfCreatorUsername);
            }
            final Instant _tmpCreatedDate;
            final Long _tmp_8;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getLong(_cursorIndexOfCreatedDate);
            }
            _tmpCreatedDate = __converters.longToInstant(_tmp_8);
            final String _tmpLastEditedUserName;
            if (_cursor.isNull(_cursorIndexOfLastEditedUserName)) {
              _tmpLastEditedUserName = null;
            } else {
              _tmpLastEditedUserName = _cursor.getString(_cursorIndexOfLastEditedUserName);
            }
            final Instant _tmpLastEditedDate;
            final Long _tmp_9;
            if (_cursor.isNull(_cursorIndexOfLastEditedDate)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getLong(_cursorIndexOfLastEditedDate);
            }
            _tmpLastEditedDate = __converters.longToInstant(_tmp_9);
            final Location _tmpLocation;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfLocation);
            }
            _tmpLocation = __converters.stringValueToLocation(_tmp_10);
            final Set<String> _tmpAttachments;
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfAttachments)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfAttachments);
            }
            _tmpAttachments = __converters.stringValueToSetOfString(_tmp_11);
            final boolean _tmpIsUnread;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsUnread);
            _tmpIsUnread = _tmp_12 != 0;
            final boolean _tmpIsMessageStoredOnServer;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsMessageStoredOnServer);
            _tmpIsMessageStoredOnServer = _tmp_13 != 0;
            final boolean _tmpIsAttachmentStoredOnServer;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsAttachmentStoredOnServer);
            _tmpIsAttachmentStoredOnServer = _tmp_14 != 0;
            // Each run builds a complete new list of Message objects from the whole table.
            _item = new Message(_tmpId,_tmpMissionId,_tmpMessageId,_tmpSenderMemberType,_tmpMessageType,_tmpSenderUserName,_tmpMessageUserNames,_tmpMessageTeamInfo,_tmpTimeStamp,_tmpChatText,_tmpChatConversationKey,_tmpGeomessageTitle,_tmpGeomessageComments,_tmpGeomessageSketchJson,_tmpGeomessageType,_tmpGeomessageColor,_tmpStaleTime,_tmpCreatorUsername,_tmpCreatedDate,_tmpLastEditedUserName,_tmpLastEditedDate,_tmpLocation,_tmpAttachments,_tmpIsUnread,_tmpIsMessageStoredOnServer,_tmpIsAttachmentStoredOnServer);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the zero-argument query when this callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reports that no converter instances have to be supplied from outside. The Converters used here
  // is created directly in a field initializer, so the returned list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
