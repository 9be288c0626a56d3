/*
 * Holds the table and column names shared by the database helper and the user and video helpers.
 * The helper builds its CREATE, DROP and ALTER statements from these names, and the user and video
 * helpers use them in projections, selections and ContentValues keys. Nothing here touches the
 * database. Changing a value changes the name the code expects, while database files already on a
 * device keep the old name unless an upgrade step changes it.
 */
package com.torritix.myrealvideo.db;

import android.provider.BaseColumns;

public class MyRealVideoContract {
	
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private MyRealVideoContract() {}

    /* Defines table contents */
    public static abstract class User {
        public static final String TABLE_NAME = "user";
        /**
         * Integer primary key; createUser fills it from the caller's user id rather than letting
         * SQLite assign one.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_USER = "user";
        public static final String COLUMN_NAME_PASSWORD = "password";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_GPS_FREQUENCY = "gpsfrequency";
        public static final String COLUMN_NAME_STOP_PERCENTAGE = "stoppercentage";
        public static final String COLUMN_NAME_TURN_OFF_DISPLAY = "turnoffdisplay";
        public static final String COLUMN_NAME_TWITTER_LOGGED = "twitterlogged";
        public static final String COLUMN_NAME_FACEBOOK_LOGGED = "facebooklogged";
        public static final String COLUMN_NAME_VIDEO_QUALITY = "videoquality";
        /**
         * Flag set to 1 on the row readCurrentUser returns; more than one row holding 1 makes that
         * read throw.
         */
        public static final String COLUMN_NAME_LOGGED_USER = "loggeduser";
        public static final String COLUMN_NAME_AGREEMENT_ACCEPTED = "agreementaccepted";
        public static final String COLUMN_NAME_HANDBOOK_SEEN = "handbookseen";
    }

    /**
     * Inherits the BaseColumns constants, but the table's key is the id column below; the
     * inherited names appear in no statement here.
     */
    public static abstract class Video implements BaseColumns {
        public static final String TABLE_NAME = "video";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_SERVER_ID = "serverid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_START = "start";
        public static final String COLUMN_NAME_END = "end";
        public static final String COLUMN_NAME_FILE_SIZE = "silesize";
        public static final String COLUMN_NAME_USER_ID = "userid";
        public static final String COLUMN_NAME_PERSONAL = "personal";
        public static final String COLUMN_NAME_DATA_ULPOADED = "datauploaded";
        public static final String COLUMN_NAME_ULPOADED_SIZE = "uploadedsize";
        public static final String COLUMN_NAME_DATE = "date";
        /**
         * Soft-delete flag, 0 or 1; the list queries and videoExists only see rows holding 0.
         */
        public static final String COLUMN_NAME_DELETED = "deleted";
        public static final String COLUMN_NAME_DISTANCE = "distance";
        public static final String COLUMN_NAME_WIDTH = "width";
        public static final String COLUMN_NAME_HEIGHT = "height";
        /**
         * Added to the schema by the upgrades from versions 2 and 3, which leave it NULL on rows
         * that already existed.
         */
        public static final String COLUMN_NAME_TAGS = "tags";
    }

}
