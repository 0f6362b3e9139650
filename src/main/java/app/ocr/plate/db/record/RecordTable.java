/*
 * Defines the schema of the test record table and creates it through one lazily made shared
 * instance. OcrDatabase calls createTable when the database is first created, and again after it
 * drops the table on upgrade.
 */
package app.ocr.plate.db.record;

import android.database.sqlite.SQLiteDatabase;

public class RecordTable {
	public static final String TB_NAME = "TB_TestRecord";

	public static class Col {
		private static final String START_TIME = "start_time";
		private static final String API_ELAPSE = "recognize_api_elapse";
		private static final String TOTAL_ELAPSE = "recognize_total_elapse";
		private static final String CONTENT = "recognize_content";
		private static final String RESULT = "recognize_result";
		private static final String SDK_NAME = "sdkName";
		private static final String SDK_FUNC_FLAG = "sdkFuncFlag";
	}

	public static RecordTable instance;

	/**
	 * Synchronized, so threads that call it at the same time on first use still share a single
	 * instance.
	 */
	public static synchronized RecordTable getInstance() {
		if (instance == null) {
			instance = new RecordTable();
		}
		return instance;
	}

	public void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS makes a repeat call harmless, and start_time is the primary key, so two
		// rows with the same start time cannot both be stored.
		String sql = "CREATE TABLE IF NOT EXISTS " + TB_NAME + "(" +
				Col.START_TIME + " LONG,"
				+ Col.API_ELAPSE + " LONG,"
				+ Col.TOTAL_ELAPSE + " LONG,"
				+ Col.CONTENT + " TEXT,"
				+ Col.RESULT + " INT2,"
				+ Col.SDK_NAME + " VARCHAR(20),"
				+ Col.SDK_FUNC_FLAG + " INT,"
				+ "primary key(" + Col.START_TIME + "));";
		db.execSQL(sql);
	}

}
