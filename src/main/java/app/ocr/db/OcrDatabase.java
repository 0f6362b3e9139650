/*
 * Opens the app's SQLite database in a folder under the shared storage base path instead of the
 * app's data directory, and builds the paths for the result and per-day record folders.
 * Constructing OcrDatabase makes the open helper and at once opens a writable database, which runs
 * onCreate or onUpgrade on the calling thread. DatabaseContext rewrites the database path that
 * SQLiteOpenHelper asks for. An upgrade drops and recreates the record table, then clears both
 * result folders on a background thread.
 */
package app.ocr.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.LogUtils;
import app.ocr.plate.db.record.RecordTable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OcrDatabase {
	public SQLiteOpenHelper helper = null;
	public SQLiteDatabase database = null;

	public static OcrDatabase instance;

	public OcrDatabase() {
		helper = new OpenHelper();
		// getWritableDatabase creates the db folder through DatabaseContext.getDatabasePath and
		// runs any create or upgrade before the constructor returns.
		database = helper.getWritableDatabase();
	}

	public static String getBaseDir(){
		// The base path ends with a slash, so callers append folder names directly.
		return LogUtils.getStorageDir().getAbsolutePath() + File.separator + "sampleco/ocrdemo/";
	}

	public static String getResultDir(boolean isRight) {
		// For example, true gives the base path plus "right" and false gives the base path plus
		// "wrong".
		return getBaseDir() + (isRight ? "right" : "wrong");
	}

	/*获取指定日期的文件夹路径，如不存在则创建*/
	public static File getRecordDir(long time) {
		String dir = getBaseDir() + "record" + File.separator;
		// The pattern gives an eight-digit day folder name in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		dir += sdf.format(new Date(time));
		File d = new File(dir);
		if (!d.exists()) {
			d.mkdirs();
		}
		return d;
	}

	public class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper() {
			// The wrapping context sends "ocrdemo.db" to the base folder; raising the version from
			// 2 triggers onUpgrade.
			super(new DatabaseContext(LogUtils.appContext), "ocrdemo.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			RecordTable.getInstance().createTable(db);// 创建测试记录表
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 数据库版本升级
			if (newVersion > oldVersion) {
				RecordTable table = RecordTable.getInstance();
				// 删除测试记录表
				try {
					// The drop is caught so that a missing table does not stop the table from
					// being rebuilt.
					db.execSQL("drop table " + RecordTable.TB_NAME);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 重建测试记录表
				table.createTable(db);

				// 重新建表后删除识别结果
				new Thread() {
					@Override
					public void run() {
						File file = new File(getResultDir(true));
						if (file.exists()) {
							File[] files = file.listFiles();
							if (files != null) {
								for (File f : files) {
									f.delete();
								}
							}
						}
						file = new File(getResultDir(false));
						if (file.exists()) {
							File[] files = file.listFiles();
							if (files != null) {
								for (File f : files) {
									f.delete();
								}
							}
						}
					}
				}.start();
			}
		}
	}

	//把数据库文件保存到自定义目录，而不是默认的data目录
	public class DatabaseContext extends ContextWrapper {
		public DatabaseContext(Context base) {
			super(base);
		}

		@Override
		public File getDatabasePath(String name) {
			String data = getBaseDir() + "db/" + name;
			// The ".db" suffix is added only when missing, so "ocrdemo.db" stays as it is.
			if (!data.endsWith(".db")) {
				data = data + ".db";
			}
			File r = new File(data);
			// Creates the parent folders so that opening the database file can succeed on first
			// use.
			if (!r.getParentFile().exists()) {
				r.getParentFile().mkdirs();
			}
			return r;
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
			// Opens the file at the redirected path; the mode and factory arguments are not passed
			// on.
			return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
												   DatabaseErrorHandler errorHandler) {
			return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
		}
	}

}
