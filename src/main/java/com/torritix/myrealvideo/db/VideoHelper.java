package com.torritix.myrealvideo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torritix.myrealvideo.activity.VideoActivity;
import com.torritix.myrealvideo.db.MyRealVideoContract.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the video table. The deleted column is a soft-delete flag: rows with deleted = 1 stay
 * in the table but are left out of list and existence queries until deleteVideo removes them.
 */
public class VideoHelper extends MyRealVideoDbHelper {
	
	public VideoHelper(Context context) {
		super(context);
	}

	/**
	 * Non-deleted videos of one user. The projection skips deleted, so indexes after date sit one
	 * lower than the table order: distance is 11, width 12, height 13, tags 14.
	 */
	public List<VideoActivity.Video> getUserVideoList(long userId) {
		List<VideoActivity.Video> videos = new ArrayList<VideoActivity.Video>();
		SQLiteDatabase dbRead = this.getReadableDatabase();
		
		String[] projection = {
			    Video.COLUMN_NAME_ID,
			    Video.COLUMN_NAME_SERVER_ID,
			    Video.COLUMN_NAME_NAME,
			    Video.COLUMN_NAME_START,
			    Video.COLUMN_NAME_END,
			    Video.COLUMN_NAME_FILE_SIZE,
			    Video.COLUMN_NAME_USER_ID,
			    Video.COLUMN_NAME_PERSONAL,
			    Video.COLUMN_NAME_DATA_ULPOADED,
			    Video.COLUMN_NAME_ULPOADED_SIZE,
			    Video.COLUMN_NAME_DATE,
			    Video.COLUMN_NAME_DISTANCE,
			    Video.COLUMN_NAME_WIDTH,
			    Video.COLUMN_NAME_HEIGHT,
			    Video.COLUMN_NAME_TAGS
		};
		
		String selection =  Video.COLUMN_NAME_USER_ID + " = ? AND " + Video.COLUMN_NAME_DELETED + " = 0";

		String[] selectionArgs = { String.valueOf(userId) };
		Cursor c = dbRead.query(
				Video.TABLE_NAME,  // The table to query
			    projection,               // The columns to return
			    selection,                                // The columns for the WHERE clause
			    selectionArgs,                            // The values for the WHERE clause
			    null,                                     // don't group the rows
			    null,                                     // don't filter by row groups
			    null                                 // The sort order
		);
		while (c.moveToNext()) {
		    VideoActivity.Video video = new VideoActivity.Video();
			video.interalId = c.getLong(0);
			video.serverId = c.getLong(1);
			video.name = c.getString(2);
			video.start = c.getString(3);
			video.end = c.getString(4);
			video.size = c.getLong(5);
			video.userId = c.getLong(6);
			video.personal = c.getInt(7) != 0;
			video.uploaded = c.getInt(8) != 0;
			video.uploadedSize = c.getLong(9);
			video.date = c.getLong(10);
			video.distance = c.getLong(11);
			video.width = c.getInt(12);
			video.height = c.getInt(13);
			video.tags = c.getString(14);
			videos.add(video);
		}
		c.close();
		dbRead.close();
		return videos;
	}
	
	/**
	 * Only id and serverid are read for soft-deleted rows. Every other field keeps the default set
	 * by VideoActivity.Video.
	 */
	public List<VideoActivity.Video> getUserDeletedVideoList(long userId) {
		List<VideoActivity.Video> videos = new ArrayList<VideoActivity.Video>();
		SQLiteDatabase dbRead = this.getReadableDatabase();
		
		String[] projection = {
			    Video.COLUMN_NAME_ID,
			    Video.COLUMN_NAME_SERVER_ID
		};
				
		String selection =  Video.COLUMN_NAME_USER_ID + " = ? AND " + Video.COLUMN_NAME_DELETED + " = 1";
		String[] selectionArgs = { String.valueOf(userId) };
		
		Cursor c = dbRead.query(
				Video.TABLE_NAME,  // The table to query
			    projection,               // The columns to return
			    selection,                                // The columns for the WHERE clause
			    selectionArgs,                            // The values for the WHERE clause
			    null,                                     // don't group the rows
			    null,                                     // don't filter by row groups
			    null                                 // The sort order
		);
		while (c.moveToNext()) {
		    VideoActivity.Video video = new VideoActivity.Video();
			video.interalId = c.getLong(0);
			video.serverId = c.getLong(1);
			videos.add(video);
		}
		c.close();
		dbRead.close();
		return videos;
	}
	
	/**
	 * Not-uploaded, non-deleted videos of every user, with no user filter. The "0" argument is
	 * bound as text but still matches stored 0, because datauploaded has INTEGER affinity.
	 */
	public List<VideoActivity.Video> getUnsyncVideoList() {
		List<VideoActivity.Video> videos = new ArrayList<VideoActivity.Video>();
		SQLiteDatabase dbRead = this.getReadableDatabase();
		
		String[] projection = {
			    Video.COLUMN_NAME_ID,
			    Video.COLUMN_NAME_SERVER_ID,
			    Video.COLUMN_NAME_NAME,
			    Video.COLUMN_NAME_START,
			    Video.COLUMN_NAME_END,
			    Video.COLUMN_NAME_FILE_SIZE,
			    Video.COLUMN_NAME_USER_ID,
			    Video.COLUMN_NAME_PERSONAL,
			    Video.COLUMN_NAME_DATA_ULPOADED,
			    Video.COLUMN_NAME_ULPOADED_SIZE,
			    Video.COLUMN_NAME_DATE,
			    Video.COLUMN_NAME_DISTANCE,
			    Video.COLUMN_NAME_WIDTH,
			    Video.COLUMN_NAME_HEIGHT,
			    Video.COLUMN_NAME_TAGS
		};
		
		String selection =  Video.COLUMN_NAME_DATA_ULPOADED + " = ? "
				+ " AND " + Video.COLUMN_NAME_DELETED + " = 0";
		// Index layout below matches getUserVideoList: deleted is not projected.
		String[] selectionArgs = { String.valueOf(0) };
		
		Cursor c = dbRead.query(
				Video.TABLE_NAME,  // The table to query
			    projection,               // The columns to return
			    selection,                                // The columns for the WHERE clause
			    selectionArgs,                            // The values for the WHERE clause
			    null,                                     // don't group the rows
			    null,                                     // don't filter by row groups
			    null                                 // The sort order
		);
		while (c.moveToNext()) {
		    VideoActivity.Video video = new VideoActivity.Video();
			video.interalId = c.getLong(0);
			video.serverId = c.getLong(1);
			video.name = c.getString(2);
			video.start = c.getString(3);
			video.end = c.getString(4);
			video.size = c.getLong(5);
			video.userId = c.getLong(6);
			video.personal = c.getInt(7) != 0;
			video.uploaded = c.getInt(8) != 0;
			video.uploadedSize = c.getLong(9);
			video.date = c.getLong(10);
			video.distance = c.getLong(11);
			video.width = c.getInt(12);
			video.height = c.getInt(13);
			video.tags = c.getString(14);
			videos.add(video);
		}
		c.close();
		dbRead.close();
		return videos;
	}
	
	/**
	 * Removes this user's uploaded rows that are not soft-deleted. Rows not yet uploaded stay, and
	 * so do soft-deleted ones until VideoCleaner has deleted them on the server.
	 */
	public void deleteSyncVideos(long userId) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		// Define 'where' part of query.
		String selection = Video.COLUMN_NAME_USER_ID + " = ? AND " + Video.COLUMN_NAME_DATA_ULPOADED + " = 1 AND " + Video.COLUMN_NAME_DELETED + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(userId), String.valueOf(0) };
		// Issue SQL statement.
		dbWrite.delete(Video.TABLE_NAME, selection, selectionArgs);
		dbWrite.close();
	}
	
	/**
	 * Hard delete by local id, unlike setDeleted, which only flags the row.
	 */
	public void deleteVideo(VideoActivity.Video video) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		// Define 'where' part of query.
		String selection = Video.COLUMN_NAME_ID + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { "" + video.interalId };
		// Issue SQL statement.
		dbWrite.delete(Video.TABLE_NAME, selection, selectionArgs);
		dbWrite.close();
	}
	
	/**
	 * Videos whose id already exists for this user among non-deleted rows are skipped. userId is
	 * overwritten before insert. An id held by another user's row or a soft-deleted row passes the
	 * check, but the insert then fails on the primary key. createVideo returns -1 for it and the
	 * loop goes on.
	 */
	public void insertVideoList(List<VideoActivity.Video> videos, long userId) {
		for (VideoActivity.Video video : videos) {
			if (!videoExists(video.interalId, userId)) {
				video.userId = userId;
				createVideo(video);
			}
		}
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails or throws. Errors are only printed, and
	 * the handle is closed in every case. New rows always start with deleted = 0.
	 */
	public long createVideo(VideoActivity.Video video) {
		long result = -1;
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		
		try {
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			System.out.println("---> video ID : " + video.interalId);
			values.put(Video.COLUMN_NAME_ID, video.interalId);
			values.put(Video.COLUMN_NAME_SERVER_ID, video.serverId);
			values.put(Video.COLUMN_NAME_NAME, video.name);
			values.put(Video.COLUMN_NAME_START, video.start);
			values.put(Video.COLUMN_NAME_END, video.end);
			values.put(Video.COLUMN_NAME_FILE_SIZE, video.size);
			values.put(Video.COLUMN_NAME_USER_ID, video.userId);
			values.put(Video.COLUMN_NAME_PERSONAL, video.personal ? 1 : 0);
			values.put(Video.COLUMN_NAME_DATA_ULPOADED, video.uploaded ? 1 : 0);
			values.put(Video.COLUMN_NAME_ULPOADED_SIZE, video.uploadedSize);
			values.put(Video.COLUMN_NAME_DATE, video.date);
			values.put(Video.COLUMN_NAME_DELETED, 0);
			values.put(Video.COLUMN_NAME_DISTANCE, video.distance);
			values.put(Video.COLUMN_NAME_WIDTH, video.width);
			values.put(Video.COLUMN_NAME_HEIGHT, video.height);
			values.put(Video.COLUMN_NAME_TAGS, video.tags);
	
			// Insert the new row, returning the primary key value of the new row
			result = dbWrite.insert(Video.TABLE_NAME, null, values);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			dbWrite.close();	
		}
		return result;
	}
	
	/**
	 * The server id is written together with the uploaded flag, so both change in one update.
	 */
	public void setUploaded(VideoActivity.Video video) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Video.COLUMN_NAME_DATA_ULPOADED, video.uploaded ? 1 : 0);
		values.put(Video.COLUMN_NAME_SERVER_ID, video.serverId);
		// Which row to update, based on the ID
		String selection = Video.COLUMN_NAME_ID + " = ?";
		String[] selectionArgs = { "" + video.interalId };
		if (dbWrite.update(Video.TABLE_NAME, values, selection, selectionArgs) > 1) { throw new RuntimeException("Unexpected condition"); }
		dbWrite.close();
	}
	
	/**
	 * Stores upload progress and the server id, leaving the uploaded flag unchanged.
	 */
	public void setUploadedSize(VideoActivity.Video video) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Video.COLUMN_NAME_ULPOADED_SIZE, video.uploadedSize);
		values.put(Video.COLUMN_NAME_SERVER_ID, video.serverId);
		// Which row to update, based on the ID
		String selection = Video.COLUMN_NAME_ID + " = ?";
		String[] selectionArgs = { "" + video.interalId };
		if (dbWrite.update(Video.TABLE_NAME, values, selection, selectionArgs) > 1) { throw new RuntimeException("Unexpected condition"); }
		dbWrite.close();
	}
	
	/**
	 * Soft delete: the row stays and is returned by getUserDeletedVideoList until deleteVideo
	 * removes it.
	 */
	public void setDeleted(VideoActivity.Video video) {
		SQLiteDatabase dbWrite = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Video.COLUMN_NAME_DELETED, 1);
		// Which row to update, based on the ID
		String selection = Video.COLUMN_NAME_ID + " = ?";
		String[] selectionArgs = { "" + video.interalId };
		if (dbWrite.update(Video.TABLE_NAME, values, selection, selectionArgs) > 1) { throw new RuntimeException("Unexpected condition"); }
		dbWrite.close();
	}
	
	/**
	 * True only for a non-deleted row matching both the local id and the user. A soft-deleted row
	 * with the same id counts as absent.
	 */
	public boolean videoExists(long interalId, long userId) {
		SQLiteDatabase dbRead = this.getReadableDatabase();

		String[] projection = {
			    Video.COLUMN_NAME_ID,
			    Video.COLUMN_NAME_SERVER_ID
		};

		String selection = Video.COLUMN_NAME_ID + " = ? "
				+ " AND " + Video.COLUMN_NAME_DELETED + " = 0 AND " + Video.COLUMN_NAME_USER_ID + " = ?";
		String[] selectionArgs = { String.valueOf(interalId), String.valueOf(userId) };
		Cursor c = dbRead.query(
				Video.TABLE_NAME,  // The table to query
			    projection,               // The columns to return
			    selection,                                // The columns for the WHERE clause
			    selectionArgs,                            // The values for the WHERE clause
			    null,                                     // don't group the rows
			    null,                                     // don't filter by row groups
			    null                                 // The sort order
		);
		boolean result = c.getCount() > 0;
		c.close();
		dbRead.close();
		return result;
	}
}
