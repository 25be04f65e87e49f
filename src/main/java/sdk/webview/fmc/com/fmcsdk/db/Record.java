/*
 * Holds one table row in memory as string values keyed by field name, together with named lists of
 * child rows, a sync state and a changed flag. The typed setters turn their input into strings and
 * pass it to setValue(String, String). That method marks the row changed, sets its state to SYNC
 * and mirrors the state name into the "sync" field. The typed getters parse the strings back and
 * return fixed defaults for missing values. Parcelable support lets a row travel with its fields
 * and children inside a Parcel.
 */
package sdk.webview.fmc.com.fmcsdk.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Record implements Parcelable {

    private String table;
    /**
     * A new record reports UNSYNC, but fieldValue has no "sync" entry until setSyncState runs, so
     * getString("sync") returns "" at first.
     */
    private Sync syncState = Sync.UNSYNC;
    // 标识本条记录在上一次同步到现在是否被修改过
    private boolean changed = false;

    /**
     * Every value is stored as a String; the "sync" key mirrors syncState as the enum name.
     */
    private Map<String, String> fieldValue;

    /**
     * Lists are keyed by child name and may be the caller's own list objects (see addChild with a
     * list and copy).
     */
    private Map<String, List<Record>> childrens;

    public Record(String table) {
        this.table = table;
        childrens = new HashMap<>();
        fieldValue = new HashMap<>();
    }


    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Sync getSyncState() {
        return syncState;
    }

    public void setSyncState(Sync syncState) {
        this.syncState = syncState;
        // Writing the name, e.g. "SYNCED", makes the state appear in getFields and toString like
        // any other column.
        fieldValue.put("sync", syncState.name());
    }

    public void setSyncStateWithChange(Sync syncState) {
        setChanged(true);
        setSyncState(syncState);
    }

    public void setValue(String field, String value) {
        setChanged(true);
        // Any value change moves the record to SYNC and writes "sync"="SYNC". Passing field "sync"
        // here therefore overwrites the mirrored name with the given value, while syncState stays
        // SYNC.
        setSyncStateWithChange(Sync.SYNC);
        fieldValue.put(field, value);
    }


    public void setValue(String field, Date date) {
        // Stores epoch milliseconds, the form getDate parses back; a null date throws
        // NullPointerException.
        setValue(field, date.getTime());
    }

    public void setValue(String field, long value) {
        setValue(field, String.valueOf(value));
    }


    public void setValue(String field, double value) {
        setValue(field, String.valueOf(value));
    }


    public void setValue(String field, int value) {
        setValue(field, String.valueOf(value));
    }

    /**
     * Booleans become "1" or "0", matching getBoolean.
     */
    public void setValue(String field, boolean bool) {
        if (bool) {
            setValue(field, 1);
        } else {
            setValue(field, 0);
        }
    }

    public void setValue(Map<String, String> map) {
        // Bulk put skips the changed flag and syncState, so the two can disagree with a "sync"
        // entry in the map.
        fieldValue.putAll(map);
    }


    public String getString(String field) {
        // A missing field yields "" rather than null.
        return getString(field, "");
    }


    public String getString(String field, String defaultValue) {
        String value = fieldValue.get(field);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public Date getDate(String field) {
        String value = fieldValue.get(field);

        // Missing, empty or non-numeric text all give null instead of throwing.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            long milliseconds = Long.valueOf(value);
            Date date = new Date(milliseconds);
            return date;
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public boolean getBoolean(String field) {
        String value = fieldValue.get(field);
        // Only the exact text "1" is true; "true" or "0" give false.
        return "1".equals(value);
    }

    public int getInt(String field) {
        String value = fieldValue.get(field);
        // A missing or empty value yields -1, but non-numeric text throws NumberFormatException.
        if (value == null || value.isEmpty()) {
            return -1;
        }
        return Integer.parseInt(value);
    }

    public long getLong(String field) {
        String value = fieldValue.get(field);
        // The default here is 0, unlike getInt's -1; non-numeric text throws.
        if (value == null || value.isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value);
    }

    public double getDouble(String field) {
        String value = fieldValue.get(field);
        if (value == null || value.isEmpty()) {
            return 0.0;
        }
        // Grouping commas are dropped before parsing, e.g. "1,234.5" becomes 1234.5.
        if (value.contains(",")) {
            value = value.replace(",", "");
        }
        return Double.parseDouble(value.trim());
    }

    public boolean isNull(String field) {
        String value = fieldValue.get(field);
        // True for a missing field and for an empty string.
        return TextUtils.isEmpty(value);
    }

    public Set<String> getFields() {
        // The HashMap key view is live, so removing from it removes the field itself.
        return fieldValue.keySet();
    }

    public Set<String> getChildrenName() {
        return childrens.keySet();
    }

    public boolean hasChildren() {
        return childrens != null && childrens.size() != 0;
    }

    public List<Record> getChildren(String childrenName) {
        // An unknown name gets a new empty list that is not stored, so adding to it attaches
        // nothing.
        List<Record> childlist = childrens.get(childrenName);
        if (childlist == null) {
            childlist = new ArrayList<>();
        }
        return childlist;
    }

    public void addChild(String childreName, Record pao) {
        if (childrens.containsKey(childreName)) {
            childrens.get(childreName).add(pao);
        } else {
            List<Record> listPao = new ArrayList<>();
            listPao.add(pao);
            childrens.put(childreName, listPao);
        }
    }

    public void addChild(String childrenName, List<Record> listPao) {
        if (childrens.containsKey(childrenName)) {
            childrens.get(childrenName).addAll(listPao);
        } else {
            // The caller's list is stored as is, so later changes to it show up in this record.
            childrens.put(childrenName, listPao);
        }
    }

    public void removeChildren(String childrenName) {
        childrens.remove(childrenName);
    }

    public void clearAllChildrens() {
        childrens.clear();
    }


    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(table);
        // Fields are written in this order and createFromParcel must read them in the same order.
        dest.writeSerializable(syncState);
        dest.writeBooleanArray(new boolean[]{changed});
        dest.writeMap(fieldValue);
        dest.writeMap(childrens);
    }

    public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {

        @Override
        public Record createFromParcel(Parcel source) {
            Record record = new Record(source.readString());
            record.syncState = (Sync) source.readSerializable();
            boolean[] bool = new boolean[1];
            source.readBooleanArray(bool);
            record.changed = bool[0];
            // Reads into the maps the constructor created.
            source.readMap(record.fieldValue, HashMap.class.getClassLoader());
            source.readMap(record.childrens, Record.class.getClassLoader());
            return record;
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    /**
     * 复制本记录：字段逐一复制，子表列表与原记录共用
     */

    public Record copy() {
        // Each field goes through setValue, so a copy with at least one field is marked changed
        // with syncState SYNC whatever the source's state. A source with no fields gives a copy
        // that is still UNSYNC and unchanged.
        Record record = new Record(table);
        Set<String> keySet = getFields();
        for (String key : keySet) {
            record.setValue(key, fieldValue.get(key));
        }
        if (hasChildren()) {
            Set<String> keyChildSet = getChildrenName();
            for (String keyChild : keyChildSet) {
                record.addChild(keyChild, getChildren(keyChild));
            }
        }

        return record;
    }

    @Override
    public String toString() {
        Set<String> keySet = getFields();
        // Builds display text without escaping. For example, fields a=1 give {"a":"1",}, and
        // children are appended as an inner brace block before the closing brace.
        String recordString = "{";
        for (String key : keySet) {
            recordString += "\"" + key + "\":\"" + fieldValue.get(key) + "\",";
        }
        if (hasChildren()) {
            recordString += "{";
            Set<String> keyChildSet = getChildrenName();
            for (String keyChild : keyChildSet) {
                recordString += "\"" + keyChild + "\":\"" + getChildren(keyChild) + "\",";
            }
            recordString += "}";
        }
        recordString += "}";
        return recordString;
    }

    public void remove(Object object) {
        // Drops one field without touching the changed flag or syncState.
        fieldValue.remove(object);
    }

    public boolean containsKey(Object object) {
        return fieldValue.containsKey(object);
    }

    /**
     * 记录数据同步的状态，默认为 UNSYNC
     */
    public enum Sync {
        UNSYNC, SYNC, SYNCED, SYNCERROR
    }
}
