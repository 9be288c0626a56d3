/*
 * Creates, upgrades and downgrades the SQLite file that holds the user and video tables, building
 * every statement by string concatenation from the contract's names. When a database is first
 * opened, SQLiteOpenHelper compares the stored version with DATABASE_VERSION and calls onCreate,
 * onUpgrade or onDowngrade. UserHelper and VideoHelper extend this class, so the first read or
 * write through either one can trigger these steps. The CREATE strings also define the schema
 * after an upgrade from version 1 or any downgrade, because those paths call onCreate.
 */
package com.torritix.myrealvideo.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myrealvideo.db.MyRealVideoContract.User;
import com.torritix.myrealvideo.db.MyRealVideoContract.Video;

public class MyRealVideoDbHelper extends SQLiteOpenHelper {
	
    /**
     * Each type fragment starts with a space so it can follow a column name directly: "id" +
     * INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP gives "id INTEGER PRIMARY KEY,".
     */
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String COMMA_SEP = ",";
    /**
     * Column order matters: SQL_INSERT_VIDEO copies rows back with SELECT *, which matches columns
     * by position, so any reorder here must be mirrored in SQL_BACKUP_VIDEO.
     */
    private static final String SQL_CREATE_VIDEO =
        "CREATE TABLE " + Video.TABLE_NAME + " (" +
        Video.COLUMN_NAME_ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
        Video.COLUMN_NAME_SERVER_ID + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_START + TEXT_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_END + TEXT_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_FILE_SIZE + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_USER_ID + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_PERSONAL + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_DATA_ULPOADED + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_ULPOADED_SIZE + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_DATE + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_DELETED + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_DISTANCE + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_WIDTH + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_HEIGHT + INTEGER_TYPE + COMMA_SEP +
        Video.COLUMN_NAME_TAGS + TEXT_TYPE +
        " )";
    
    /**
     * Here handbookseen has no DEFAULT clause, unlike the ALTER in SQL_UPDATE_USER, so on a
     * freshly created table a row inserted without that column holds NULL.
     */
    private static final String SQL_CREATE_USER =
        "CREATE TABLE " + User.TABLE_NAME + " (" +
        User.COLUMN_NAME_ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
        User.COLUMN_NAME_USER + TEXT_TYPE + COMMA_SEP +
        User.COLUMN_NAME_PASSWORD + TEXT_TYPE + COMMA_SEP +
        User.COLUMN_NAME_FIRSTNAME + TEXT_TYPE + COMMA_SEP +
        User.COLUMN_NAME_LASTNAME + TEXT_TYPE + COMMA_SEP +
        User.COLUMN_NAME_GPS_FREQUENCY + INTEGER_TYPE + COMMA_SEP +
        User.COLUMN_NAME_STOP_PERCENTAGE + INTEGER_TYPE + COMMA_SEP +
        User.COLUMN_NAME_TURN_OFF_DISPLAY + INTEGER_TYPE + COMMA_SEP +
        User.COLUMN_NAME_TWITTER_LOGGED + INTEGER_TYPE + COMMA_SEP +
        User.COLUMN_NAME_FACEBOOK_LOGGED + INTEGER_TYPE + COMMA_SEP +
        User.COLUMN_NAME_VIDEO_QUALITY + INTEGER_TYPE + COMMA_SEP +
        User.COLUMN_NAME_LOGGED_USER + INTEGER_TYPE + COMMA_SEP +
        User.COLUMN_NAME_AGREEMENT_ACCEPTED + INTEGER_TYPE + COMMA_SEP +
        User.COLUMN_NAME_HANDBOOK_SEEN + INTEGER_TYPE + 
        " )";

    // If you change either the table structure, increment the database version.
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "myrealvideo.db";
    private static final String SQL_DELETE_USER = "DROP TABLE IF EXISTS " + User.TABLE_NAME;
    private static final String SQL_DELETE_VIDEO = "DROP TABLE IF EXISTS " + Video.TABLE_NAME;
    /**
     * Copies every video row into video_TEMP in the new table's column order, adding tags as NULL,
     * so the positional copy back lines up with the recreated table.
     */
    private static final String SQL_BACKUP_VIDEO = 
    		"CREATE TABLE " + Video.TABLE_NAME + "_TEMP AS " +
    		"SELECT " + 
    		Video.COLUMN_NAME_ID + COMMA_SEP +
            Video.COLUMN_NAME_SERVER_ID + COMMA_SEP +
            Video.COLUMN_NAME_NAME + COMMA_SEP +
            Video.COLUMN_NAME_START + COMMA_SEP +
            Video.COLUMN_NAME_END + COMMA_SEP +
            Video.COLUMN_NAME_FILE_SIZE + COMMA_SEP +
            Video.COLUMN_NAME_USER_ID + COMMA_SEP +
            Video.COLUMN_NAME_PERSONAL + COMMA_SEP +
            Video.COLUMN_NAME_DATA_ULPOADED + COMMA_SEP +
            Video.COLUMN_NAME_ULPOADED_SIZE + COMMA_SEP +
            Video.COLUMN_NAME_DATE + COMMA_SEP +
            Video.COLUMN_NAME_DELETED + COMMA_SEP +
            Video.COLUMN_NAME_DISTANCE + COMMA_SEP +
            Video.COLUMN_NAME_WIDTH + COMMA_SEP +
            Video.COLUMN_NAME_HEIGHT + INTEGER_TYPE + COMMA_SEP +
            "NULL AS " + Video.COLUMN_NAME_TAGS +
			"  FROM " + Video.TABLE_NAME;
	private static final String SQL_INSERT_VIDEO = 
			"INSERT INTO " + Video.TABLE_NAME +
	        " SELECT * FROM " + Video.TABLE_NAME + "_TEMP";
	/**
	 * DEFAULT 0 gives existing user rows a value that the user queries read back as false.
	 */
	private static final String SQL_UPDATE_USER =
			"ALTER TABLE " + User.TABLE_NAME + " ADD COLUMN " + User.COLUMN_NAME_HANDBOOK_SEEN + " DEFAULT 0";

	
    /**
     * The file is not opened here; SQLiteOpenHelper opens it, and runs the schema callbacks, on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public MyRealVideoDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_USER);
        db.execSQL(SQL_CREATE_VIDEO);        
    }
    
    /**
     * Each old version takes one upgrade step. Version 1 or lower drops and recreates both tables,
     * losing all rows, and returns at once. Version 2 rebuilds video through a copy table, which
     * recreates it with tags, and adds handbookseen to user. Version 3 only adds tags.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 1){
        	db.execSQL(SQL_DELETE_USER);
            db.execSQL(SQL_DELETE_VIDEO);
            onCreate(db);
            return;
        } else if (oldVersion <= 2) { // is there a better way to solve this?
			// The copy must run before the drop, otherwise the rows are gone; video_TEMP is left
			// in place afterwards.
			db.execSQL(SQL_BACKUP_VIDEO);
	        db.execSQL(SQL_DELETE_VIDEO);
	        db.execSQL(SQL_CREATE_VIDEO);
	        db.execSQL(SQL_INSERT_VIDEO);
	        db.execSQL(SQL_UPDATE_USER);
        }
        // The tags column is also tried on video_TEMP. That table exists only if a version 2
        // rebuild ran in an earlier upgrade, so a failure there is printed and ignored rather than
        // aborting the upgrade.
        if (oldVersion == 3) {
        	db.execSQL("ALTER TABLE " + Video.TABLE_NAME + " ADD COLUMN " +  Video.COLUMN_NAME_TAGS + TEXT_TYPE);
        	try { db.execSQL("ALTER TABLE " + Video.TABLE_NAME + "_TEMP ADD COLUMN " +  Video.COLUMN_NAME_TAGS + TEXT_TYPE); }
        	catch (SQLException e) { e.printStackTrace(); }
        }
    }

    /**
     * Any downgrade drops both tables and recreates them empty, so all users and videos are lost;
     * without this override SQLiteOpenHelper throws when the stored version is higher.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_USER);
        db.execSQL(SQL_DELETE_VIDEO);
        onCreate(db);
    }
}
