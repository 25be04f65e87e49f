/*
 * Wraps a SQLiteOpenHelper with helpers that work on Record objects. A record is stored as one
 * row: its fields become columns, plus a "sync" column holding the sync state's name. Reads turn
 * each column back into a field and restore "sync" as a Record.Sync value. Most methods fetch the
 * database from the helper again before use, and queries are built by joining the table name, the
 * column list and the where text supplied by the caller. Several methods catch exceptions and
 * return null, an empty result or nothing, while execSqlsInTransition rethrows.
 */
package sdk.webview.fmc.com.fmcsdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ADBManager {
    SQLiteOpenHelper dbHelper;
    /**
     * Replaced by whichever helper call ran last; the constructor opens it writable at once, so
     * creating a manager can create or upgrade the database.
     */
    SQLiteDatabase db;

    public ADBManager(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
        db = this.dbHelper.getWritableDatabase();
    }

    public void execSQL(String sql) {

        getWriteableDatabase();
        db.execSQL(sql);
    }

    /**
     * Runs all statements as one transaction: if any statement fails, setTransactionSuccessful is
     * skipped, endTransaction rolls every statement back and the exception reaches the caller.
     * Null or empty input does nothing.
     */
    public void execSqlsInTransition(String[] sqlList) throws Exception {
        if (sqlList == null || sqlList.length == 0) {
            return;
        }
        getWriteableDatabase();
        try {
            db.beginTransaction();
            for (String sql : sqlList) {
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取可写数据库
     */
    private void getWriteableDatabase() {
        db = dbHelper.getWritableDatabase();
    }

    private synchronized void getReadableDatabase() {
        db = dbHelper.getReadableDatabase();
    }

    public void execSQL(String sql, Object[] bindArgs) {
        getWriteableDatabase();
        db.execSQL(sql, bindArgs);
    }

    public long insert(String table, ContentValues values) {
        getWriteableDatabase();
        return db.insert(table, null, values);
    }

    /**
     * Each record is inserted separately, with no enclosing transaction.
     */
    public void insert(List<Record> records) {
        getWriteableDatabase();
        for (Record r : records) {
            insert(r);
        }
    }

    /**
     * Every field is stored as a string and sync as the enum name; the new row id is then written
     * back into the record's _id field.
     */
    public void insert(Record record) {
        getWriteableDatabase();
        String table = record.getTable();
        Iterator<String> iter = record.getFields().iterator();

        ContentValues values = new ContentValues();
        String field;
        String value;
        while (iter.hasNext()) {
            field = iter.next();
            value = record.getString(field);
            values.put(field, value);
        }
        values.put("sync", record.getSyncState().toString());

        // Stays 0 if insert throws; SQLiteDatabase.insert itself returns -1 on failure, and either
        // value ends up in _id.
        long id = 0;
        try {
            id = insert(table, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        record.setValue("_id", id);
    }

    /**
     * Reads only the first matching row and returns null when nothing matches or any step throws;
     * where must not be null, and an empty string reads from the whole table.
     */
    public Record getRecord(String table, String where) {
        Record record = new Record(table);
        // Rows without a sync column keep SYNC.
        Record.Sync syncstate = Record.Sync.SYNC;
        String sql = "select * from " + table;
        if (!where.isEmpty()) {
            sql += " where " + where;
        }

        Cursor cursor = null;

        try {
            getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (!cursor.moveToFirst())
                return null;

            String field;
            String value;
            int i, count;
            for (i = 0, count = cursor.getColumnCount(); i < count; ++i) {
                field = cursor.getColumnName(i);
                value = cursor.getString(i);
                if (field.equals("sync")) {
                    // valueOf throws for an unknown name, which lands in the catch and makes the
                    // method return null.
                    syncstate = Record.Sync.valueOf(value);
                } else {
                    record.setValue(field, value);
                }
            }
            record.setSyncState(syncstate);
            // Marked unchanged, so update writes nothing for this record until isChanged becomes
            // true.
            record.setChanged(false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return record;
    }

    /**
     * Reads every matching row, with distinct dropping identical rows; where may be null or empty.
     * If an error occurs partway, the rows read so far are returned.
     */
    public List<Record> getRecords(String table, String where) {
        int i, count;
        List<Record> list = new ArrayList<Record>();
        String sql = "select distinct * from " + table;
        if (where != null && !where.isEmpty()) {
            sql += " where " + where;
        }

        Cursor cursor = null;
        try {
            getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            String field;
            String value;
            // The column count is read once; moveToNext starts before the first row, so an empty
            // result leaves the list empty.
            for (count = cursor.getColumnCount(); cursor.moveToNext(); ) {
                Record record = new Record(table);
                Record.Sync syncstate = Record.Sync.SYNC;
                for (i = 0; i < count; ++i) {
                    field = cursor.getColumnName(i);
                    value = cursor.getString(i);
                    if (field.equals("sync")) {
                        syncstate = Record.Sync.valueOf(value);
                    } else {
                        record.setValue(field, value);
                    }
                }
                record.setSyncState(syncstate);
                record.setChanged(false);
                list.add(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    public List<Record> getRecords(String table, String where, boolean isWapptUploadInfo) {
        // Groups duplicates by a column named from the table plus "id", for example table "task"
        // uses "taskid".
        return getRecords(table, where, isWapptUploadInfo, table + "id");
    }

    /**
     * With isWapptUploadInfo, duplicates are first deleted, keeping the highest _id per colunmId.
     * For example, _id 1, 2, 3 with colunmId values A, A, B keeps 2 and 3. If the delete or the
     * reading fails, the transaction ends without success, the delete is rolled back and the list
     * comes back empty.
     */
    public List<Record> getRecords(String table, String where, boolean isWapptUploadInfo, String colunmId) {
        getReadableDatabase();
        db.beginTransaction();

        int i, count;
        List<Record> list = new ArrayList<Record>();
        String sql = "select distinct * from " + table;
        if (where != null && !where.isEmpty()) {
            sql += " where " + where;
        }

        Cursor cursor = null;
        try {
            if (isWapptUploadInfo) {
                String delSql = "delete from " + table + " where _id not in (select max(_id) from " + table + " group by " + colunmId + ")";
                db.execSQL(delSql);
            }
            cursor = db.rawQuery(sql, null);
            String field;
            String value;
            for (count = cursor.getColumnCount(); cursor.moveToNext(); ) {
                Record record = new Record(table);
                Record.Sync syncstate = Record.Sync.SYNC;
                for (i = 0; i < count; ++i) {
                    field = cursor.getColumnName(i);
                    value = cursor.getString(i);
                    if (field.equals("sync")) {
                        syncstate = Record.Sync.valueOf(value);
                    } else {
                        record.setValue(field, value);
                    }
                }
                record.setSyncState(syncstate);
                record.setChanged(false);
                list.add(record);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }

        return list;
    }

    /**
     * Builds "select a,b from table" for fields {"a","b"}, cutting off the comma the loop leaves
     * at the end. Only the first row is read, and the map stays empty when no row matches or an
     * error occurs.
     */
    public Map<String, String> getValues(String table, String[] fields, String where) {
        Cursor cursor = null;
        Map<String, String> data = new HashMap<String, String>();

        StringBuffer sb = new StringBuffer("select ");
        for (String f : fields) {
            sb.append(f);
            sb.append(",");
        }
        sb.replace(sb.length() - 1, sb.length(), "");
        sb.append(" from ");
        sb.append(table);

        if (where != null && where.length() > 0) {
            sb.append(" where ");
            sb.append(where);
        }

        try {
            cursor = rawQuery(sb.toString(), null);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < fields.length; ++i) {
                    String f = fields[i];
                    // Columns are read by position in the order of fields, so each key gets the
                    // value from its own column.
                    String value = cursor.getString(i);
                    data.put(f, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return data;
    }

    /**
     * Same query building as getValues but with distinct, and it returns one map per row, an empty
     * list when nothing matches.
     */
    public List<Map<String, String>> getValuesList(String table, String[] fields, String where) {
        Cursor cursor = null;
        List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
        StringBuffer sb = new StringBuffer("select distinct ");
        for (String f : fields) {
            sb.append(f);
            sb.append(",");
        }
        sb.replace(sb.length() - 1, sb.length(), "");
        sb.append(" from ");
        sb.append(table);

        if (where != null && where.length() > 0) {
            sb.append(" where ");
            sb.append(where);
        }

        try {
            cursor = rawQuery(sb.toString(), null);
            while (cursor.moveToNext()) {
                Map<String, String> data = new HashMap<String, String>();
                for (int i = 0; i < fields.length; ++i) {
                    String f = fields[i];
                    String value = cursor.getString(i);
                    data.put(f, value);
                }
                datas.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return datas;
    }

    /**
     * where is always appended, so it must not be empty; the result is "" when no row matches or
     * on any error, and null when the column value is NULL.
     */
    public String getValue(String table, String field, String where) {
        String value = "";
        String sql = "select " + field + " from " + table + " where " + where;
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return value;
    }

    /**
     * All deletions share one transaction: an exception rolls them all back and is only printed.
     */
    public void deleteRecords(List<Record> list) {
        if (list == null || list.size() == 0)
            return;
        getWriteableDatabase();
        db.beginTransaction();
        try {
            for (Record r : list) {
                delete(r);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rows are matched by the record's _id; a record with an empty _id is skipped.
     */
    public void delete(Record record) {
        getWriteableDatabase();
        String table = record.getTable();
        String _id = record.getString("_id");
        if (_id.isEmpty())
            return;
        delete(table, "_id=?", new String[]{_id});
    }

    public void delete(String table, String whereClause, String[] whereArgs) {
        getWriteableDatabase();
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * 按_id更新，记录不存在时插入
     */
    public void updateById(Record records) {
        getWriteableDatabase();
        if (records != null) {
            String _id = records.getString("_id");
            update(records, "_id=?", new String[]{_id});
        }
    }

    /**
     * Each record is upserted by _id on its own, with no shared transaction.
     */
    public void updateRecords(List<Record> list) {
        getWriteableDatabase();
        for (Record r : list) {
            updateById(r);
        }
    }

    /**
     * First selects with the where clause: if no row matches, the record is inserted with its sync
     * state. Otherwise a changed record has its non-null fields written to every matching row,
     * leaving the sync column as it was, and an unchanged record changes nothing. Errors are only
     * printed.
     */
    public void update(Record record, String whereClause, String[] whereArgs) {
        getWriteableDatabase();
        String table = record.getTable();
        String sql = "select * from " + table;
        if (!whereClause.isEmpty()) {
            sql += " where " + whereClause;
        }
        Cursor cursor = null;
        try {
            getWriteableDatabase();
            cursor = db.rawQuery(sql, whereArgs);
            if (cursor.getCount() == 0) {
                insert(record);
            } else {
                if (record.isChanged()) {
                    ContentValues values = new ContentValues();
                    Iterator<String> iter = record.getFields().iterator();
                    String field;
                    String value;
                    while (iter.hasNext()) {
                        field = iter.next();
                        value = record.getString(field);
                        if (value != null) {
                            values.put(field, value);
                        }
                    }
                    update(table, values, whereClause, whereArgs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns the number of rows SQLite reports as updated.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        getWriteableDatabase();
        int rows = db.update(table, values, whereClause, whereArgs);
        return rows;
    }

    /**
     * True when count(1) over the matching rows is above zero; it queries the current handle
     * without fetching it again, and an empty where counts the whole table.
     */
    public boolean contain(String tableName, String whereClause) {
        String sql;
        if (TextUtils.isEmpty(whereClause)) {
            sql = "select count(1) from " + tableName;
        } else {
            sql = "select count(1) from " + tableName + " where " + whereClause;
        }
        Cursor c = db.rawQuery(sql, null);
        boolean b = false;
        if (c.moveToNext()) {
            if (c.getInt(0) > 0) {
                b = true;
            }
        }
        c.close();
        return b;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        getWriteableDatabase();
        Cursor c = db.rawQuery(sql, selectionArgs);
        return c;
    }

    /**
     * Closes the current handle; most methods fetch one again from the helper before use.
     */
    public void close() {
        db.close();
    }

    public SQLiteDatabase getDB() {
        getWriteableDatabase();
        return db;
    }


}
