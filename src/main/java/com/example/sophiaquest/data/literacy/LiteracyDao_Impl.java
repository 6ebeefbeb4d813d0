/*
 * Stores and reads sight words, their graphemes, pa activity states, pa content and phoneme
 * mastery rows in a Room database. Writes go through five insert adapters built once in the
 * constructor, or through UPDATE and DELETE statements with hand-bound parameters; each write runs
 * in a transaction on a connection from the shared database handle. Reads either return a Flow
 * that re-runs its query when a watched table changes, or run once as a suspend call. Queries that
 * return sight words with graphemes step the same statement twice: first to gather word ids, then,
 * after one IN query fills a list per id, to build each result with its list.
 */
package com.example.sophiaquest.data.literacy;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LiteracyDao_Impl implements LiteracyDao {
  // Database handle shared by every adapter, one-shot call and Flow in this class; each method
  // prepares its statements on a connection obtained from it and closes them before returning.
  private final RoomDatabase __db;

  // Insert adapter for sight_words, built once in the constructor and reused by every
  // insertSightWord call instead of rebuilding the statement text.
  private final EntityInsertAdapter<SightWordEntity> __insertAdapterOfSightWordEntity;

  // Insert adapter for graphemes; it is only fed whole lists, through insertGraphemes.
  private final EntityInsertAdapter<GraphemeEntity> __insertAdapterOfGraphemeEntity;

  // Insert adapter for pa_activity_states rows, used by insertPaActivityState.
  private final EntityInsertAdapter<PaActivityStateEntity> __insertAdapterOfPaActivityStateEntity;

  // Insert adapter for phoneme_mastery, shared by the single-row and the list insert methods, so
  // both write through the same statement text and bind logic.
  private final EntityInsertAdapter<PhonemeMasteryEntity> __insertAdapterOfPhonemeMasteryEntity;

  // Insert adapter for pa_content, shared by insertPaContent and insertPaContents.
  private final EntityInsertAdapter<PaContentEntity> __insertAdapterOfPaContentEntity;

  // Each adapter pairs an INSERT OR REPLACE statement with a bind method. Parameter indexes are
  // 1-based and must follow the column order in that adapter's createQuery string; reordering one
  // without the other would write values into the wrong columns.
  public LiteracyDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // For SightWordEntity the six bound values follow wordId, meaningContext, isUnlocked,
    // nextReviewDate, repetitionInterval, easinessFactor.
    this.__insertAdapterOfSightWordEntity = new EntityInsertAdapter<SightWordEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // With OR REPLACE, a new row that conflicts with an existing row on a primary or unique
        // key deletes that row and writes the new one. The insert does not fail on a duplicate, so
        // calling insertSightWord again with the same key overwrites the stored schedule fields.
        return "INSERT OR REPLACE INTO `sight_words` (`wordId`,`meaningContext`,`isUnlocked`,`nextReviewDate`,`repetitionInterval`,`easinessFactor`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SightWordEntity entity) {
        // bindText needs a non-null string, so each nullable text field is checked first and
        // written as SQL NULL when absent; the same pattern repeats for every text column below.
        if (entity.getWordId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getWordId());
        }
        if (entity.getMeaningContext() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMeaningContext());
        }
        // SQLite has no boolean type, so the flag is stored as the integer 1 or 0; the read paths
        // turn any nonzero value back into true.
        final int _tmp = entity.isUnlocked() ? 1 : 0;
        statement.bindLong(3, _tmp);
        // nextReviewDate is written unchanged as a 64-bit integer. getDueSightWords compares it
        // numerically against the date passed to it, so both must use the same unit.
        statement.bindLong(4, entity.getNextReviewDate());
        statement.bindLong(5, entity.getRepetitionInterval());
        // The float is widened to a double for binding. A value such as 2.5f is stored exactly as
        // 2.5, and the read paths narrow the double back to a float.
        statement.bindDouble(6, entity.getEasinessFactor());
      }
    };
    this.__insertAdapterOfGraphemeEntity = new EntityInsertAdapter<GraphemeEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif(?, 0) yields NULL when the bound graphemeId is 0, and otherwise yields the id
        // itself. A NULL written to an INTEGER PRIMARY KEY column makes SQLite assign a new rowid,
        // so an entity carrying id 0 gets a fresh key rather than replacing the row whose id is 0.
        return "INSERT OR REPLACE INTO `graphemes` (`graphemeId`,`wordId`,`orderIndex`,`text`,`phonemeSound`,`type`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final GraphemeEntity entity) {
        // A nonzero graphemeId passes through nullif unchanged, so together with OR REPLACE it
        // overwrites the grapheme stored under that id.
        statement.bindLong(1, entity.getGraphemeId());
        if (entity.getWordId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getWordId());
        }
        // orderIndex is stored as a plain integer; it is read back onto each GraphemeEntity but no
        // query in this class sorts by it.
        statement.bindLong(3, entity.getOrderIndex());
        if (entity.getText() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getText());
        }
        if (entity.getPhonemeSound() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPhonemeSound());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getType());
        }
      }
    };
    this.__insertAdapterOfPaActivityStateEntity = new EntityInsertAdapter<PaActivityStateEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Two text columns. A second insert with the same activityId replaces the row when
        // activityId is a key of the table, which makes this usable as an upsert for an activity's
        // status.
        return "INSERT OR REPLACE INTO `pa_activity_states` (`activityId`,`status`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaActivityStateEntity entity) {
        if (entity.getActivityId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getActivityId());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getStatus());
        }
      }
    };
    this.__insertAdapterOfPhonemeMasteryEntity = new EntityInsertAdapter<PhonemeMasteryEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // consecutiveCorrectCount is bound as a long at the third index; the text columns before
        // it follow the same null-check pattern as the other adapters.
        return "INSERT OR REPLACE INTO `phoneme_mastery` (`phonemeSound`,`status`,`consecutiveCorrectCount`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PhonemeMasteryEntity entity) {
        if (entity.getPhonemeSound() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPhonemeSound());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getStatus());
        }
        // The int count is widened to a long for binding; getAllPhonemeMasteries casts it back to
        // int when reading.
        statement.bindLong(3, entity.getConsecutiveCorrectCount());
      }
    };
    this.__insertAdapterOfPaContentEntity = new EntityInsertAdapter<PaContentEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Eleven columns. Ten are nullable text and isAudioOnly is stored as 1 or 0, so the bind
        // method below must set all eleven indexes in this exact order.
        return "INSERT OR REPLACE INTO `pa_content` (`contentId`,`activityId`,`targetSound`,`wordText`,`imageEmoji`,`correctMatchText`,`correctMatchEmoji`,`distractorText`,`distractorEmoji`,`phonicsHint`,`isAudioOnly`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaContentEntity entity) {
        if (entity.getContentId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getContentId());
        }
        if (entity.getActivityId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getActivityId());
        }
        if (entity.getTargetSound() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTargetSound());
        }
        if (entity.getWordText() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getWordText());
        }
        if (entity.getImageEmoji() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getImageEmoji());
        }
        if (entity.getCorrectMatchText() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCorrectMatchText());
        }
        if (entity.getCorrectMatchEmoji() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCorrectMatchEmoji());
        }
        if (entity.getDistractorText() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getDistractorText());
        }
        if (entity.getDistractorEmoji() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getDistractorEmoji());
        }
        if (entity.getPhonicsHint() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getPhonicsHint());
        }
        // Same 1/0 mapping as isUnlocked in the sight word adapter; getPaContentForActivity turns
        // any nonzero value back into true.
        final int _tmp = entity.isAudioOnly() ? 1 : 0;
        statement.bindLong(11, _tmp);
      }
    };
  }

  // Throws NullPointerException at once for a null entity, before any database work. The flags
  // passed to performSuspending mark the block as a write, not read-only, run inside a
  // transaction. The Object returned is the Kotlin suspend result: Unit when it finishes, or the
  // coroutine-suspended marker while it waits.
  @Override
  public Object insertSightWord(final SightWordEntity word,
      final Continuation<? super Unit> $completion) {
    if (word == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfSightWordEntity.insert(_connection, word);
      return Unit.INSTANCE;
    }, $completion);
  }

  // The whole list goes through the adapter inside the one transaction opened by
  // performSuspending, so every row is written on the same connection. An empty list inserts
  // nothing, and ids of 0 in the list get new keys through nullif.
  @Override
  public Object insertGraphemes(final List<GraphemeEntity> graphemes,
      final Continuation<? super Unit> $completion) {
    if (graphemes == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfGraphemeEntity.insert(_connection, graphemes);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Single-row upsert of an activity state, run as a write transaction like the other inserts.
  @Override
  public Object insertPaActivityState(final PaActivityStateEntity state,
      final Continuation<? super Unit> $completion) {
    if (state == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPaActivityStateEntity.insert(_connection, state);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Writes one mastery row; a conflicting row on its key is replaced, which also replaces its
  // status and its consecutive-correct count.
  @Override
  public Object insertPhonemeMastery(final PhonemeMasteryEntity mastery,
      final Continuation<? super Unit> $completion) {
    if (mastery == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPhonemeMasteryEntity.insert(_connection, mastery);
      return Unit.INSTANCE;
    }, $completion);
  }

  // List form of insertPhonemeMastery; all rows are written in the one transaction, and a
  // duplicate key later in the list overwrites an earlier row with the same key.
  @Override
  public Object insertPhonemeMasteries(final List<PhonemeMasteryEntity> masteries,
      final Continuation<? super Unit> $completion) {
    if (masteries == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPhonemeMasteryEntity.insert(_connection, masteries);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Writes or replaces one pa_content row.
  @Override
  public Object insertPaContent(final PaContentEntity content,
      final Continuation<? super Unit> $completion) {
    if (content == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPaContentEntity.insert(_connection, content);
      return Unit.INSTANCE;
    }, $completion);
  }

  // List form of insertPaContent, run through the same adapter in one transaction.
  @Override
  public Object insertPaContents(final List<PaContentEntity> contents,
      final Continuation<? super Unit> $completion) {
    if (contents == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPaContentEntity.insert(_connection, contents);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns a Flow that runs the query on collection and again whenever graphemes or sight_words
  // changes, because both tables are listed as watched. The true flag runs each evaluation in a
  // transaction, so the word query and the grapheme query read the same state. A null wordId binds
  // NULL, and wordId = NULL matches no row in SQL, so the Flow then emits null.
  @Override
  public Flow<SightWordWithGraphemes> getWordWithGraphemes(final String wordId) {
    final String _sql = "SELECT * FROM sight_words WHERE wordId = ?";
    return FlowUtil.createFlow(__db, true, new String[] {"graphemes",
        "sight_words"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (wordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wordId);
        }
        // getColumnIndexOrThrow looks columns up by name in the SELECT * result and throws if one
        // is missing, so a schema without these columns fails here rather than reading a wrong
        // index.
        final int _columnIndexOfWordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wordId");
        final int _columnIndexOfMeaningContext = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meaningContext");
        final int _columnIndexOfIsUnlocked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnlocked");
        final int _columnIndexOfNextReviewDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextReviewDate");
        final int _columnIndexOfRepetitionInterval = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "repetitionInterval");
        final int _columnIndexOfEasinessFactor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "easinessFactor");
        // Maps each word id to the list its graphemes will be added to; ArrayMap is the map type
        // the relation helper accepts and splits.
        final ArrayMap<String, ArrayList<GraphemeEntity>> _collectionGraphemes = new ArrayMap<String, ArrayList<GraphemeEntity>>();
        // First pass: step through every matching row only to collect distinct non-null word ids
        // as keys with empty lists. Duplicate ids are added once, because of the containsKey
        // check.
        while (_stmt.step()) {
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey != null) {
            if (!_collectionGraphemes.containsKey(_tmpKey)) {
              _collectionGraphemes.put(_tmpKey, new ArrayList<GraphemeEntity>());
            }
          }
        }
        // reset rewinds the statement so it can be stepped again from the first row; the bound
        // wordId stays in place, so the second pass sees the same rows.
        _stmt.reset();
        // Fills each list in the map through one IN query over all collected ids. It must run
        // before the second pass, which attaches these lists to results.
        __fetchRelationshipgraphemesAscomExampleSophiaquestDataLiteracyGraphemeEntity(_connection, _collectionGraphemes);
        final SightWordWithGraphemes _result;
        // Second pass reads only the first row. If several rows share the id, the rest are
        // ignored; if none match, the result is null.
        if (_stmt.step()) {
          final SightWordEntity _tmpSightWord;
          final String _tmpWordId;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpWordId = null;
          } else {
            _tmpWordId = _stmt.getText(_columnIndexOfWordId);
          }
          final String _tmpMeaningContext;
          if (_stmt.isNull(_columnIndexOfMeaningContext)) {
            _tmpMeaningContext = null;
          } else {
            _tmpMeaningContext = _stmt.getText(_columnIndexOfMeaningContext);
          }
          final boolean _tmpIsUnlocked;
          final int _tmp;
          // Any nonzero stored value reads as true, so an isUnlocked of 2 would also count as
          // unlocked.
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsUnlocked));
          _tmpIsUnlocked = _tmp != 0;
          final long _tmpNextReviewDate;
          _tmpNextReviewDate = _stmt.getLong(_columnIndexOfNextReviewDate);
          final int _tmpRepetitionInterval;
          // The long is narrowed to int by keeping its low 32 bits; values inside the int range
          // come back unchanged.
          _tmpRepetitionInterval = (int) (_stmt.getLong(_columnIndexOfRepetitionInterval));
          final float _tmpEasinessFactor;
          // The stored double is narrowed to float, the reverse of the widening done at bind time.
          _tmpEasinessFactor = (float) (_stmt.getDouble(_columnIndexOfEasinessFactor));
          _tmpSightWord = new SightWordEntity(_tmpWordId,_tmpMeaningContext,_tmpIsUnlocked,_tmpNextReviewDate,_tmpRepetitionInterval,_tmpEasinessFactor);
          final ArrayList<GraphemeEntity> _tmpGraphemesCollection;
          final String _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getText(_columnIndexOfWordId);
          }
          // A non-null id always has a list here, because the first pass created one for every
          // non-null id the same rows held. A null id gets a new empty list, so the result never
          // carries a null grapheme list.
          if (_tmpKey_1 != null) {
            _tmpGraphemesCollection = _collectionGraphemes.get(_tmpKey_1);
          } else {
            _tmpGraphemesCollection = new ArrayList<GraphemeEntity>();
          }
          _result = new SightWordWithGraphemes(_tmpGraphemesCollection,_tmpSightWord);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Flow of unlocked words whose review is due. With currentDate 100, rows dated 90 and 100 are
  // included and one dated 101 is not; the result lists 90 then 100. Locked words are excluded
  // even when their date has passed.
  @Override
  public Flow<List<SightWordWithGraphemes>> getDueSightWords(final long currentDate) {
    final String _sql = "SELECT * FROM sight_words WHERE isUnlocked = 1 AND nextReviewDate <= ? ORDER BY nextReviewDate ASC";
    return FlowUtil.createFlow(__db, true, new String[] {"graphemes",
        "sight_words"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // currentDate fills the only placeholder and is compared in the same units as stored
        // nextReviewDate values.
        _stmt.bindLong(_argIndex, currentDate);
        final int _columnIndexOfWordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wordId");
        final int _columnIndexOfMeaningContext = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meaningContext");
        final int _columnIndexOfIsUnlocked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnlocked");
        final int _columnIndexOfNextReviewDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextReviewDate");
        final int _columnIndexOfRepetitionInterval = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "repetitionInterval");
        final int _columnIndexOfEasinessFactor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "easinessFactor");
        // Same two-pass pattern as getWordWithGraphemes: collect ids, rewind, fetch graphemes,
        // then build every row instead of only the first.
        final ArrayMap<String, ArrayList<GraphemeEntity>> _collectionGraphemes = new ArrayMap<String, ArrayList<GraphemeEntity>>();
        while (_stmt.step()) {
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey != null) {
            if (!_collectionGraphemes.containsKey(_tmpKey)) {
              _collectionGraphemes.put(_tmpKey, new ArrayList<GraphemeEntity>());
            }
          }
        }
        // Rewinding keeps the bound date, so the second pass returns the same due rows in the same
        // order.
        _stmt.reset();
        __fetchRelationshipgraphemesAscomExampleSophiaquestDataLiteracyGraphemeEntity(_connection, _collectionGraphemes);
        // An empty list, not null, is emitted when no word is due.
        final List<SightWordWithGraphemes> _result = new ArrayList<SightWordWithGraphemes>();
        while (_stmt.step()) {
          final SightWordWithGraphemes _item;
          final SightWordEntity _tmpSightWord;
          final String _tmpWordId;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpWordId = null;
          } else {
            _tmpWordId = _stmt.getText(_columnIndexOfWordId);
          }
          final String _tmpMeaningContext;
          if (_stmt.isNull(_columnIndexOfMeaningContext)) {
            _tmpMeaningContext = null;
          } else {
            _tmpMeaningContext = _stmt.getText(_columnIndexOfMeaningContext);
          }
          final boolean _tmpIsUnlocked;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsUnlocked));
          _tmpIsUnlocked = _tmp != 0;
          final long _tmpNextReviewDate;
          _tmpNextReviewDate = _stmt.getLong(_columnIndexOfNextReviewDate);
          final int _tmpRepetitionInterval;
          _tmpRepetitionInterval = (int) (_stmt.getLong(_columnIndexOfRepetitionInterval));
          final float _tmpEasinessFactor;
          _tmpEasinessFactor = (float) (_stmt.getDouble(_columnIndexOfEasinessFactor));
          _tmpSightWord = new SightWordEntity(_tmpWordId,_tmpMeaningContext,_tmpIsUnlocked,_tmpNextReviewDate,_tmpRepetitionInterval,_tmpEasinessFactor);
          final ArrayList<GraphemeEntity> _tmpGraphemesCollection;
          final String _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey_1 != null) {
            // Words sharing the same id receive the same list instance, since each id maps to a
            // single list in the map.
            _tmpGraphemesCollection = _collectionGraphemes.get(_tmpKey_1);
          } else {
            _tmpGraphemesCollection = new ArrayList<GraphemeEntity>();
          }
          _item = new SightWordWithGraphemes(_tmpGraphemesCollection,_tmpSightWord);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Flow of every unlocked word with its graphemes. The query has no ORDER BY, so list order is
  // whatever SQLite returns.
  @Override
  public Flow<List<SightWordWithGraphemes>> getAllUnlockedSightWords() {
    // isUnlocked = 1 matches only rows stored as exactly 1, while the read below treats any
    // nonzero value as true.
    final String _sql = "SELECT * FROM sight_words WHERE isUnlocked = 1";
    return FlowUtil.createFlow(__db, true, new String[] {"graphemes",
        "sight_words"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfWordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wordId");
        final int _columnIndexOfMeaningContext = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meaningContext");
        final int _columnIndexOfIsUnlocked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnlocked");
        final int _columnIndexOfNextReviewDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextReviewDate");
        final int _columnIndexOfRepetitionInterval = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "repetitionInterval");
        final int _columnIndexOfEasinessFactor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "easinessFactor");
        // One list per distinct unlocked word id, filled by the relation helper before the second
        // pass.
        final ArrayMap<String, ArrayList<GraphemeEntity>> _collectionGraphemes = new ArrayMap<String, ArrayList<GraphemeEntity>>();
        while (_stmt.step()) {
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey != null) {
            if (!_collectionGraphemes.containsKey(_tmpKey)) {
              _collectionGraphemes.put(_tmpKey, new ArrayList<GraphemeEntity>());
            }
          }
        }
        // Rewind so the second loop can build results from the same rows the first loop scanned.
        _stmt.reset();
        __fetchRelationshipgraphemesAscomExampleSophiaquestDataLiteracyGraphemeEntity(_connection, _collectionGraphemes);
        final List<SightWordWithGraphemes> _result = new ArrayList<SightWordWithGraphemes>();
        // Builds one SightWordWithGraphemes per row, in row order, each holding the list filled
        // for its id.
        while (_stmt.step()) {
          final SightWordWithGraphemes _item;
          final SightWordEntity _tmpSightWord;
          final String _tmpWordId;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpWordId = null;
          } else {
            _tmpWordId = _stmt.getText(_columnIndexOfWordId);
          }
          final String _tmpMeaningContext;
          if (_stmt.isNull(_columnIndexOfMeaningContext)) {
            _tmpMeaningContext = null;
          } else {
            _tmpMeaningContext = _stmt.getText(_columnIndexOfMeaningContext);
          }
          final boolean _tmpIsUnlocked;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsUnlocked));
          _tmpIsUnlocked = _tmp != 0;
          final long _tmpNextReviewDate;
          _tmpNextReviewDate = _stmt.getLong(_columnIndexOfNextReviewDate);
          final int _tmpRepetitionInterval;
          _tmpRepetitionInterval = (int) (_stmt.getLong(_columnIndexOfRepetitionInterval));
          final float _tmpEasinessFactor;
          _tmpEasinessFactor = (float) (_stmt.getDouble(_columnIndexOfEasinessFactor));
          _tmpSightWord = new SightWordEntity(_tmpWordId,_tmpMeaningContext,_tmpIsUnlocked,_tmpNextReviewDate,_tmpRepetitionInterval,_tmpEasinessFactor);
          final ArrayList<GraphemeEntity> _tmpGraphemesCollection;
          final String _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey_1 != null) {
            _tmpGraphemesCollection = _collectionGraphemes.get(_tmpKey_1);
          } else {
            _tmpGraphemesCollection = new ArrayList<GraphemeEntity>();
          }
          _item = new SightWordWithGraphemes(_tmpGraphemesCollection,_tmpSightWord);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Flow over all sight words, unlocked first and then by id within each group. With rows (b,
  // locked), (a, unlocked), (c, unlocked) the order is a, c, b.
  @Override
  public Flow<List<SightWordWithGraphemes>> getAllSightWordsWithGraphemes() {
    final String _sql = "SELECT * FROM sight_words ORDER BY isUnlocked DESC, wordId ASC";
    return FlowUtil.createFlow(__db, true, new String[] {"graphemes",
        "sight_words"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfWordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wordId");
        final int _columnIndexOfMeaningContext = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meaningContext");
        final int _columnIndexOfIsUnlocked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnlocked");
        final int _columnIndexOfNextReviewDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextReviewDate");
        final int _columnIndexOfRepetitionInterval = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "repetitionInterval");
        final int _columnIndexOfEasinessFactor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "easinessFactor");
        // The key map can grow to every word in the table; past 999 ids the relation helper splits
        // the work.
        final ArrayMap<String, ArrayList<GraphemeEntity>> _collectionGraphemes = new ArrayMap<String, ArrayList<GraphemeEntity>>();
        while (_stmt.step()) {
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey != null) {
            if (!_collectionGraphemes.containsKey(_tmpKey)) {
              _collectionGraphemes.put(_tmpKey, new ArrayList<GraphemeEntity>());
            }
          }
        }
        // The rewind keeps the ordering of the first pass, so results come out in the ORDER BY
        // order.
        _stmt.reset();
        __fetchRelationshipgraphemesAscomExampleSophiaquestDataLiteracyGraphemeEntity(_connection, _collectionGraphemes);
        final List<SightWordWithGraphemes> _result = new ArrayList<SightWordWithGraphemes>();
        // Every row of the table becomes one result item, including locked words.
        while (_stmt.step()) {
          final SightWordWithGraphemes _item;
          final SightWordEntity _tmpSightWord;
          final String _tmpWordId;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpWordId = null;
          } else {
            _tmpWordId = _stmt.getText(_columnIndexOfWordId);
          }
          final String _tmpMeaningContext;
          if (_stmt.isNull(_columnIndexOfMeaningContext)) {
            _tmpMeaningContext = null;
          } else {
            _tmpMeaningContext = _stmt.getText(_columnIndexOfMeaningContext);
          }
          final boolean _tmpIsUnlocked;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsUnlocked));
          _tmpIsUnlocked = _tmp != 0;
          final long _tmpNextReviewDate;
          _tmpNextReviewDate = _stmt.getLong(_columnIndexOfNextReviewDate);
          final int _tmpRepetitionInterval;
          _tmpRepetitionInterval = (int) (_stmt.getLong(_columnIndexOfRepetitionInterval));
          final float _tmpEasinessFactor;
          _tmpEasinessFactor = (float) (_stmt.getDouble(_columnIndexOfEasinessFactor));
          _tmpSightWord = new SightWordEntity(_tmpWordId,_tmpMeaningContext,_tmpIsUnlocked,_tmpNextReviewDate,_tmpRepetitionInterval,_tmpEasinessFactor);
          final ArrayList<GraphemeEntity> _tmpGraphemesCollection;
          final String _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey_1 != null) {
            _tmpGraphemesCollection = _collectionGraphemes.get(_tmpKey_1);
          } else {
            _tmpGraphemesCollection = new ArrayList<GraphemeEntity>();
          }
          _item = new SightWordWithGraphemes(_tmpGraphemesCollection,_tmpSightWord);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts rows whose wordId is the literal 'come'. COUNT(*) always yields exactly one non-null
  // row, so the result is the count, 0 when absent. The flags run it as a read-only query outside
  // a transaction.
  @Override
  public Object hasComeWord(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sight_words WHERE wordId = 'come'";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        // step returns false only when there is no row, which this aggregate does not produce; the
        // null branches follow the general shape of single-value reads.
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot suspend version of the relation query for locked words, not a Flow. The flags make it
  // read-only but inside a transaction, so the word scan and the grapheme fetch see the same data.
  @Override
  public Object getLockedSightWordsWithGraphemes(
      final Continuation<? super List<SightWordWithGraphemes>> $completion) {
    // isUnlocked = 0 selects exactly the rows stored as 0, the complement of the unlocked queries
    // when all stored values are 0 or 1.
    final String _sql = "SELECT * FROM sight_words WHERE isUnlocked = 0";
    return DBUtil.performSuspending(__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfWordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wordId");
        final int _columnIndexOfMeaningContext = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meaningContext");
        final int _columnIndexOfIsUnlocked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnlocked");
        final int _columnIndexOfNextReviewDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nextReviewDate");
        final int _columnIndexOfRepetitionInterval = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "repetitionInterval");
        final int _columnIndexOfEasinessFactor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "easinessFactor");
        final ArrayMap<String, ArrayList<GraphemeEntity>> _collectionGraphemes = new ArrayMap<String, ArrayList<GraphemeEntity>>();
        while (_stmt.step()) {
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey != null) {
            if (!_collectionGraphemes.containsKey(_tmpKey)) {
              _collectionGraphemes.put(_tmpKey, new ArrayList<GraphemeEntity>());
            }
          }
        }
        // Same rewind-then-fetch step as the Flow queries, here on the connection lent by
        // performSuspending.
        _stmt.reset();
        __fetchRelationshipgraphemesAscomExampleSophiaquestDataLiteracyGraphemeEntity(_connection, _collectionGraphemes);
        // Returns an empty list when every word is unlocked.
        final List<SightWordWithGraphemes> _result = new ArrayList<SightWordWithGraphemes>();
        while (_stmt.step()) {
          final SightWordWithGraphemes _item;
          final SightWordEntity _tmpSightWord;
          final String _tmpWordId;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpWordId = null;
          } else {
            _tmpWordId = _stmt.getText(_columnIndexOfWordId);
          }
          final String _tmpMeaningContext;
          if (_stmt.isNull(_columnIndexOfMeaningContext)) {
            _tmpMeaningContext = null;
          } else {
            _tmpMeaningContext = _stmt.getText(_columnIndexOfMeaningContext);
          }
          final boolean _tmpIsUnlocked;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsUnlocked));
          _tmpIsUnlocked = _tmp != 0;
          final long _tmpNextReviewDate;
          _tmpNextReviewDate = _stmt.getLong(_columnIndexOfNextReviewDate);
          final int _tmpRepetitionInterval;
          _tmpRepetitionInterval = (int) (_stmt.getLong(_columnIndexOfRepetitionInterval));
          final float _tmpEasinessFactor;
          _tmpEasinessFactor = (float) (_stmt.getDouble(_columnIndexOfEasinessFactor));
          _tmpSightWord = new SightWordEntity(_tmpWordId,_tmpMeaningContext,_tmpIsUnlocked,_tmpNextReviewDate,_tmpRepetitionInterval,_tmpEasinessFactor);
          final ArrayList<GraphemeEntity> _tmpGraphemesCollection;
          final String _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfWordId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getText(_columnIndexOfWordId);
          }
          if (_tmpKey_1 != null) {
            _tmpGraphemesCollection = _collectionGraphemes.get(_tmpKey_1);
          } else {
            _tmpGraphemesCollection = new ArrayList<GraphemeEntity>();
          }
          _item = new SightWordWithGraphemes(_tmpGraphemesCollection,_tmpSightWord);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Flow of all pa activity states. It watches only pa_activity_states and uses no transaction,
  // since it runs a single query with no relation fetch.
  @Override
  public Flow<List<PaActivityStateEntity>> getAllPaActivityStates() {
    final String _sql = "SELECT * FROM pa_activity_states";
    return FlowUtil.createFlow(__db, false, new String[] {"pa_activity_states"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfActivityId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activityId");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        // An empty table emits an empty list; rows come in SQLite's natural order, since there is
        // no ORDER BY.
        final List<PaActivityStateEntity> _result = new ArrayList<PaActivityStateEntity>();
        while (_stmt.step()) {
          final PaActivityStateEntity _item;
          final String _tmpActivityId;
          if (_stmt.isNull(_columnIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _stmt.getText(_columnIndexOfActivityId);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          _item = new PaActivityStateEntity(_tmpActivityId,_tmpStatus);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // One-shot lookup by id that returns null when no row matches or when activityId is null. If
  // several rows match, only the first is returned.
  @Override
  public Object getPaActivityState(final String activityId,
      final Continuation<? super PaActivityStateEntity> $completion) {
    final String _sql = "SELECT * FROM pa_activity_states WHERE activityId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (activityId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, activityId);
        }
        final int _columnIndexOfActivityId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activityId");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final PaActivityStateEntity _result;
        // A single step reads at most one row; the statement is closed in finally either way.
        if (_stmt.step()) {
          final String _tmpActivityId;
          if (_stmt.isNull(_columnIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _stmt.getText(_columnIndexOfActivityId);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          _result = new PaActivityStateEntity(_tmpActivityId,_tmpStatus);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Total number of sight_words rows, locked and unlocked; the single COUNT(*) row means the
  // result is 0 for an empty table, not null.
  @Override
  public Object getSightWordCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sight_words";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot read of every mastery row, unordered, returned as a new list each call.
  @Override
  public Object getAllPhonemeMasteries(
      final Continuation<? super List<PhonemeMasteryEntity>> $completion) {
    final String _sql = "SELECT * FROM phoneme_mastery";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfPhonemeSound = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phonemeSound");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfConsecutiveCorrectCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "consecutiveCorrectCount");
        final List<PhonemeMasteryEntity> _result = new ArrayList<PhonemeMasteryEntity>();
        while (_stmt.step()) {
          final PhonemeMasteryEntity _item;
          final String _tmpPhonemeSound;
          if (_stmt.isNull(_columnIndexOfPhonemeSound)) {
            _tmpPhonemeSound = null;
          } else {
            _tmpPhonemeSound = _stmt.getText(_columnIndexOfPhonemeSound);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final int _tmpConsecutiveCorrectCount;
          // The stored count is narrowed to int, matching the int it was bound from.
          _tmpConsecutiveCorrectCount = (int) (_stmt.getLong(_columnIndexOfConsecutiveCorrectCount));
          _item = new PhonemeMasteryEntity(_tmpPhonemeSound,_tmpStatus,_tmpConsecutiveCorrectCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot list of pa content rows for one activity. A null activityId matches nothing and
  // yields an empty list; an unknown id also yields an empty list.
  @Override
  public Object getPaContentForActivity(final String activityId,
      final Continuation<? super List<PaContentEntity>> $completion) {
    final String _sql = "SELECT * FROM pa_content WHERE activityId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (activityId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, activityId);
        }
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfActivityId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activityId");
        final int _columnIndexOfTargetSound = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetSound");
        final int _columnIndexOfWordText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wordText");
        final int _columnIndexOfImageEmoji = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageEmoji");
        final int _columnIndexOfCorrectMatchText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "correctMatchText");
        final int _columnIndexOfCorrectMatchEmoji = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "correctMatchEmoji");
        final int _columnIndexOfDistractorText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "distractorText");
        final int _columnIndexOfDistractorEmoji = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "distractorEmoji");
        final int _columnIndexOfPhonicsHint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phonicsHint");
        final int _columnIndexOfIsAudioOnly = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isAudioOnly");
        final List<PaContentEntity> _result = new ArrayList<PaContentEntity>();
        // Every matching row becomes one PaContentEntity; its eleven constructor arguments must
        // follow the entity's constructor order, which differs from nothing here but the column
        // list.
        while (_stmt.step()) {
          final PaContentEntity _item;
          final String _tmpContentId;
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null;
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId);
          }
          final String _tmpActivityId;
          if (_stmt.isNull(_columnIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _stmt.getText(_columnIndexOfActivityId);
          }
          final String _tmpTargetSound;
          if (_stmt.isNull(_columnIndexOfTargetSound)) {
            _tmpTargetSound = null;
          } else {
            _tmpTargetSound = _stmt.getText(_columnIndexOfTargetSound);
          }
          final String _tmpWordText;
          if (_stmt.isNull(_columnIndexOfWordText)) {
            _tmpWordText = null;
          } else {
            _tmpWordText = _stmt.getText(_columnIndexOfWordText);
          }
          final String _tmpImageEmoji;
          if (_stmt.isNull(_columnIndexOfImageEmoji)) {
            _tmpImageEmoji = null;
          } else {
            _tmpImageEmoji = _stmt.getText(_columnIndexOfImageEmoji);
          }
          final String _tmpCorrectMatchText;
          if (_stmt.isNull(_columnIndexOfCorrectMatchText)) {
            _tmpCorrectMatchText = null;
          } else {
            _tmpCorrectMatchText = _stmt.getText(_columnIndexOfCorrectMatchText);
          }
          final String _tmpCorrectMatchEmoji;
          if (_stmt.isNull(_columnIndexOfCorrectMatchEmoji)) {
            _tmpCorrectMatchEmoji = null;
          } else {
            _tmpCorrectMatchEmoji = _stmt.getText(_columnIndexOfCorrectMatchEmoji);
          }
          final String _tmpDistractorText;
          if (_stmt.isNull(_columnIndexOfDistractorText)) {
            _tmpDistractorText = null;
          } else {
            _tmpDistractorText = _stmt.getText(_columnIndexOfDistractorText);
          }
          final String _tmpDistractorEmoji;
          if (_stmt.isNull(_columnIndexOfDistractorEmoji)) {
            _tmpDistractorEmoji = null;
          } else {
            _tmpDistractorEmoji = _stmt.getText(_columnIndexOfDistractorEmoji);
          }
          final String _tmpPhonicsHint;
          if (_stmt.isNull(_columnIndexOfPhonicsHint)) {
            _tmpPhonicsHint = null;
          } else {
            _tmpPhonicsHint = _stmt.getText(_columnIndexOfPhonicsHint);
          }
          final boolean _tmpIsAudioOnly;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsAudioOnly));
          // Nonzero reads as true, the reverse of the 1/0 binding in the pa content adapter.
          _tmpIsAudioOnly = _tmp != 0;
          _item = new PaContentEntity(_tmpContentId,_tmpActivityId,_tmpTargetSound,_tmpWordText,_tmpImageEmoji,_tmpCorrectMatchText,_tmpCorrectMatchEmoji,_tmpDistractorText,_tmpDistractorEmoji,_tmpPhonicsHint,_tmpIsAudioOnly);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every sight_words row in a write transaction. The statement names only that table;
  // grapheme rows are cleared by deleteAllGraphemes.
  @Override
  public Object deleteAllSightWords(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM sight_words";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A DELETE returns no rows, so one step runs it to completion.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Clears the graphemes table; open Flows watching graphemes re-run afterward and emit words with
  // empty grapheme lists.
  @Override
  public Object deleteAllGraphemes(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM graphemes";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Clears pa_content only; activity states are left as they are.
  @Override
  public Object deleteAllPaContent(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM pa_content";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets the unlock flag on one word. An unknown or null wordId updates zero rows without error
  // and inserts nothing. Flows watching sight_words re-run after the change.
  @Override
  public Object updateWordUnlockStatus(final String wordId, final boolean isUnlocked,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE sight_words SET isUnlocked = ? WHERE wordId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The boolean is stored as 1 or 0, matching what the unlocked and locked queries compare
        // against.
        final int _tmp = isUnlocked ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (wordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wordId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Writes a word's new review schedule in one statement. The bind order follows the SQL, not the
  // parameter list: nextDate goes to index 1, newInterval to 2, newEf to 3 and wordId to 4.
  // Calling it with id "a", interval 6, date 200 and factor 2.6 sets those three columns on row
  // "a" only.
  @Override
  public Object updateWordSchedule(final String wordId, final int newInterval, final long nextDate,
      final float newEf, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE sight_words SET nextReviewDate = ?, repetitionInterval = ?, easinessFactor = ? WHERE wordId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, nextDate);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, newInterval);
        _argIndex = 3;
        // The float factor is widened to double, as in the insert adapter.
        _stmt.bindDouble(_argIndex, newEf);
        _argIndex = 4;
        // A null wordId binds NULL, which matches no row, so nothing is updated.
        if (wordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wordId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Changes the status of one pa activity. It only updates an existing row; an activity with no
  // row stays absent, and insertPaActivityState is what creates one.
  @Override
  public Object updatePaStatus(final String activityId, final String newStatus,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE pa_activity_states SET status = ? WHERE activityId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null newStatus stores SQL NULL in the column, which getPaActivityState later reads
        // back as a null status.
        if (newStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, newStatus);
        }
        _argIndex = 2;
        if (activityId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, activityId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Updates only the status of a phoneme row; its consecutive-correct count is left unchanged, and
  // an unknown phonemeSound updates nothing.
  @Override
  public Object updatePhonemeStatus(final String phonemeSound, final String newStatus,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE phoneme_mastery SET status = ? WHERE phonemeSound = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (newStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, newStatus);
        }
        _argIndex = 2;
        if (phonemeSound == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, phonemeSound);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // No type converters are needed: every column maps directly to text, integer or real values
  // through the bind and get calls in this class.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in the map with the graphemes whose wordId equals that key, using one IN query
  // per call. Both the relation queries and the recursive splitting below rely on keys already
  // being present with empty lists, since rows for keys not in the map are skipped.
  private void __fetchRelationshipgraphemesAscomExampleSophiaquestDataLiteracyGraphemeEntity(
      @NonNull final SQLiteConnection _connection,
      @NonNull final ArrayMap<String, ArrayList<GraphemeEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // An empty map means no word rows, so the query is skipped and nothing is prepared.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Above 999 keys the IN list would exceed SQLite's long-standing default limit of 999 bound
    // parameters. recursiveFetchArrayMap splits the map into smaller maps and calls this method
    // for each, which writes into the same lists.
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipgraphemesAscomExampleSophiaquestDataLiteracyGraphemeEntity(_connection, map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = new StringBuilder();
    // The explicit column list fixes the result positions, so the loop below can read graphemeId
    // at 0 through type at 5 by index instead of by name.
    _stringBuilder.append("SELECT `graphemeId`,`wordId`,`orderIndex`,`text`,`phonemeSound`,`type` FROM `graphemes` WHERE `wordId` IN (");
    // One placeholder per key; for keys a, b and c this is 3.
    final int _inputSize = __mapKeySet == null ? 1 : __mapKeySet.size();
    // Appends comma-separated question marks, giving IN (?,?,?) for three keys.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    {
      int _argIndex = 1;
      if (__mapKeySet == null) {
        _stmt.bindNull(_argIndex);
      } else {
        // Binds keys in key-set iteration order, starting at index 1, so each placeholder receives
        // one key.
        for (String _item : __mapKeySet) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
      }
    }
    try {
      // getColumnIndex returns -1 instead of throwing; in that case the method returns with every
      // list still empty, and the statement is still closed by finally.
      final int _itemKeyIndex = SQLiteStatementUtil.getColumnIndex(_stmt, "wordId");
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_stmt.step()) {
        final String _tmpKey;
        if (_stmt.isNull(_itemKeyIndex)) {
          _tmpKey = null;
        } else {
          _tmpKey = _stmt.getText(_itemKeyIndex);
        }
        if (_tmpKey != null) {
          // Looks up the list for this row's word id; a row whose id has no list is skipped.
          ArrayList<GraphemeEntity> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final GraphemeEntity _item_1;
            final int _tmpGraphemeId;
            // graphemeId is read as a long and narrowed to int.
            _tmpGraphemeId = (int) (_stmt.getLong(0));
            final String _tmpWordId;
            if (_stmt.isNull(1)) {
              _tmpWordId = null;
            } else {
              _tmpWordId = _stmt.getText(1);
            }
            final int _tmpOrderIndex;
            _tmpOrderIndex = (int) (_stmt.getLong(2));
            final String _tmpText;
            if (_stmt.isNull(3)) {
              _tmpText = null;
            } else {
              _tmpText = _stmt.getText(3);
            }
            final String _tmpPhonemeSound;
            if (_stmt.isNull(4)) {
              _tmpPhonemeSound = null;
            } else {
              _tmpPhonemeSound = _stmt.getText(4);
            }
            final String _tmpType;
            if (_stmt.isNull(5)) {
              _tmpType = null;
            } else {
              _tmpType = _stmt.getText(5);
            }
            _item_1 = new GraphemeEntity(_tmpGraphemeId,_tmpWordId,_tmpOrderIndex,_tmpText,_tmpPhonemeSound,_tmpType);
            // Graphemes are appended in the order the IN query returns them. The query has no
            // ORDER BY, so list order does not follow orderIndex.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The statement is closed even when a read throws, releasing it before the caller's second
      // pass continues.
      _stmt.close();
    }
  }
}
