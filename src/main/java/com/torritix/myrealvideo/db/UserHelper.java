/*
 * Reads and writes rows of the user table and maps them to and from LoginActivity.User objects.
 * Each method opens the database through the inherited SQLiteOpenHelper, runs one query, insert or
 * update, and then closes it. The three readers share one projection whose order fixes the cursor
 * indexes used to fill the object. The loggeduser flag that login sets and logout clears is what
 * readCurrentUser selects on. Updates match a single row by id and throw when more than one row
 * changed.
 */
package com.torritix.myrealvideo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torritix.myrealvideo.activity.LoginActivity;
import com.torritix.myrealvideo.db.MyRealVideoContract.User;

public class UserHelper extends MyRealVideoDbHelper {
	
	public UserHelper(Context context) {
		super(context);
	}

	/**
	 * Returns the single row whose loggeduser is 1, or null when there is none; with two or more
	 * such rows it closes the cursor and database and throws.
	 */
	public LoginActivity.User readCurrentUser() {
		SQLiteDatabase dbRead = this.getReadableDatabase();
		LoginActivity.User user = null;
		
		// This order fixes the indexes read below: position 0 is id and 13 is handbookseen, so a
		// new column must be appended here and read at its new index.
		String[] projection = {
			    User.COLUMN_NAME_ID,
			    User.COLUMN_NAME_USER,
			    User.COLUMN_NAME_PASSWORD,
			    User.COLUMN_NAME_FIRSTNAME,
			    User.COLUMN_NAME_LASTNAME,
			    User.COLUMN_NAME_GPS_FREQUENCY,
			    User.COLUMN_NAME_STOP_PERCENTAGE,
			    User.COLUMN_NAME_TURN_OFF_DISPLAY,
			    User.COLUMN_NAME_TWITTER_LOGGED,
			    User.COLUMN_NAME_FACEBOOK_LOGGED,
			    User.COLUMN_NAME_VIDEO_QUALITY,
			    User.COLUMN_NAME_LOGGED_USER,
			    User.COLUMN_NAME_AGREEMENT_ACCEPTED,
			    User.COLUMN_NAME_HANDBOOK_SEEN
		};
		
		String selection =  User.COLUMN_NAME_LOGGED_USER + " = ?";
		// The argument is bound as text; the column's INTEGER affinity makes SQLite compare it as
		// the number 1.
		String[] selectionArgs = { String.valueOf(1) };
		Cursor c = dbRead.query(
				User.TABLE_NAME,  // The table to query
			    projection,               // The columns to return
			    selection,                                // The columns for the WHERE clause
			    selectionArgs,                            // The values for the WHERE clause
			    null,                                     // don't group the rows
			    null,                                     // don't filter by row groups
			    null                                 // The sort order
		);
		// Checked before reading, so a duplicate logged-in user never yields a partially filled
		// object.
		if (c.getCount() > 1) {
			c.close();
			dbRead.close();
			throw new RuntimeException("Unexpected");
		}
		// At most one row reaches here, so the body runs once or not at all, and user stays null
		// when nothing matched.
		while (c.moveToNext()) {
		    user = new LoginActivity.User();
			user.id = c.getLong(0);
		    user.username = c.getString(1);
		    user.password = c.getString(2);
		    user.firstName = c.getString(3);
		    user.lastName = c.getString(4);
		    user.gpsFrequency = c.getInt(5);
		    user.stopPercentage = c.getInt(6);
		    // Flags are stored as integers and any nonzero value reads as true, so both 1 and 2
		    // give true.
		    user.turnOffDisplay = c.getInt(7) != 0;
		    user.twitterLogged = c.getInt(8) != 0;
		    user.facebookLogged = c.getInt(9) != 0;
		    user.videoQuality = c.getInt(10);
		    user.loggedUser = c.getInt(11) != 0;
		    user.agreementAccepted = c.getInt(12) != 0;
		    user.handbookSeen = c.getInt(13) != 0;
		}
		c.close();
		dbRead.close();
		return user;
	}
	
	/**
	 * Looks up a row by exact username match, with the same mapping as readCurrentUser and null
	 * when nothing matches.
	 */
	public LoginActivity.User getUser(String username) {
		SQLiteDatabase dbRead = this.getReadableDatabase();
		LoginActivity.User user = null;
		
		String[] projection = {
			    User.COLUMN_NAME_ID,
			    User.COLUMN_NAME_USER,
			    User.COLUMN_NAME_PASSWORD,
			    User.COLUMN_NAME_FIRSTNAME,
			    User.COLUMN_NAME_LASTNAME,
			    User.COLUMN_NAME_GPS_FREQUENCY,
			    User.COLUMN_NAME_STOP_PERCENTAGE,
			    User.COLUMN_NAME_TURN_OFF_DISPLAY,
			    User.COLUMN_NAME_TWITTER_LOGGED,
			    User.COLUMN_NAME_FACEBOOK_LOGGED,
			    User.COLUMN_NAME_VIDEO_QUALITY,
			    User.COLUMN_NAME_LOGGED_USER,
			    User.COLUMN_NAME_AGREEMENT_ACCEPTED,
			    User.COLUMN_NAME_HANDBOOK_SEEN
		};
		
		String selection =  User.COLUMN_NAME_USER + " = ?";
		String[] selectionArgs = { username };
		Cursor c = dbRead.query(
				User.TABLE_NAME,  // The table to query
			    projection,               // The columns to return
			    selection,                                // The columns for the WHERE clause
			    selectionArgs,                            // The values for the WHERE clause
			    null,                                     // don't group the rows
			    null,                                     // don't filter by row groups
			    null                                 // The sort order
		);
		if (c.getCount() > 1) throw new RuntimeException("Unexpected");
		while (c.moveToNext()) {
		    user = new LoginActivity.User();
			user.id = c.getLong(0);
		    user.username = c.getString(1);
		    user.password = c.getString(2);
		    user.firstName = c.getString(3);
		    user.lastName = c.getString(4);
		    user.gpsFrequency = c.getInt(5);
		    user.stopPercentage = c.getInt(6);
		    user.turnOffDisplay = c.getInt(7) != 0;
		    user.twitterLogged = c.getInt(8) != 0;
		    user.facebookLogged = c.getInt(9) != 0;
		    user.videoQuality = c.getInt(10);
		    user.loggedUser = c.getInt(11) != 0;
		    user.agreementAccepted = c.getInt(12) != 0;
		    user.handbookSeen = c.getInt(13) != 0;
		}
		c.close();
		dbRead.close();
		return user;
	}
	
	/**
	 * Looks up a row by primary key, so at most one row can match and the count check below never
	 * fires.
	 */
	public LoginActivity.User getUserById(long id) {
		SQLiteDatabase dbRead = this.getReadableDatabase();
		LoginActivity.User user = null;
		
		String[] projection = {
			    User.COLUMN_NAME_ID,
			    User.COLUMN_NAME_USER,
			    User.COLUMN_NAME_PASSWORD,
			    User.COLUMN_NAME_FIRSTNAME,
			    User.COLUMN_NAME_LASTNAME,
			    User.COLUMN_NAME_GPS_FREQUENCY,
			    User.COLUMN_NAME_STOP_PERCENTAGE,
			    User.COLUMN_NAME_TURN_OFF_DISPLAY,
			    User.COLUMN_NAME_TWITTER_LOGGED,
			    User.COLUMN_NAME_FACEBOOK_LOGGED,
			    User.COLUMN_NAME_VIDEO_QUALITY,
			    User.COLUMN_NAME_LOGGED_USER,
			    User.COLUMN_NAME_AGREEMENT_ACCEPTED,
			    User.COLUMN_NAME_HANDBOOK_SEEN
		};

		String selection =  User.COLUMN_NAME_ID + " = ?";
		// The long is turned into text for the placeholder, so id 42 binds "42"; INTEGER affinity
		// compares it back as a number.
		String[] selectionArgs = { String.valueOf(id) };
		Cursor c = dbRead.query(
				User.TABLE_NAME,  // The table to query
			    projection,               // The columns to return
			    selection,                                // The columns for the WHERE clause
			    selectionArgs,                            // The values for the WHERE clause
			    null,                                     // don't group the rows
			    null,                                     // don't filter by row groups
			    null                                 // The sort order
		);
		if (c.getCount() > 1) throw new RuntimeException("Unexpected");
		while (c.moveToNext()) {
		    user = new LoginActivity.User();
			user.id = c.getLong(0);
		    user.username = c.getString(1);
		    user.password = c.getString(2);
		    user.firstName = c.getString(3);
		    user.lastName = c.getString(4);
		    user.gpsFrequency = c.getInt(5);
		    user.stopPercentage = c.getInt(6);
		    user.turnOffDisplay = c.getInt(7) != 0;
		    user.twitterLogged = c.getInt(8) != 0;
		    user.facebookLogged = c.getInt(9) != 0;
		    user.videoQuality = c.getInt(10);
		    user.loggedUser = c.getInt(11) != 0;
		    user.agreementAccepted = c.getInt(12) != 0;
		    user.handbookSeen = c.getInt(13) != 0;
		}
		c.close();
		dbRead.close();
		return user;
	}
	
	/**
	 * Clears loggeduser and both social login flags on the row with the user's id; other columns
	 * keep their values. An unknown id updates nothing and returns without error.
	 */
	public void logout(LoginActivity.User user) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(User.COLUMN_NAME_LOGGED_USER, 0);
		values.put(User.COLUMN_NAME_TWITTER_LOGGED, 0);
		values.put(User.COLUMN_NAME_FACEBOOK_LOGGED, 0);

		// Which row to update, based on the ID
		String selection = User.COLUMN_NAME_ID + " = ?";
		String[] selectionArgs = { "" + user.id };

		// update returns the number of changed rows; the check runs after the write, so when it
		// throws the changes are already stored.
		if (dbWrite.update(User.TABLE_NAME, values, selection, selectionArgs) > 1
				) { throw new RuntimeException("Unexpected condition"); }
		dbWrite.close();
	}

	/**
	 * Sets only loggeduser to 1; callers must clear any other logged-in row first, because two
	 * rows holding 1 make readCurrentUser throw.
	 */
	public void login(LoginActivity.User user) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(User.COLUMN_NAME_LOGGED_USER, 1);
		// Which row to update, based on the ID
		String selection = User.COLUMN_NAME_ID + " = ?";
		String[] selectionArgs = { "" + user.id };

		if (dbWrite.update(User.TABLE_NAME, values, selection, selectionArgs) > 1
				) { throw new RuntimeException("Unexpected condition"); }
		dbWrite.close();
	}

	/**
	 * Sets agreementaccepted to 1; in this class only createUser writes a value that could be 0.
	 */
	public void acceptAgreement(LoginActivity.User user) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(User.COLUMN_NAME_AGREEMENT_ACCEPTED, 1);
		// Which row to update, based on the ID
		String selection = User.COLUMN_NAME_ID + " = ?";
		String[] selectionArgs = { "" + user.id };

		if (dbWrite.update(User.TABLE_NAME, values, selection, selectionArgs) > 1
				) { throw new RuntimeException("Unexpected condition"); }
		dbWrite.close();
	}

	/**
	 * Sets handbookseen to 1; this is the only method here that writes that column, since
	 * createUser and updateUser leave it out.
	 */
	public void handbookSeen(LoginActivity.User user) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(User.COLUMN_NAME_HANDBOOK_SEEN, 1);
		// Which row to update, based on the ID
		String selection = User.COLUMN_NAME_ID + " = ?";
		String[] selectionArgs = { "" + user.id };

		if (dbWrite.update(User.TABLE_NAME, values, selection, selectionArgs) > 1
				) { throw new RuntimeException("Unexpected condition"); }
		dbWrite.close();
	}

	/**
	 * Writes the settings and the three login flags from the object. Username, password, names,
	 * agreementaccepted and handbookseen are not touched, so changes to those fields on the object
	 * are not saved.
	 */
	public void updateUser(LoginActivity.User user) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(User.COLUMN_NAME_GPS_FREQUENCY, user.gpsFrequency);
		values.put(User.COLUMN_NAME_STOP_PERCENTAGE, user.stopPercentage);
		// Booleans go into ContentValues as Boolean and are stored as 1 or 0, which the readers
		// map back with != 0.
		values.put(User.COLUMN_NAME_TURN_OFF_DISPLAY, user.turnOffDisplay);
		values.put(User.COLUMN_NAME_FACEBOOK_LOGGED, user.facebookLogged);
		values.put(User.COLUMN_NAME_TWITTER_LOGGED, user.twitterLogged);
		values.put(User.COLUMN_NAME_VIDEO_QUALITY, user.videoQuality);
		values.put(User.COLUMN_NAME_LOGGED_USER, user.loggedUser);

		// Which row to update, based on the ID
		String selection = User.COLUMN_NAME_ID + " = ?";
		String[] selectionArgs = { "" + user.id };

		if (dbWrite.update(User.TABLE_NAME, values, selection, selectionArgs) > 1
			) { throw new RuntimeException("Unexpected condition"); }
		dbWrite.close();
	}
	
	/**
	 * Inserts a full user row and returns the new row id, or -1 when SQLiteDatabase.insert fails,
	 * for example when a row with the same id already exists.
	 */
	public long createUser(LoginActivity.User user) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// The primary key comes from the caller's id rather than being assigned by SQLite, so each
		// id can be inserted only once.
		values.put(User.COLUMN_NAME_ID, user.id);
		values.put(User.COLUMN_NAME_USER, user.username);
		values.put(User.COLUMN_NAME_PASSWORD, user.password);
		values.put(User.COLUMN_NAME_FIRSTNAME, user.firstName);
		values.put(User.COLUMN_NAME_LASTNAME, user.lastName);
		values.put(User.COLUMN_NAME_GPS_FREQUENCY, user.gpsFrequency);
		values.put(User.COLUMN_NAME_STOP_PERCENTAGE, user.stopPercentage);
		values.put(User.COLUMN_NAME_TURN_OFF_DISPLAY, user.turnOffDisplay);
		values.put(User.COLUMN_NAME_TWITTER_LOGGED, user.twitterLogged);
		values.put(User.COLUMN_NAME_FACEBOOK_LOGGED, user.facebookLogged);
		values.put(User.COLUMN_NAME_VIDEO_QUALITY, user.videoQuality);
		values.put(User.COLUMN_NAME_LOGGED_USER, user.loggedUser);
		// handbookseen is not put, so it takes the column's default: NULL on a freshly created
		// table, 0 where the upgrade added the column.
		values.put(User.COLUMN_NAME_AGREEMENT_ACCEPTED, user.agreementAccepted);

		long result = dbWrite.insert(User.TABLE_NAME, null, values);
		dbWrite.close();
		return result;
	}
}
