/*
 * Keeps three tables in one local SQLite file, opened writable once in the constructor and shared
 * by every method until closeDB. Messages are stored per username and read back newest first. The
 * other two tables each hold one count and one time per key: rated_loan is keyed by loan id,
 * face_failed by username. Both counters are read through timesAndTime, which returns a map that
 * is empty when the key has no row. After closeDB the handle is closed and this manager cannot be
 * used again.
 */
package com.evlemex.android.swhj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evlemex.android.swhj.dto.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local database: inbox messages per user, loans already asked to be rated, face check failures
 * per user.
 */
public class EvleMexDbManager {

    /**
     * The autoincrement id gives the insert order that query sorts on. IF NOT EXISTS lets these
     * statements run in onCreate and again from createTable without failing on tables that already
     * exist.
     */
    private static final String CREATE_MESSAGE = "CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " title TEXT, description TEXT, status INTEGER, time TEXT, username TEXT, code TEXT, url TEXT)";
    /**
     * The primary key allows one row per loan id, so a second write for the same id replaces the
     * row rather than adding to it.
     */
    private static final String CREATE_LOAN = "CREATE TABLE IF NOT EXISTS rated_loan (loan_id TEXT PRIMARY KEY, times INTEGER, time INTEGER)";
    private static final String CREATE_FACE = "CREATE TABLE IF NOT EXISTS face_failed (username TEXT PRIMARY KEY, times INTEGER, time INTEGER)";

    private final SQLiteDatabase db;

    public EvleMexDbManager(Context context) {
        // getWritableDatabase opens the file at once, creating it and running onCreate only the
        // first time; the version number 1 decides when onUpgrade would run.
        db = new SQLiteOpenHelper(context.getApplicationContext(), "evlemex.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_MESSAGE);
                db.execSQL(CREATE_LOAN);
                db.execSQL(CREATE_FACE);
            }

            // The body is empty, so a version change leaves the existing tables and rows as they
            // are.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Repeats the onCreate statements; on tables that already exist they do nothing.
     */
    public void createTable() {
        db.execSQL(CREATE_MESSAGE);
        db.execSQL(CREATE_LOAN);
        db.execSQL(CREATE_FACE);
    }

    public void insert(Message message) {
        // No id is put, so SQLite assigns the next autoincrement value.
        ContentValues values = new ContentValues();
        values.put("title", message.getTitle());
        values.put("description", message.getDesc());
        values.put("status", message.getStatus());
        values.put("time", message.getTime());
        values.put("username", message.getUsername());
        values.put("code", message.getCode());
        values.put("url", message.getUrl());
        db.insert("message", null, values);
    }

    public List<Message> query(String username) {
        List<Message> messages = new ArrayList<Message>();
        // The order of the selected columns fixes the indexes 0 to 6 read below, so the two must
        // change together.
        Cursor c = db.rawQuery("SELECT title, description, status, time, username, code, url FROM message WHERE username = ? ORDER BY id DESC",
                new String[]{username});
        while (c.moveToNext()) {
            Message m = new Message();
            m.setTitle(c.getString(0));
            m.setDesc(c.getString(1));
            m.setStatus(c.getInt(2));
            m.setTime(c.getString(3));
            m.setUsername(c.getString(4));
            m.setCode(c.getString(5));
            m.setUrl(c.getString(6));
            messages.add(m);
        }
        c.close();
        return messages;
    }

    public void insertLoanId(int times, long time, String loanId) {
        // INSERT OR REPLACE on the primary key: calling insertLoanId(1, t1, "L1") and then
        // insertLoanId(2, t2, "L1") leaves a single row holding times 2 and time t2.
        db.execSQL("INSERT OR REPLACE INTO rated_loan (loan_id, times, time) VALUES (?, ?, ?)", new Object[]{loanId, times, time});
    }

    /** "times" and "time" of the loan, or an empty map. */
    public Map<String, Long> queryLoanid(String loanId) {
        return timesAndTime("SELECT times, time FROM rated_loan WHERE loan_id = ?", loanId);
    }

    /** "times" (face check failures) and "time" (last failure) of the user, or an empty map. */
    public Map<String, Long> queryFailedTime(String username) {
        return timesAndTime("SELECT times, time FROM face_failed WHERE username = ?", username);
    }

    /**
     * Shared by both counter lookups: sql must select times and then time, and take exactly one ?
     * parameter. A null key is bound as an empty string instead of null.
     */
    private Map<String, Long> timesAndTime(String sql, String arg) {
        Map<String, Long> map = new HashMap<String, Long>();
        Cursor c = db.rawQuery(sql, new String[]{arg == null ? "" : arg});
        // Only the first row is read, since both keys are primary keys and at most one row can
        // match. With no row the map stays empty, so get("times") returns null and unboxing it
        // throws; callers must check first.
        if (c.moveToFirst()) {
            map.put("times", c.getLong(0));
            map.put("time", c.getLong(1));
        }
        c.close();
        return map;
    }

    /**
     * Closes the handle that every other method uses; calls after this fail, and a new manager is
     * needed.
     */
    public void closeDB() {
        db.close();
    }
}
