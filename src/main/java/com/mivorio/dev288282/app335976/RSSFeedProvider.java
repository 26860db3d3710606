/*
 * Stores RSS channels and their entries in a SQLite database and serves them through content URIs
 * for channel lists, single channels, entry lists, single entries and per-channel entry lists.
 * DatabaseHelper creates or migrates the two tables, and each time it is constructed it prunes
 * channels that have many entries; the provider creates that helper once, in getSQLiteOpenHelper.
 * performInsert deduplicates instead of blindly adding rows: channels match on title and link, and
 * entries match on guid or on title and thumbnail, so an existing row may be updated instead.
 * Query, update and delete map each URI to a table plus an _id or channel_id filter, and openFile
 * serves the file whose path an entry keeps in _data.
 */
package com.mivorio.dev288282.app335976;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
	private static final UriMatcher uriMatcher;
	private static HashMap<String, String> channelProjection;
	private static HashMap<String, String> entryProjection;
	/**
	 * Static, so every provider instance shares it; the DatabaseHelper constructor sets it, and
	 * performInsert and deleteThumbnails read it.
	 */
	private static File thumbnailDir;

	static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 4 is the schema onCreate builds; onUpgrade receives this number as
			// newVersion.
			super(context, "rssfeed.db", null, 4);
			// Must be set before trimOldEntries, because getWritableDatabase there may run
			// onUpgrade, and onUpgrade's drop path calls deleteThumbnails, which reads this
			// directory.
			RSSFeedProvider.thumbnailDir = context.getExternalCacheDir();
			// Runs on every helper construction, so pruning happens when the provider first opens
			// the database.
			trimOldEntries();
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// A fresh database gets the full version 4 entry schema, including the columns that
			// onUpgrade adds one by one; _data holds the thumbnail file path that openFile reads.
			db.execSQL("CREATE TABLE rssfeed_channel ("
				   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				   + "title TEXT UNIQUE,"
				   + "link TEXT UNIQUE,"
				   + "last_update TEXT"
				   + ");");
			db.execSQL("CREATE TABLE rssfeed_entry ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "channel_id INTEGER,"
					+ "title TEXT,"
					+ "description TEXT,"
					+ "summary TEXT,"
					+ "content TEXT,"
					+ "link TEXT,"
					+ "pubdate TEXT,"
					+ "updated TEXT,"
					+ "author TEXT,"
					+ "thumb TEXT,"
					+ "has_been_read boolean,"
					+ "media_link TEXT,"
					+ "guid TEXT,"
					+ "last_update TEXT,"
					+ "_data TEXT"
					+ ");");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			assert newVersion == 4;
			// Old versions 1 to 3 fall through the cases below and add each later column in order,
			// e.g. from 2 it adds guid and then last_update; version 4 returns with nothing to do.
			if (newVersion == 4 && oldVersion>0 && oldVersion<=4) {
				switch (oldVersion) {
					case 1:
						// A failed ALTER is ignored, so one column that already exists does not
						// stop the later columns from being added.
						try {
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
						} catch (SQLException e) {
						}
					case 2:
						try {
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
						} catch (SQLException e) {
						}
					case 3:
						try {
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
						} catch (SQLException e) {
						}
					case 4:
						return;
				}
				return;
			}
			// Reached only for an old version outside 1 to 4 or a new version other than 4; all
			// channels, entries and thumbnail files are lost.
			db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
			db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
			deleteThumbnails();
			onCreate(db);
		}

		private static void deleteThumbnails() {
			File dir = RSSFeedProvider.thumbnailDir;
			// If the cache directory is not a directory, no files are removed.
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					new File(thumbnailDir, children[i]).delete();
				}
			}
		}

		/**
		 * For each channel holding more than 200 entries, deletes every entry after the 100 newest
		 * by pubdate, along with the files named in their _data. For example, 250 entries leaves
		 * 100 and removes 150, while a channel with 180 entries is left unchanged.
		 */
		private void trimOldEntries() {
			Cursor cursor = null;
			final int MAX_ENTRIES_TO_KEEP = 100;

			SQLiteDatabase db = getWritableDatabase();
			Cursor dataCursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				do {
					// Column 0 is _id in the channel table schema.
					long channelId = dataCursor.getLong(0);
					long entryCount;
					SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + String.valueOf(channelId));
					entryCount = stmt.simpleQueryForLong();
					if (entryCount > MAX_ENTRIES_TO_KEEP*2) {
						// LIMIT -1 OFFSET 100 selects all rows after the first 100 in descending
						// pubdate text order; the files are deleted before the rows so that their
						// paths can still be read.
						cursor = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET " + String.valueOf(MAX_ENTRIES_TO_KEEP) + ")", null);
						if (cursor.moveToFirst()) {
							do {
								int index = cursor.getColumnIndex("_data");
								// A result without a _data column skips the file deletion, but the
								// rows are still deleted below.
								if (index!=-1) {
									String data = cursor.getString(index);
									File file = new File(data);
									if (file.exists()) {
										file.delete();
									}
								}
							} while (cursor.moveToNext());
						}

						//delete the old entries
						db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET " + String.valueOf(MAX_ENTRIES_TO_KEEP) + ")");
					}
				} while (dataCursor.moveToNext());
			}
			if (dataCursor != null) {
				dataCursor.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private DatabaseHelper databaseHelper; 

	@Override
	public final SQLiteOpenHelper getSQLiteOpenHelper(Context context) {
		// Builds the helper once; later calls return the same instance and ignore the context
		// passed.
		if (databaseHelper==null) {
			databaseHelper = new DatabaseHelper(context);
		}

		return databaseHelper;
	}

	/*
	 * returns channelId if found, or null if not found
	 */
	private static Long findChannelId(SQLiteDatabase db, String title, String link) {
		Long ret = null;
		Cursor c = null;
		try {
			// Title and link must both match; column 0 of the channel table is _id.
			c = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[] {title, link});
			if (c.moveToFirst()) {
				ret = c.getLong(0);
			}
		} finally {
			if (c!=null) {
				c.close();
			}
		}
		return ret;
	}

	/*
	 * return map of attributes for entry if found or null if not found
	 */
	private static Map<String, String> findEntry(SQLiteDatabase db, long channelId, String guid, String title) {
		HashMap<String, String> ret = null;
		Cursor c = null;
		// An entry without a guid skips this lookup, so performInsert falls back to
		// findEntryByThumb.
		if (guid==null || guid.length()==0) {
			return null;
		}
		try {
			ArrayList<String> params = new ArrayList<String>();
			params.add(guid);
			params.add(Long.toString(channelId));
			String query = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
			// Title narrows the match only when given; performInsert always supplies one.
			if (title!=null) {
				params.add(title);
				query = query + " AND title=?";
			}

			c = db.rawQuery(query, params.toArray(new String[params.size()]));
			if (c.moveToFirst()) {
				Long id = c.getLong(0);
				ret = new HashMap<String, String>();
				ret.put("_id", Long.toString(id));
				ret.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));
				// Every column after _id is copied as a string keyed by its column name, so
				// hasChanged can compare it by name.
				for (int i=1; i<c.getColumnCount(); i++) {
					ret.put(c.getColumnName(i), c.getString(i));
				}
			}
		} finally {
			if (c!=null) {
				c.close();
			}
		}
		return ret;
	}

	/*
	 * return map of attributes for entry if found or null if not found
	 */
	private static Map<String, String> findEntryByThumb(SQLiteDatabase db, long channelId, String title, String pubdate, String thumb) {
		HashMap<String, String> ret = null;
		Cursor c = null;
		try {
			ArrayList<String> params = new ArrayList<String>();
			params.add(title);
			params.add(Long.toString(channelId));
			params.add(thumb);
			// Because performInsert defaults thumb to an empty string, two entries with no
			// thumbnail, the same title and the same channel also match here.
			String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
			if (pubdate!=null) {
				params.add(pubdate);
				query = query + " AND pubdate=?";
			}

			c = db.rawQuery(query, params.toArray(new String[params.size()]));
			if (c.moveToFirst()) {
				Long id = c.getLong(0);
				ret = new HashMap<String, String>();
				ret.put("_id", Long.toString(id));
				ret.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));
				for (int i=1; i<c.getColumnCount(); i++) {
					ret.put(c.getColumnName(i), c.getString(i));
				}
			}
		} finally {
			if (c!=null) {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Returns true if any listed field differs. Two non-null values are compared with equals, so a
	 * value in ContentValues that is not a String never equals the stored string. When either
	 * value is null, the field counts as changed only if the other is not null: stored "a" against
	 * a missing value is a change, but both missing is not.
	 */
	private static boolean hasChanged(Map<String, String> original, ContentValues values, List<String> fields) {
		boolean changed = false;
		for (String field : fields) {
			Object storedValue = original.get(field);
			Object newValue = values.get(field);
			if (storedValue!=null && newValue!=null) {
				if (!storedValue.equals(newValue)) {
					changed = true;
				}
			} else {
				if (storedValue!=newValue) {
					changed = true;
				}
			}
		}
		return changed;
	}

	@Override
	public final Uri performInsert(Uri uri, ContentValues initialValues) {
		Boolean hasDateValue = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
		// has_date defaults to true when it is absent.
		boolean hasDate = hasDateValue==null?true:hasDateValue;
		ContentValues values;
		if (initialValues != null) {
			// Works on a copy, so removing has_date and adding defaults does not alter the
			// caller's ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		if (values.containsKey("has_date")) {
			// has_date is not a table column, so it must be removed before any insert or update.
			values.remove("has_date");
		}

		int match = uriMatcher.match(uri);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		switch (match) {
			case MATCH_CHANNELS: {
				if (!values.containsKey("title")) {
					values.put("title", Resources.getSystem().getString(android.R.string.untitled));
				}
				if (!values.containsKey("link")) {
					values.put("link", "");
				}
				if (!values.containsKey("last_update")) {
					values.put("last_update", "");
				}

				//check if this already exists
				Long channelId = findChannelId(db, (String) values.get("title"), (String) values.get("link"));

				// An existing channel is returned unchanged, with no write and no notification.
				if (channelId==null) {
					long rowId = db.insert("rssfeed_channel", "title", values);
					if (rowId < 0) {
						throw new IllegalStateException("could not insert content values: " + String.valueOf(values));
					}

					Uri channelUri = ContentUris.withAppendedId(RssContract.Channels.CONTENT_URI, rowId);
					assert channelUri!=null;
					notifyChange(channelUri);

					return channelUri;
				} else {
					Uri channelUri = ContentUris.withAppendedId(RssContract.Channels.CONTENT_URI, channelId);
					return channelUri;
				}
			}
			case MATCH_ENTRIES: {
				// Every entry column except author and _data gets a default, so the later lookups
				// and comparisons see non-null values for these fields.
				if (!values.containsKey("channel_id")) {
					values.put("channel_id", 0);
				}
				if (!values.containsKey("title")) {
					values.put("title", Resources.getSystem().getString(android.R.string.untitled));
				}
				if (!values.containsKey("description")) {
					values.put("description", "");
				}
				if (!values.containsKey("summary")) {
					values.put("summary", "");
				}
				if (!values.containsKey("content")) {
					values.put("content", "");
				}
				if (!values.containsKey("link")) {
					values.put("link", "");
				}
				if (!values.containsKey("pubdate")) {
					values.put("pubdate", DateUtils.getCurrentDate());
				}
				if (!values.containsKey("updated")) {
					values.put("updated", "");
				}
				if (!values.containsKey("thumb")) {
					values.put("thumb", "");
				}
				if (!values.containsKey("has_been_read")) {
					values.put("has_been_read", Boolean.FALSE);
				}
				// True only when the caller supplied a non-empty updated value.
				boolean hasUpdateData = !values.get("updated").equals("");

				if (!values.containsKey("media_link")) {
					values.put("media_link", "");
				}

				if (!values.containsKey("guid")) {
					values.put("guid", "");
				}

				// A missing or empty last_update is replaced with the current date.
				if (!values.containsKey("last_update") || values.get("last_update").equals("")) {
					values.put("last_update", DateUtils.getCurrentDate());
				}

				Long channelId = (Long) values.get("channel_id");
				String title = (String) values.get("title");
				String guid = (String) values.get("guid");
				String thumb = (String) values.get("thumb");

				//check if this already exists
				Map<String, String> existingEntryMap = findEntry(db, channelId, guid, title);
				if (existingEntryMap==null) {
					//check if something with the same thumb already exists
					String pubdate = hasDate ? (String) values.get("pubdate") : null;
					existingEntryMap = findEntryByThumb(db, channelId, title, pubdate, thumb);
				}

				if (existingEntryMap==null) {
					try {
						// The row is inserted first, because the thumbnail file name needs the new
						// row id.
						long rowId = db.insert("rssfeed_entry", "title", values);
						if (rowId < 0) {
							throw new IllegalStateException("could not insert content values: " + String.valueOf(values));
						}

						Uri entryUri = ContentUris.withAppendedId(RssContract.Entries.CONTENT_URI, rowId);
						assert entryUri!=null;

						//store the thumbnail path
						if (thumb!=null && !thumb.equals("")) {
							File dir = thumbnailDir;
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// For example, row 42 gets thumb_42.bmp in thumbnailDir; only the path
							// is stored here, and no file is created.
							String path = "thumb_" + rowId + ".bmp";
							File file = new File(dir, path);
							values.put("_data", file.getPath());
						} else {
							values.put("_data", "");
						}

						// A second write stores _data, which openFile later reads through
						// openFileHelper.
						db.update("rssfeed_entry", values, "_id=?", new String[] {String.valueOf(rowId)});
						notifyChange(entryUri);

						return entryUri;
					} catch (Exception e) {
						e.getMessage();
					}
				}

				//the entry already exists, see if it has to be updated
				Long rowId = null;
				if (existingEntryMap!=null) {
					String id = existingEntryMap.get("_id");
					rowId = id==null ? null : Long.parseLong(id);
				}
				// When the feed supplies an updated date, the stored row is overwritten, and
				// listeners are notified only if that date string changed.
				if (hasUpdateData && rowId!=null) {
					//check if the update date has changed
					String existingDataUpdate = existingEntryMap.get("updated");
					String newDataUpdate = (String) values.get("updated");
					Uri entryUri = ContentUris.withAppendedId(RssContract.Entries.CONTENT_URI, rowId);
					assert entryUri!=null;
					// All values are written, including defaults such as has_been_read false when
					// the caller did not supply one.
					db.update("rssfeed_entry", values, "_id=?", new String[] {String.valueOf(rowId)});

					//check if they are still same
					if (existingDataUpdate!=null && existingDataUpdate.equals(newDataUpdate)) {
						//not really changed, don't notify anyone
					} else {
						notifyChange(entryUri);
					}
					return entryUri;
				}
				List<String> listOfFieldsThatMeanDataIsChanged = Arrays.asList(
					"title",
					"pubdate",
					"updated",
					"thumb",
					"media_link");
				// A difference in any of these fields both rewrites the row and notifies.
				boolean mustNotifyDataChanged = hasChanged(existingEntryMap, values, listOfFieldsThatMeanDataIsChanged);
				//ok, at least update the other fields
				boolean mustUpdate = mustNotifyDataChanged;
				if (mustUpdate==false) {
					// These fields are checked only when the first list shows no change; a
					// difference here rewrites the row without notifying.
					List<String> listOfFieldsUpdateMustTreatAsChange = Arrays.asList(
						"description",
						"summary",
						"content",
						"link",
						"author",
						"last_update"
					);
					mustUpdate = hasChanged(existingEntryMap, values, listOfFieldsUpdateMustTreatAsChange);
				}
				Uri entryUri = ContentUris.withAppendedId(RssContract.Entries.CONTENT_URI, rowId);
				if (!mustUpdate) {
					//nothing else to do
				} else {
					db.update("rssfeed_entry", values, "_id=?", new String[] {String.valueOf(rowId)});
					//have to check what to notify
					if (mustNotifyDataChanged) {
						notifyChange(entryUri);
					}
				}

				assert entryUri!=null;
				return entryUri;
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public final int performDelete(Uri uri, String where, String[] whereArgs) {
		int count;

		SQLiteDatabase db = openHelper.getWritableDatabase();
		String table;
		switch (uriMatcher.match(uri)) {
			case MATCH_CHANNELS:
				table = "rssfeed_channel";
				break;
			case MATCH_CHANNEL:
				where = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                table = "rssfeed_channel";
				break;
			case MATCH_ENTRIES:
				table = "rssfeed_entry";
				break;
			case MATCH_ENTRY:
				where = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
				table = "rssfeed_entry";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Removes rows only; thumbnail files named in _data stay on disk.
		count = db.delete(table, where, whereArgs);
		// Notifies on the given URI even when no row was deleted.
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case MATCH_CHANNELS:
				return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
			case MATCH_CHANNEL:
				return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
			case MATCH_ENTRIES:
				return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
			// A per-channel entry list has the same directory type as the full entry list.
			case MATCH_ENTRIES_LIST:
				return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
			case MATCH_ENTRY:
				return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public final int performUpdate(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String table;
		switch (uriMatcher.match(uri)) {
			case MATCH_ENTRY:
				where = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
				table = "rssfeed_entry";
				break;
			case MATCH_CHANNEL:
				where = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
				table = "rssfeed_channel";
				break;
			case MATCH_ENTRIES:
				table = "rssfeed_entry";
				break;
			case MATCH_CHANNELS:
				table = "rssfeed_channel";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		count = db.update(table, values, where, whereArgs);
		// Notifies on the given URI even when the count is 0.
		notifyChange(uri);
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (uriMatcher.match(uri)!=MATCH_ENTRY) {
			throw new IllegalArgumentException("openFile only supported for entry id");
		}

		ParcelFileDescriptor pfd = null;
		try {
			// openFileHelper reads the _data column of this entry row and opens that path, so an
			// entry with an empty _data cannot be opened.
			pfd = openFileHelper(uri, mode);
		} catch (FileNotFoundException e) {
			// The exception is thrown again without the original message.
			throw new FileNotFoundException();
		}
	    return pfd;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;

		switch (uriMatcher.match(uri)) {
			case MATCH_CHANNELS:
				qb.setTables("rssfeed_channel");
				// With a projection map set, SQLiteQueryBuilder rejects requested columns that are
				// not in the map.
				qb.setProjectionMap(channelProjection);
				orderBy = null;
				break;
			case MATCH_CHANNEL:
				qb.setTables("rssfeed_channel");
				// Single-item URIs set no projection map, so any column can be requested.
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				orderBy = null;
				break;
			case MATCH_ENTRIES:
				qb.setTables("rssfeed_entry");
				qb.setProjectionMap(entryProjection);
				orderBy = "pubdate DESC";
				break;
			case MATCH_ENTRY:
				qb.setTables("rssfeed_entry");
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				orderBy = null;
				break;
			case MATCH_ENTRIES_LIST:
				qb.setTables("rssfeed_entry");
				// entrieslist/3 returns only the entries of channel 3, newest pubdate first by
				// default.
				qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
				qb.setProjectionMap(entryProjection);
				orderBy = "pubdate DESC";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderByParam = TextUtils.isEmpty(sortOrder) ? orderBy : sortOrder;

		// Get the database and run the query
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderByParam);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	private static final int MATCH_CHANNELS = 1;
	private static final int MATCH_CHANNEL = 2;
	private static final int MATCH_ENTRIES = 3;
	private static final int MATCH_ENTRY = 4;
	private static final int MATCH_ENTRIES_LIST = 5;
	private static final int MATCH_ENTRY_THUMB = 7;

	static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // All routes share one authority; the path shape picks the match code that the switches
        // above use.
        uriMatcher.addURI("com.mivorio.dev288282.app335976.provider.RSSFeed", "channels", MATCH_CHANNELS);
        uriMatcher.addURI("com.mivorio.dev288282.app335976.provider.RSSFeed", "channels/#", MATCH_CHANNEL);
        uriMatcher.addURI("com.mivorio.dev288282.app335976.provider.RSSFeed", "channels/#/icon", MATCH_ENTRY_THUMB);
        uriMatcher.addURI("com.mivorio.dev288282.app335976.provider.RSSFeed", "entries", MATCH_ENTRIES);
        uriMatcher.addURI("com.mivorio.dev288282.app335976.provider.RSSFeed", "entries/#", MATCH_ENTRY);
        uriMatcher.addURI("com.mivorio.dev288282.app335976.provider.RSSFeed", "entrieslist/#", MATCH_ENTRIES_LIST);

        // Identity maps: each exposed column name maps to itself.
        channelProjection = new HashMap<String, String>();
        channelProjection.put("_id", "_id");
        channelProjection.put("title", "title");
        channelProjection.put("last_update", "last_update");
        channelProjection.put("link", "link");

        entryProjection = new HashMap<String, String>();
        entryProjection.put("_id", "_id");
        entryProjection.put("channel_id", "channel_id");
        entryProjection.put("title", "title");
        entryProjection.put("description", "description");
        entryProjection.put("summary", "summary");
        entryProjection.put("content", "content");
        entryProjection.put("guid", "guid");
        entryProjection.put("link", "link");
        entryProjection.put("pubdate", "pubdate");
        entryProjection.put("updated", "updated");
        entryProjection.put("author", "author");
        entryProjection.put("thumb", "thumb");
        entryProjection.put("has_been_read", "has_been_read");
        entryProjection.put("last_update", "last_update");
        entryProjection.put("media_link", "media_link");
        entryProjection.put("_data", "_data");
    }
}
