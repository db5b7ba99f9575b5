/*
 * Stores a mobile plan's allowances, the text-message capture settings, the current usage counters
 * and captured text messages in a local SQLite database. initialize must be called first; it opens
 * the writable database through the nested helper, which creates the four tables on first use.
 * Every read or write checks the shared db field and returns null, false, zero or an empty bean
 * while it is unset. The plan, capture-settings and usage tables each hold one row, because the
 * setters update in place when a row exists and insert otherwise. Text-character totals are summed
 * from stored messages dated within the current usage period, and closeDataSource releases the
 * connection so a later initialize can reopen it.
 */
package com.veltatia.android.api.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IResourceUsageTrackerStoreAPI;
import com.veltatia.android.beans.PlanInformation;
import com.veltatia.android.beans.ResourceUsageBean;
import com.veltatia.android.beans.TextMessage;
import com.veltatia.android.beans.TextMessageCaptureConfiguration;
import com.veltatia.android.utils.Logger;

/**
 * This class is a data access object for resource usage tracker data on the
 * platform This class hides implementation details about how the data is stored
 * from the rest of the system.
 */

public class ResourceUsageTrackerStoreAPI implements
		IResourceUsageTrackerStoreAPI {

	private static final String DATABASE_NAME = "ResourceUsageTrackerDb";
	/**
	 * Raising this makes the helper's onUpgrade run, which drops every table with its data before
	 * recreating them empty.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String CREATE_TABLE_PlanInformation = "CREATE TABLE PlanInformation ( VoiceMinutesAllowed integer, DataBytesAllowed integer, TextCharactersAllowed integer, ResetMonthly integer, ResetNumberOfDays integer, AlertPercentage integer, QueryPeriodInMinutes integer); ";
	private static final String CREATE_TABLE_ResourceUsage = "CREATE TABLE ResourceUsage ( StartDate integer, StartDataBytesSent integer, StartDataBytesReceived integer, VoiceMinutesOutgoing integer, VoiceMinutesIncoming integer, DataBytesSent integer, DataBytesReceived integer, TextCharactersSent integer, TextCharactersReceived integer); ";
	private static final String CREATE_TABLE_TextMessageCaptureConfiguration = "CREATE TABLE TextMessageCaptureConfiguration ( SaveMessage integer, SaveSenderRecipient integer, SaveMessageContent integer, MessageContentLimit integer); ";
	private static final String CREATE_TABLE_TextMessage = "CREATE TABLE TextMessage ( SysTextMessageID integer primary key autoincrement, MessageDate integer, messageSize integer, isInbound integer, phoneNumber text, message text); ";
	/**
	 * These are spliced straight into the SQL in getTextCharacterCount and match the 1 or 0 that a
	 * boolean IsInbound value is stored as.
	 */
	private static final String TEXT_TYPE_INCOMING = "1";
	private static final String TEXT_TYPE_OUTGOING = "0";

	private static Logger logger = Logger
			.getLogger(ResourceUsageTrackerStoreAPI.class);

	/**
	 * Created by initialize and released by close together with db; this object owns both.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Null until initialize succeeds and again after closeDataSource; every data method tests it
	 * before touching the database.
	 */
	private SQLiteDatabase db;

	/**
	 * Empty Constructor
	 */
	public ResourceUsageTrackerStoreAPI() {
	}

	@Override
	public boolean saveTextMessage(TextMessage message) {
		long response = 0;
		// Nothing is stored, and false is returned, unless the database is open and the capture
		// configuration obtained from APIFactory has saving enabled.
		if (db != null
				&& APIFactory.getTextMessageCaptureConfiguration()
						.getSaveMessage()) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("MessageDate", message.getMessageDate());
			initialValues.put("MessageSize", message.getMessageSize());
			initialValues.put("IsInbound", message.getIsInbound());
			// Sender or recipient and the content are left out of the row, so they stay NULL, when
			// their settings are off. Date, size and direction are always kept, so character
			// counts still work.
			if (APIFactory.getTextMessageCaptureConfiguration()
					.getSaveSenderRecipient()) {
				initialValues.put("phoneNumber", message.getPhoneNumber());
			}
			if (APIFactory.getTextMessageCaptureConfiguration()
					.getSaveMessageContent()) {
				String tmpMessage = message.getMessage();
				int messageContentLimit = APIFactory
						.getTextMessageCaptureConfiguration()
						.getMessageContentLimit();
				// A limit of zero or less means the content is stored in full
				if (messageContentLimit > 0
						&& tmpMessage.length() > messageContentLimit) {
					// Example: with a limit of 10 and a 25-character message, only the first 10
					// characters are stored, while the size value put above is left unchanged.
					tmpMessage = tmpMessage
							.substring(0, messageContentLimit);
				}
				initialValues.put("message", tmpMessage);
			}
			try {
				// insertOrThrow returns the new row id, so a successful insert yields a positive
				// value and true. A failure is logged and leaves 0, which gives false.
				response = db.insertOrThrow("TextMessage", null, initialValues);
			} catch (Exception ex) {
				logger.error(ex);
			}
		}
		return response > 0;
	}

	@Override
	public PlanInformation getPlanInformation() {
		// Returns null when the database is closed, the table has no row, or reading fails, so
		// callers must handle a missing plan.
		PlanInformation planInformation = null;
		if (db != null) {
			String query = "SELECT VoiceMinutesAllowed,  DataBytesAllowed,  TextCharactersAllowed,  ResetMonthly,  ResetNumberOfDays,  AlertPercentage,  QueryPeriodInMinutes FROM PlanInformation";
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(query, null);
				if (cursor != null && cursor.getCount() > 0) {
					planInformation = new PlanInformation();
					// Only the first row is read, which relies on setPlanInformation keeping a
					// single row.
					cursor.moveToFirst();
					planInformation.setVoiceMinutesAllowed(cursor.getInt(0));
					planInformation.setDataBytesAllowed(cursor.getLong(1));
					planInformation.setTextCharactersAllowed(cursor.getLong(2));
					// Booleans are stored as 1 or 0, so any other stored value reads back as
					// false.
					planInformation
							.setResetMonthly(cursor.getInt(3) == 1 ? true
									: false);
					planInformation.setResetNumberOfDays(cursor.getInt(4));
					planInformation.setAlertPercentage(cursor.getInt(5));
					planInformation.setQueryPeriodMinutes(cursor.getInt(6));
				}
			} catch (Exception ex) {
				planInformation = null;
				logger.error(ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return planInformation;
	}

	@Override
	public boolean setPlanInformation(PlanInformation planInformation) {
		long response = 0;
		if (db != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("VoiceMinutesAllowed",
					planInformation.getVoiceMinutesAllowed());
			initialValues.put("DataBytesAllowed",
					planInformation.getDataBytesAllowed());
			initialValues.put("TextCharactersAllowed",
					planInformation.getTextCharactersAllowed());
			initialValues.put("ResetMonthly", planInformation.getResetMonthly());
			initialValues.put("ResetNumberOfDays",
					planInformation.getResetNumberOfDays());
			initialValues.put("AlertPercentage",
					planInformation.getAlertPercentage());
			initialValues.put("QueryPeriodInMinutes",
					planInformation.getQueryPeriodMinutes());

			try {
				Cursor cursor = null;
				String query = "SELECT VoiceMinutesAllowed FROM PlanInformation";
				// The probe decides between update and insert so the table keeps one row. The
				// first call inserts and returns row id 1. Later calls update every row with no
				// WHERE clause and return the number of rows changed, normally 1, so both paths
				// report true.
				cursor = db.rawQuery(query, null);
				if (cursor.getCount() > 0) {
					response = db.update("PlanInformation", initialValues, null,
							null);
				} else {
					response = db.insertOrThrow("PlanInformation", null,
							initialValues);
				}
				cursor.close();
			} catch (Exception ex) {
				logger.error(ex);
			}
		}
		return response > 0;
	}

	@Override
	public TextMessageCaptureConfiguration getTextMessageCaptureConfiguration() {
		// Returns null when the database is closed, no configuration row exists yet, or reading
		// fails.
		TextMessageCaptureConfiguration textMessageCaptureConfiguration = null;
		if (db != null) {
			String query = "SELECT SaveMessage,  SaveSenderRecipient,  SaveMessageContent,  MessageContentLimit FROM TextMessageCaptureConfiguration";
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(query, null);
				if (cursor != null && cursor.getCount() > 0) {
					textMessageCaptureConfiguration = new TextMessageCaptureConfiguration();
					cursor.moveToFirst();
					// Each flag is true only when its stored value is exactly 1.
					textMessageCaptureConfiguration
							.setSaveMessage(cursor.getInt(0) == 1 ? true
									: false);
					textMessageCaptureConfiguration
							.setSaveSenderRecipient(cursor.getInt(1) == 1 ? true
									: false);
					textMessageCaptureConfiguration
							.setSaveMessageContent(cursor.getInt(2) == 1 ? true
									: false);
					textMessageCaptureConfiguration
							.setMessageContentLimit(cursor.getInt(3));
				}
				cursor.close();
			} catch (Exception ex) {
				textMessageCaptureConfiguration = null;
				logger.error(ex);
			}
		}
		return textMessageCaptureConfiguration;
	}

	@Override
	public boolean setTextMessageCaptureConfiguration(
			TextMessageCaptureConfiguration textMessageCaptureConfiguratioIn) {
		long response = 0;
		if (db != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("SaveMessage",
					textMessageCaptureConfiguratioIn.getSaveMessage());
			initialValues.put(
					"SaveSenderRecipient",
					textMessageCaptureConfiguratioIn.getSaveSenderRecipient());
			initialValues.put("SaveMessageContent",
					textMessageCaptureConfiguratioIn.getSaveMessageContent());
			initialValues.put("MessageContentLimit",
					textMessageCaptureConfiguratioIn.getMessageContentLimit());

			try {
				Cursor cursor = null;
				String query = "SELECT SaveMessage FROM TextMessageCaptureConfiguration";
				// Same single-row upsert as setPlanInformation: insert on the first call,
				// overwrite the one row afterwards.
				cursor = db.rawQuery(query, null);
				if (cursor.getCount() > 0) {
					response = db.update("TextMessageCaptureConfiguration",
							initialValues, null, null);
				} else {
					response = db.insertOrThrow(
							"TextMessageCaptureConfiguration", null,
							initialValues);
				}
				cursor.close();

			} catch (Exception ex) {
				logger.error(ex);
			}
		}
		return response > 0;
	}

	@Override
	public ResourceUsageBean getResourceUsage() {
		// Unlike the other getters, this always returns a bean. A fresh default one is returned
		// when the database is closed or the table is empty; after a read failure the bean is
		// replaced, discarding any fields already copied.
		ResourceUsageBean resourceUsage = new ResourceUsageBean();
		if (db != null) {
			String query = "SELECT StartDate,  StartDataBytesSent,  StartDataBytesReceived,  VoiceMinutesOutgoing,  VoiceMinutesIncoming,  DataBytesSent,  DataBytesReceived,  TextCharactersSent,  TextCharactersReceived FROM ResourceUsage";
			try {
				Cursor cursor = db.rawQuery(query, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					resourceUsage.setStartDate(cursor.getLong(0));
					resourceUsage.setStartDataBytesSent(cursor.getLong(1));
					resourceUsage.setStartDataBytesReceived(cursor.getLong(2));
					resourceUsage.setVoiceMinutesOutgoing(cursor.getInt(3));
					resourceUsage.setVoiceMinutesIncoming(cursor.getInt(4));
					resourceUsage.setDataBytesSent(cursor.getLong(5));
					resourceUsage.setDataBytesReceived(cursor.getLong(6));
					resourceUsage.setTextCharactersSent(cursor.getLong(7));
					resourceUsage.setTextCharactersReceived(cursor.getLong(8));
				}
				cursor.close();
			} catch (Exception ex) {
				resourceUsage = new ResourceUsageBean();
				logger.error(ex);
			}
		}
		return resourceUsage;
	}

	@Override
	public boolean setResourceUsage(ResourceUsageBean resourceUsage) {
		long response = 0;
		if (db != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("StartDate", resourceUsage.getStartDate());
			initialValues.put("StartDataBytesSent",
					resourceUsage.getStartDataBytesSent());
			initialValues.put("StartDataBytesReceived",
					resourceUsage.getStartDataBytesReceived());
			initialValues.put("VoiceMinutesOutgoing",
					resourceUsage.getVoiceMinutesOutgoing());
			initialValues.put("VoiceMinutesIncoming",
					resourceUsage.getVoiceMinutesIncoming());
			initialValues.put("DataBytesSent",
					resourceUsage.getDataBytesSent());
			initialValues.put("DataBytesReceived",
					resourceUsage.getDataBytesReceived());
			initialValues.put("TextCharactersSent",
					resourceUsage.getTextCharactersSent());
			initialValues.put("TextCharactersReceived",
					resourceUsage.getTextCharactersReceived());

			try {
				Cursor cursor = null;
				String query = "SELECT StartDate FROM ResourceUsage";
				// Same single-row upsert. Because the update has no WHERE clause, StartDate is
				// overwritten too, which moves the period window that getTextCharacterCount
				// filters on.
				cursor = db.rawQuery(query, null);
				if (cursor.getCount() > 0) {
					response = db.update("ResourceUsage", initialValues, null,
							null);
				} else {
					response = db.insertOrThrow("ResourceUsage", null,
							initialValues);
				}
				cursor.close();

			} catch (Exception ex) {
				logger.error(ex);
			}
		}
		return response > 0;
	}

	@Override
	public long getTextCharacterCount(boolean isIncoming) {
		// Selects which direction's messages are summed.
		String isIncomingStr = isIncoming ? TEXT_TYPE_INCOMING
				: TEXT_TYPE_OUTGOING;
		long textCharacterCount = 0;
		if (db != null) {
			// Counts only messages dated on or after the current usage period start
			String query = "SELECT SUM(MessageSize) AS TextCharacterCount "
					+ " FROM TextMessage JOIN ResourceUsage ON 1 = 1 "
					+ " WHERE IsInbound = " + isIncomingStr + "    "
					+ " AND TextMessage.MessageDate >= ResourceUsage.StartDate ";
			try {
				// The JOIN ON 1 = 1 pairs every message with the single ResourceUsage row so its
				// StartDate can be compared; with no usage row, nothing joins. An aggregate query
				// returns one row even when nothing matches, so the count check passes and column
				// 0 holds the SUM.
				Cursor cursor = db.rawQuery(query, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					textCharacterCount = cursor.getLong(0);
				}
				cursor.close();

			} catch (Exception ex) {
				logger.error(ex);
			}
		}
		return textCharacterCount;
	}

	/**
	 * Initializes the data access object
	 * 
	 * @param context
	 * @return true if properly initialized, otherwise false
	 * @throws SQLException
	 */
	public boolean initialize(Context context) throws SQLException {
		// Returns true at once if already open. The first getWritableDatabase call creates the
		// database file and runs the helper's onCreate. A SQLiteException is logged and gives
		// false, leaving db null so every data method stays inert.
		boolean result = false;
		if (db != null) {
			result = true;
		} else {
			dbHelper = new DatabaseHelper(context);
			try {
				db = dbHelper.getWritableDatabase();
				result = true;
			} catch (SQLiteException sqle) {
				logger.error(sqle);
			}
		}
		return result;
	}

	/**
	 * Release resources for the data access object
	 */
	public  void closeDataSource() {
		// Delegates to the private close, which needs initialize to have succeeded so that both
		// fields are set.
		close();
	}

	/**
	 * Nulling both fields after closing lets a later initialize build a new helper and reopen the
	 * database.
	 */
	private void close() {
		db.close();
		dbHelper.close();
		db = null;
		dbHelper = null;
	}

	/**
	 * This class creates or upgrades the resource usage tracker store
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Passes the file name and version that the framework compares with the stored database to
		 * choose between onCreate and onUpgrade.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All four statements share one try, so if one fails the exception is logged and the
			// tables after it are not created.
			try {
				db.execSQL(CREATE_TABLE_PlanInformation);
				db.execSQL(CREATE_TABLE_TextMessageCaptureConfiguration);
				db.execSQL(CREATE_TABLE_TextMessage);
				db.execSQL(CREATE_TABLE_ResourceUsage);

			} catch (Exception ex) {
				logger.error(ex);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every table is dropped whatever the old and new versions are, so an upgrade discards
			// all stored plan, settings, usage and message data before the empty schema is
			// recreated.
			db.execSQL("DROP TABLE IF EXISTS PlanInformation;");
			db.execSQL("DROP TABLE IF EXISTS TextMessageCaptureConfiguration;");
			db.execSQL("DROP TABLE IF EXISTS TextMessage;");
			db.execSQL("DROP TABLE IF EXISTS ResourceUsage;");
			onCreate(db);
		}
	}
}
