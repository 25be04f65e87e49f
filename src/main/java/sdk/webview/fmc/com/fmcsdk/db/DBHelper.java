/*
 * Creates and upgrades the local SQLite database "fmc.db" at schema version 4, with tables for
 * image and video rows, projects, devices and locations. onCreate builds the base tables and then
 * hands a fresh database to onUpgrade as if it were at version 3. As a result, new and upgraded
 * installs both end up with the device columns, the location table and the two projId indexes.
 */
package sdk.webview.fmc.com.fmcsdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper, so raising it makes Android call onUpgrade with the stored
     * version; onCreate also passes it as newVersion.
     */
    public static final int DBVERSION = 4;
    private static final String DB_NAME = "fmc.db";


    public DBHelper(Context context) {
        super(context, DB_NAME, null, DBVERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The fresh h5_image table already has timeStamp; only databases at version 1 get it
        // through the alter in case 1.
        db.execSQL("create table if not exists h5_image(_id INTEGER PRIMARY KEY autoincrement,ownerId TEXT,sync TEXT not null,ownerObject TEXT,imageUrl TEXT,timeStamp TEXT,isUpload TEXT,ownerType TEXT)");
        db.execSQL("create table if not exists h5_videos(_id INTEGER PRIMARY KEY autoincrement,ownerId TEXT,sync TEXT not null,ownerObject TEXT,videoUrl TEXT,timeStamp TEXT,videoLocalUrl TEXT,isUpload TEXT,ownerType TEXT)");
        db.execSQL("create table if not exists project(_id INTEGER PRIMARY KEY autoincrement,sync varchar(20) not null,id varchar(20) unique,json text)");
        // The fresh device table lacks projId, locationId and deviceDescription; the case 3 alters
        // add them, so those columns exist only after onUpgrade runs.
        db.execSQL("create table if not exists device(_id INTEGER PRIMARY KEY autoincrement,sync varchar(20) not null,id varchar(20) unique,json text)");
        db.execSQL("create table if not exists location(_id INTEGER PRIMARY KEY autoincrement,sync varchar(20) not null,id varchar(20) unique,description varchar(100),parentId varchar(20),projId varchar(20),json text)");

        //初次创建应该执行onUpgrade
        onUpgrade(db, 3, DBVERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases 1 and 2 fall through, so each call runs every step from oldVersion on.
        switch (oldVersion) {
            case 1:
                db.execSQL("alter table h5_image add timeStamp text");
            case 2:
                // Uses "if not exists" so the step also runs on a database where h5_videos is
                // already present.
                db.execSQL("create table if not exists h5_videos(_id INTEGER PRIMARY KEY autoincrement,ownerId TEXT,sync TEXT not null,ownerObject TEXT,videoUrl TEXT,timeStamp TEXT,videoLocalUrl TEXT,isUpload TEXT,ownerType TEXT)");
            case 3:
                // Example: a database stored at version 3 skips cases 1 and 2 and runs only these
                // device and location steps.
                db.execSQL("alter table device add projId varchar(20)");
                db.execSQL("alter table device add locationId varchar(20)");
                db.execSQL("alter table device add deviceDescription varchar(100)");

                // Lets queries that filter devices by projId use an index.
                db.execSQL("CREATE INDEX DEVICE_PROJID_INDEX\n" +
                        "ON device (projId)");

                // On a fresh database onCreate has already made this table, and "if not exists"
                // lets the repeat pass without error.
                db.execSQL("create table if not exists location(_id INTEGER PRIMARY KEY autoincrement,sync varchar(20) not null,id varchar(20) unique,description varchar(100),parentId varchar(20),projId varchar(20),json text)");
                db.execSQL("CREATE INDEX LOCATION_PROJID_INDEX\n" +
                        "ON location (projId)");
                // Stops the chain; oldVersion 4 or any value not listed reaches default and
                // changes nothing.
                break;
            default:
                break;
        }
    }
}
