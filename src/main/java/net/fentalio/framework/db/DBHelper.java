/*
 * Provides static SQLite access through one shared SQLiteOpenHelper, which init creates once from
 * an Application, a database name and a version. Query methods build a Cursor either by
 * String.format substitution or by binding string arguments. The cursor-reading methods turn that
 * cursor into a string, list or map and close it in a finally block. Writes go through the execSQL
 * variants, which report the changes() count. A shared nesting counter lets transactional calls
 * nest, so only the outermost level begins, marks and ends the real SQLite transaction. The nested
 * helper builds the schema from asset scripts and upgrades it one version at a time.
 */
package net.fentalio.framework.db;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

@SuppressWarnings({"WeakerAccess","JavadocReference"})
public class DBHelper {
	private static final String TAG="DBHelper";
	/**
	 * 事务嵌套计数（beginTransaction与endTransaction成对调用时记录当前是第几层），同时作为事务锁
	 */
	private static final AtomicInteger mTransactionCountAndLocker = new AtomicInteger(0);
	private static final Object mLocker = new Object();
	@SuppressLint("StaticFieldLeak")
	private static Application mContext=null;
	@SuppressLint("StaticFieldLeak")
	private static DBOpenHelper sOpenHeler=null;

	// Only getDebugMode and setDebugMode read or write this flag; nothing in this class branches
	// on it.
	private static boolean DEBUG_MODE = false;

	/**
	 * 事务开始
	 * ①如果未开启事务,则计数器增加为1,并且开启事务;
	 * ②如果已开启事务,则计数器+1,且事务不受影响;
	 * 与 endTransaction 成对出现
	 */
	private  static void beginTransaction() {
		getCallerMethodInfo();
		// The lock covers the increment and the conditional begin together, so no other thread's
		// transactional step can run between the count reaching 1 and the SQLite begin. Example:
		// runInTransaction calling insertOrReplaceMultiRows moves the count 0→1 with a real begin,
		// then 1→2 with no SQLite call.
		synchronized(mTransactionCountAndLocker) {
			if(mTransactionCountAndLocker.incrementAndGet()==1) {
				sOpenHeler.getWritableDatabase().beginTransaction();
			}
		}
	}
	public static void closeDatabase(String from) {
		getCallerMethodInfo();
		// The helper is closed but kept, so a later call that asks for the database makes
		// SQLiteOpenHelper open it again. The from text only appears in the log lines, and a
		// failed close is logged, not thrown.
		if( sOpenHeler==null) {
			return;
		}
		try {
			LogEx.i(TAG, "closeDatabase", "from=", from);
			sOpenHeler.close();
		}catch (Exception e){
			LogEx.w(TAG, "closeDatabase", "from=", from,e);
		}
	}
	/**
	 * 关闭数据库游标 并忽略异常
	 * @param c 对象
	 */
	public static void closeSilently(final Cursor c) {
		getCallerMethodInfo();
		try {
			// A null cursor is accepted, and a failed close is only printed. Every cursor-reading
			// method here calls this in its finally block, so they own and close the cursor passed
			// to them.
			if (c != null) {
				c.close();
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	/**
	 * 调用位置追踪的占位方法,当前为空实现
	 */
	private static void getCallerMethodInfo() {
	}
	public static int execSQL(final int sqlStringInResourceID,final Object... args) {
		// The resource ID is read through the Application stored by init, then the String overload
		// handles it with the same arguments.
		return execSQL(mContext.getString(sqlStringInResourceID),args);
	}
	public static int execSQL(final String sqlString,final Object... args) {
		getCallerMethodInfo();
		// With arguments the SQL is a String.format pattern. For example, "delete from t where
		// id=%d" with 5 runs as "delete from t where id=5". Without arguments the text runs
		// untouched, so a literal % needs no escaping.
		if(args.length>0) {
			sOpenHeler.getWritableDatabase().execSQL(String.format(sqlString,args));
		}else {
			sOpenHeler.getWritableDatabase().execSQL(sqlString);
		}
		// changes() reports the rows touched by the most recent INSERT, UPDATE or DELETE on the
		// connection. After a statement of another kind, such as CREATE TABLE, this returns the
		// count from an earlier statement.
		return getCountChanges();
	}
	public static int execSQLByArgs(final int sqlStringInResourceID,final Object... args) {
		return execSQLByArgs(mContext.getString(sqlStringInResourceID),args);
	}
	public static int execSQLByArgs(final String sqlString,final Object... args) {
		getCallerMethodInfo();
		// Here SQLite binds the arguments to ? placeholders instead of writing them into the text.
		// An empty array takes the overload with no bind arguments.
		if(args.length>0) {
			sOpenHeler.getWritableDatabase().execSQL(sqlString,args);
		}else {
			sOpenHeler.getWritableDatabase().execSQL(sqlString);
		}
		return getCountChanges();
	}
	@NonNull
	public static List<String> getColumnNameList(final String tableName) {
		getCallerMethodInfo();
		Cursor cursor = null;
		try{
			cursor = getCursor("pragma table_info (%s)", tableName);

			List<String> result = new ArrayList<>();

			int indexOfName = -1;

			while (cursor.moveToNext()) {
				if(indexOfName==-1) {
					// The index of name is looked up once, on the first row, and reused for every
					// later row.
					indexOfName = cursor.getColumnIndex("name");
				}
				if (indexOfName != -1) {
					String strName = cursor.getString(indexOfName);
					result.add(strName);
				}
			}
			return result;
		} finally {
			closeSilently(cursor);
		}
	}
	/**
	 * 获取本次查询的列头对应的字串（精减掉表名部分）
	 * @param cursor cursor
	 * @return 兼容旧SQL结果的列头 （精减掉表名部分）
	 */
	@NonNull
	public static String[] getCorrectedShortColumnNames(Cursor cursor) {
		// Strips an alias prefix from each column name, so "a.id" becomes "id". If a plain "id" is
		// already among the cursor's own names, "a.id" is kept and a conflict is flagged. Only the
		// original names are checked, so "a.x" and "b.x" with no plain "x" both become "x".
		String[] sourceColumnNames = cursor.getColumnNames();
		if (sourceColumnNames == null || sourceColumnNames.length == 0) return new String[0];
		boolean hasDotName = false;
		boolean hasConflict = false;
		List<String> theNewNames = new ArrayList<>(sourceColumnNames.length);
		List<String> sourceColumnsList = null;
		for (String sourceName : sourceColumnNames) {
			int indexOfDot = sourceName.indexOf('.');
			if (indexOfDot == -1) {
				theNewNames.add(sourceName);
				continue;
			}
			String shortName = sourceName.substring(indexOfDot + 1);
			// A name that ends in a dot, such as "t.", has nothing left after stripping and
			// throws.
			if (shortName.length() == 0) {
				throw new RuntimeException(sourceName + "列名净化异常");
			}
			if (sourceColumnsList == null) {
				// The list is built lazily, only once a dotted name appears.
				sourceColumnsList = Arrays.asList(sourceColumnNames);
			}
			if (sourceColumnsList.contains(shortName)) {
				theNewNames.add(sourceName);
				hasConflict = true;
			} else {
				theNewNames.add(shortName);
			}
			hasDotName = true;
		}
		if (hasDotName) {
			// Dotted names are only logged as an error; the shortened array is still returned.
			LogEx.e("getCorrectedShortColumnNames", "存在错误的[表别名.字段名]形式的列名", hasConflict ? "净化后的列名!!!存在冲突!!!" : "列名已净化干净!", sourceColumnNames);
		}
		return theNewNames.toArray(new String[0]);
	}
	public static int getCountChanges() {
		try {
			// Any exception during the query gives -2. The -1 is the fallback handed to
			// Utils.obj2int for the changes() text.
			return Utils.obj2int(getStringByArgs("select changes();"),-1);
		} catch (Exception e) {
			LogEx.w(TAG, "getCountChanges 出现未知异常",e);

			return -2;
		}
	}
	@NonNull
	public static Cursor getCursor(final int sqlStringInResourceID,final Object... args) {
		return getCursor(mContext.getString(sqlStringInResourceID),args);
	}
	@NonNull
	public static Cursor getCursor(final String sqlString,final Object... args) {
		// The caller owns the returned cursor and must close it, or hand it to one of the
		// cursor-reading methods here, which close it.
		getCallerMethodInfo();
		if(args.length>0) {
			return sOpenHeler.getReadableDatabase().rawQuery(String.format(sqlString,args), null);
		}
		return sOpenHeler.getReadableDatabase().rawQuery(sqlString, null);
	}
	@NonNull
	public static Cursor getCursorByArgs(final int sqlStringInResourceID,String... args) {
		return getCursorByArgs(mContext.getString(sqlStringInResourceID),args);
	}
	@NonNull
	public static Cursor getCursorByArgs(final String sqlString,String... args) {
		getCallerMethodInfo();
		String[] newArgs;
		// Each null argument is bound as an empty string, so {"a", null} becomes {"a", ""} and a
		// null compares equal to '' rather than to NULL. The caller's array is not modified.
		if(args!=null&&args.length>0) {
			newArgs = new String[args.length];
			for(int i=0;i<args.length;i++) {
				String arg = args[i];
				if(arg==null) {
					newArgs[i]="";
				} else {
					newArgs[i]=arg;
				}
			}
		} else {
			 // A null or empty array passes through as is, meaning no bound values.
			 newArgs = args;
		}
		return sOpenHeler.getReadableDatabase().rawQuery(sqlString, newArgs);
	}
	public static int getDatabaseVersion() {
		getCallerMethodInfo();
		return sOpenHeler.getReadableDatabase().getVersion();
	}

	/**
	 * @return 数据库调试模式开关
	 */
	public static boolean getDebugMode() {
		return DBHelper.DEBUG_MODE;
	}

	/**
	 * @param debugMode 数据库调试模式开关
	 */
	public static void setDebugMode(boolean debugMode) {
		DBHelper.DEBUG_MODE = debugMode;
	}

	@NonNull
	public static Map<String,Map<String,String>> getIdAndRowMapByArgs(final Cursor cursor) {
		// Keys each row by the text of its first column. A repeated key replaces the earlier row's
		// map but keeps the position where the key first appeared. Column names come from the
		// first row only, and each row map is a HashMap, so column order is not kept. An empty
		// cursor gives an empty map.
		Map<String,Map<String,String>> result = new LinkedHashMap<>();
		String[] columnNamesTemp=null;
		try {
			while(cursor.moveToNext()) {
				if(columnNamesTemp==null){
					columnNamesTemp = getCorrectedShortColumnNames(cursor);//收集列名
				}
				Map<String,String> map = new HashMap<>(columnNamesTemp.length);
				for(int i=0;i<columnNamesTemp.length;i++) {
					map.put(columnNamesTemp[i],cursor.getString(i));
				}
				result.put(cursor.getString(0),map);
			}
		} finally {
			closeSilently(cursor);
		}
		return result;
	}
	public static int getIntByArgs(final String sql,String... args) {
		// When no row matches, null reaches Utils.obj2int, which decides the result for that case.
		return Utils.obj2int(getStringByArgs(sql,args));
	}
	public static int getIntByArgs(final int sql,String... args) {
		return Utils.obj2int(getStringByArgs(sql,args));
	}
	@NonNull
	public static Map<String,KeyValueEntity> getKeyAndKeyValueEntityMap(final Cursor cursor) {
		getCallerMethodInfo();
		try {
			Map<String,KeyValueEntity> map = new LinkedHashMap<>();
			while(cursor.moveToNext()) {
				String key = cursor.getString(0);
				map.put(key,new KeyValueEntity(key,cursor.getString(1)));
			}
			return map;
		} finally {
			closeSilently(cursor);
		}
	}
	@Nullable
	public static KeyValueEntity getKeyValueEntity(final Cursor cursor) {
		getCallerMethodInfo();
		try {
			if(cursor.moveToNext()){
				return new KeyValueEntity(cursor.getString(0),cursor.getString(1));
			}
			return null;
		} finally {
			closeSilently(cursor);
		}
	}
	@NonNull
	public static List<KeyValueEntity> getKeyValueEntityList(final Cursor cursor) {
		getCallerMethodInfo();
		try {
			List<KeyValueEntity> list = new ArrayList<>();
			while(cursor.moveToNext()) {
				list.add(new KeyValueEntity(cursor.getString(0),cursor.getString(1)));
			}
			return list;
		}finally {
			closeSilently(cursor);
		}
	}
	@NonNull
	public static List<Map<String,String>> getRowListByArgs(final Cursor cursor) {
		List<Map<String,String>> result = new ArrayList<>();
		String[] columnNamesTemp=null;
		try {
			while(cursor.moveToNext()) {
				if(columnNamesTemp==null){
					columnNamesTemp = getCorrectedShortColumnNames(cursor);//收集列名
				}
				Map<String,String> item = new HashMap<>(columnNamesTemp.length);
				for(int i=0;i<columnNamesTemp.length;i++) {
					item.put(columnNamesTemp[i],cursor.getString(i));
				}
				result.add(item);
			}
		}finally {
			closeSilently(cursor);
		}
		return result;
	}
	@Nullable
	public static Object getScalar(final Cursor cursor) {
		getCallerMethodInfo();
		try {
			// The first column of the first row comes back as text, so numbers arrive as strings.
			// The result is null when there is no row or the value is SQL NULL.
			if(cursor.moveToNext()) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			closeSilently(cursor);
		}
	}
	@Nullable
	public static Object getScalar(int sqlStringInResourceID, Object... args) {
		// This overload and the next substitute arguments with String.format; the ByArgs overloads
		// below bind them instead.
		return getScalar(getCursor(sqlStringInResourceID,args));
	}
	@Nullable
	public static Object getScalar(String sql,Object... args) {
		return getScalar(getCursor(sql,args));
	}
	@Nullable
	public static Object getScalarByArgs(final int sqlStringInResourceID,String... args) {
		return getScalar(getCursorByArgs(sqlStringInResourceID,args));
	}
	@Nullable
	public static Object getScalarByArgs(final String sql,String... args) {
		return getScalar(getCursorByArgs(sql,args));
	}
	@Nullable
	public static String getString(final Cursor cursor) {
		getCallerMethodInfo();
		try {
			// Reads the same way as getScalar(Cursor) but with a String result type. getIntByArgs
			// and getCountChanges both go through this method.
			if(cursor.moveToNext()) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			closeSilently(cursor);
		}
	}
	@Nullable
	public static String getString(int sqlStringInResourceID,Object... args) {
		return getString(getCursor(sqlStringInResourceID,args));
	}
	@Nullable
	public static String getString(String sql,Object... args) {
		return getString(getCursor(sql,args));
	}
	@Nullable
	public static String getStringByArgs(final int sql,String... args) {
		return getString(getCursorByArgs(sql,args));
	}
	@Nullable
	public static String getStringByArgs(final String sql,String... args) {
		return getString(getCursorByArgs(sql,args));
	}
	@NonNull
	public static List<String> getStringList(final Cursor cursor) {
		getCallerMethodInfo();
		try {
			List<String> list = new ArrayList<>();
			// Collects column 0 of every row; SQL NULL values enter the list as null.
			while(cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			return list;
		} finally {
			closeSilently(cursor);
		}
	}
	@NonNull
	public static Map<String,String> getStringMap(final Cursor cursor) {
		getCallerMethodInfo();
		try {
			Map<String,String> map = new LinkedHashMap<>();
			// Maps column 0 to column 1. A repeated key keeps its first position and takes the
			// last value.
			while(cursor.moveToNext()) {
				map.put(cursor.getString(0),cursor.getString(1));
			}
			return map;
		} finally {
			closeSilently(cursor);
		}
	}

	/**
	 *  不支持多次调用初始化
	 */

	@SuppressWarnings({"SpellCheckingInspection"})
	@SuppressLint("Recycle")
	public static synchronized void init(Application context,String databaseName,int databaseVersion) {
		getCallerMethodInfo();
		synchronized(mLocker) {
			// A second call returns here and ignores the new name and version, so the first init
			// decides which database file is used.
			if(mContext!=null) {
				return;
			}
			mContext=context;
			// Building the helper does not open the file; the first query below does. That open is
			// when SQLiteOpenHelper runs onCreate or onUpgrade, so a create or upgrade failure
			// surfaces from init.
			sOpenHeler=new DBOpenHelper(context,databaseName,databaseVersion);

			LogEx.i(TAG, "SQLite引擎相关信息"
					,"sqlite_version=",getString("select sqlite_version();"));
			LogEx.i(TAG, "SQLite引擎相关信息"
					,"PRAGMA short_column_names=",getString("PRAGMA short_column_names;"));
			LogEx.i(TAG, "SQLite引擎相关信息"
					,"PRAGMA full_column_names=",getString("PRAGMA full_column_names;"));
		}
	}

	/**
	 * 不存在则新增，若存在则覆盖
	 * @param tableOrViewName 表名或视图名
	 * @param values ContentValues
	 * @return 新行的rowId，出错时为-1
	 */
	public static long insertOrReplace(final String tableOrViewName, final ContentValues values) {
		getCallerMethodInfo();
		// 5即CONFLICT_REPLACE
		return sOpenHeler.getWritableDatabase().insertWithOnConflict(tableOrViewName, null, values, SQLiteDatabase.CONFLICT_REPLACE);


	}
	public static void insertOrReplaceMultiRows(final String tableOrViewName, final ArrayList<ContentValues> values) throws Exception {
		getCallerMethodInfo();
		//执行之前开启事务
		synchronized(mTransactionCountAndLocker) {
			// The counter lock is held for the whole batch, so other threads' transactional calls
			// wait. The same thread may re-enter, because Java monitors are reentrant. Null
			// entries are skipped.
			beginTransaction();
			try {
				for (ContentValues value : values) {
					if (value != null) {
						// A -1 row id throws, which skips setTransactionSuccessful. When the count
						// returns to 0, SQLite rolls back every row of the batch. Inside
						// runInTransaction, the exception also reaches the outer level, which then
						// ends without the success mark.
						if (insertOrReplace(tableOrViewName, value) == -1) {
							throw new Exception("出现插入冲突(Conflict)！返回值rowId为-1。");
						}
					}
				}
				// Success is marked only at depth 1; when this batch is nested, the outermost
				// caller decides whether it commits.
				setTransactionSuccessful();
			} catch (Exception e) {
				LogEx.e(TAG, tableOrViewName, e);
				throw e;
			} finally {
				endTransaction();
			}
		}
	}
	/**
	 * 在一个事务内逐行执行 不存在则新增，若存在则覆盖
	 * @param tableOrViewName 表名或视图名
	 * @param values ContentValues
	 */
	public static void insertOrReplaceMultiRows(final String tableOrViewName, final ContentValues ...values) throws Exception {
		// Varargs form of the batch above, with the same locking, skipping of null entries and
		// rollback on a -1 row id.
		getCallerMethodInfo();
		//执行之前开启事务
		synchronized(mTransactionCountAndLocker) {
			beginTransaction();
			try {
				for (ContentValues value : values) {
					if (value != null) {
						if (insertOrReplace(tableOrViewName, value) == -1) {
							throw new Exception("出现插入冲突(Conflict)！返回值rowId为-1。");
						}
				}
				}
				setTransactionSuccessful();
			} catch (Exception e) {
				LogEx.e(TAG, tableOrViewName, e);
				throw e;
			} finally {
				endTransaction();
			}
		}
	}
	@SafeVarargs
    @Nullable
	public static <T_Params,T_Result> T_Result runInTransaction(TransactionRunnable<T_Params,T_Result> transactionRunnable,T_Params... params) throws Exception {
		// The whole callback runs under the counter lock. It shares one SQLite transaction with
		// any nested transactional calls on this thread, while other threads' transactional calls
		// wait. An exception from the callback skips the success mark and propagates, so the
		// outermost endTransaction rolls back.
		synchronized(mTransactionCountAndLocker) {
			T_Result result;
			beginTransaction();
			try {
				result = transactionRunnable.runInTransaction(params);
				setTransactionSuccessful();
			} finally {
				endTransaction();
			}
			return result;
		}
	}
	/**
	 * 事务结束<br/><B>注意</B>：要在 finally{} 内运行 与 beginTransaction 成对出现
	 */
	private static void endTransaction() {
		synchronized(mTransactionCountAndLocker) {
			// Only the step back to 0 ends the SQLite transaction. It commits if the mark was set
			// at depth 1 and rolls back otherwise. Example: depths 1→2→1→0 give one begin and one
			// end.
			if(mTransactionCountAndLocker.decrementAndGet()==0) {
				SQLiteDatabase db = sOpenHeler.getWritableDatabase();
				if (db.inTransaction()) {
					sOpenHeler.getWritableDatabase().endTransaction();
				}
			}
		}
		getCallerMethodInfo();
	}

	private static void setTransactionSuccessful() {
		getCallerMethodInfo();
		synchronized(mTransactionCountAndLocker) {
			// Example: inside runInTransaction the count is 2 when a nested batch finishes, so
			// nothing is marked. The mark comes when runInTransaction itself reaches this at count
			// 1.
			if(mTransactionCountAndLocker.get()==1) {
				sOpenHeler.getWritableDatabase().setTransactionSuccessful();
			}
		}
	}
	private static class DBOpenHelper extends SQLiteOpenHelper {
		private static final String TAG="DBOpenHelper";
		/**
		 * Lists the SQL assets and supplies the cache directory for the backup copy made before a
		 * drop.
		 */
		private final Context mContext;
		public DBOpenHelper(Context context,String databaseName,int databaseVersion) {
			super(context,databaseName,null,databaseVersion);
			mContext=context;
		}


		/**
		 * 事务标记，仅调试用
		 */
		public boolean inTransaction_DEBUG_ONLY=false;

		/**
		 * Runs the whole create script, split on ';', inside one transaction. onUpgrade runs this
		 * again on an existing database for every version it does not skip, so the script must
		 * succeed when its tables already exist. The split statements are kept in
		 * theNewCreateSQLs, which the automatic table rebuild compares against sqlite_master.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			LogEx.i(TAG,"onCreate");
			try {
				String[] newCreateSQLsTemp = theNewCreateSQLs = TextUtils.fastSplit(';', TextUtils.valueOfNoNull(ResourceUtils.readAssetFileAsString("SQL/create_table.sql", "UTF-8")));//直接运行建表SQL脚本
				execMultipleSQL(db, newCreateSQLsTemp);
			} catch (Exception e) {
				/**
				 * 立即提示
				 */
				ToastEx.showAndWaitLong("数据库创建时出现未知异常");
				// Rethrowing makes the open fail, so SQLiteOpenHelper does not record the new
				// version.
				throw e;
			}
		}

		/**
		 * 新的创建表的建表语句
		 */
		private String[] theNewCreateSQLs = null;
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogEx.w(TAG, "onDowngrade", "oldVersion:", oldVersion, "newVersion:", newVersion);
			/**
			 * 立即提示
			 */
			ToastEx.showAndWaitLong("检测高版本的数据，请安装正确的APP版本");
			// The base SQLiteOpenHelper.onDowngrade throws, so after the message the open fails
			// and the file stays at its newer version.
			super.onDowngrade(db, oldVersion, newVersion);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
			// A jump of more than one version, such as 3 to 5, is logged as a warning; 4 to 5 is
			// logged at debug level.
			if(newVersion-oldVersion>1) {
				LogEx.w(TAG,"onUpgrade START", "检测到跨版本升级数据库", "oldVersion", oldVersion, "newVersion", newVersion);
			} else {
				LogEx.d(TAG, "onUpgrade START", "oldVersion", oldVersion, "newVersion", newVersion);
			}
			// With no files under assets/SQL nothing runs, not even onCreate. A drop_db file
			// anywhere in the version range replaces every other script; otherwise the per-version
			// path runs.
			List<String> allFileNameList = onUpgrade_GetAllSqlFileNames();
			if(allFileNameList.isEmpty()){
				return;
			}
			if(onUpgrade_DropDB(db, oldVersion, newVersion, allFileNameList)){
				return;
			}
			onUpgrade_Normal(db, oldVersion, newVersion, allFileNameList);
			LogEx.w(TAG, "onUpgrade END", "oldVersion", oldVersion, "newVersion", newVersion);
		}

		private void onUpgrade_Normal(SQLiteDatabase db, int oldVersion, int newVersion, List<String> allFileNameList) {
			try {
				// This is decided once for the whole range, so an auto_all file at any version
				// disables the per-table auto scripts of every version.
				boolean isNeedAutoUpgradeAllTables = onUpgrade_Normal_IsNeedAutoUpgradeAllTables(oldVersion, newVersion, allFileNameList);
				boolean lastExecutedVersionEmpty = false;//上一个已执行的版本是否没有任何升级脚本(纯onCreate)

				for (int i = oldVersion + 1; i <= newVersion; i++) {
					String beforeCreateFileName = "update_table_{db_version}_before_create.sql".replace("{db_version}", String.valueOf(i));
					String versionUpgradeSQLFileName = onUpgrade_Normal_getVersionUpgradeSQLFileName(allFileNameList, i);
					String afterCreateFileName = "update_table_{db_version}_after_create_auto.sql".replace("{db_version}",String.valueOf(i));

					// A version counts as empty when it has no before-create script, no version
					// script and no per-table auto script that would run. A version is skipped
					// when it and the last version that ran are both empty. Example: 3 to 6 with
					// nothing for 4, 5 or 6 runs onCreate once, for 4, and skips 5 and 6, because
					// skipped versions leave lastExecutedVersionEmpty true.
					boolean currentVersionEmpty = !allFileNameList.contains(beforeCreateFileName) && versionUpgradeSQLFileName == null && (isNeedAutoUpgradeAllTables || !allFileNameList.contains(afterCreateFileName));

					if (lastExecutedVersionEmpty && currentVersionEmpty) {//【优化措施】:当跨多个版本升级时,可能存在中间几个版本啥都没干,就纯onCreate的情况,则没有必要执行那么多次无用功
						LogEx.w(TAG, "onUpgrade","newVersion=",String.valueOf(i),"优化措施:当跨多个版本升级时,可能存在中间几个版本啥都没有干,就纯onCreate的情况,则没有必要执行那么多次无用功");
						continue;
					}

					if (allFileNameList.contains(beforeCreateFileName)) {
						LogEx.d(TAG, "onUpgrade","newVersion=",String.valueOf(i),"BeforeCreate",beforeCreateFileName);
						String beforeCreateSQLsString = ResourceUtils.readAssetFileAsString("SQL/" + beforeCreateFileName,"UTF-8");
						execMultipleSQL(db,TextUtils.fastSplit(';',TextUtils.valueOfNoNull(beforeCreateSQLsString)));
					}
					else {
						LogEx.w(TAG, "onUpgrade","newVersion=",String.valueOf(i),"BeforeCreate","检测到对应的{db_version}_before_create.sql文件不存在,已忽略.");
					}

					// The create script runs between each version's before-create and after-create
					// scripts. Before-create statements run against the schema left by the
					// previous step, and after-create statements can use anything the create
					// script adds.
					onCreate(db);//最新版本onCreate

					if(versionUpgradeSQLFileName == null){//目前不存在当前版本对应的升级SQL文件
						LogEx.w(TAG, "onUpgrade","newVersion=",String.valueOf(i),"AfterCreate","检测到对应的 {db_version}.sql OR {db_version}_after_create.sql文件不存在,已忽略.");
					}else{
						LogEx.d(TAG, "onUpgrade","newVersion=",String.valueOf(i),"AfterCreate",versionUpgradeSQLFileName);
						String afterCreateSQLsString = ResourceUtils.readAssetFileAsString("SQL/" + versionUpgradeSQLFileName, "UTF-8");
						execMultipleSQL(db, TextUtils.fastSplit(';', TextUtils.valueOfNoNull(afterCreateSQLsString)));
					}

					//执行自动升级（单表）工作
					if (!isNeedAutoUpgradeAllTables && allFileNameList.contains(afterCreateFileName)) {
						LogEx.d(TAG, "onUpgrade","newVersion=",String.valueOf(i),"AfterCreate","AutoMode",afterCreateFileName);
						String afterCreateSQLsString = ResourceUtils.readAssetFileAsString("SQL/" + afterCreateFileName, "UTF-8");
						onUpgrade_Normal_AutoUpgradePartOfTables(db, TextUtils.fastSplit(';', TextUtils.valueOfNoNull(afterCreateSQLsString)));
					}
					lastExecutedVersionEmpty = currentVersionEmpty;
				}

				//执行自动升级（全部表）工作
				if(isNeedAutoUpgradeAllTables){
					LogEx.d(TAG, "onUpgrade", "AfterCreate", "AutoMode", "检测到需要执行:自动升级[全部表]功能","自动放弃执行 自动升级[单表] 功能");
					onUpgrade_Normal_AutoUpgradeAll(db);
				}
			} catch (Exception e) {
				/**
				 * 立即提示
				 */
				ToastEx.showAndWaitLong("数据库升级时出现未知异常");
				// Rethrowing lets SQLiteOpenHelper end its upgrade transaction without success, so
				// the stored version stays at oldVersion.
				throw e;
			}
		}

		/**
		 * Rebuilds a table when its stored CREATE statement differs from the cached create script
		 * and its new column list is a strict superset of the old one. The new definition is
		 * created under a _NEW_ name, and the old columns are copied in. The old table is renamed
		 * to a _BAK_ name, which is kept, and the new one takes the original name.
		 */
		private void onUpgrade_Normal_AutoUpgrade(SQLiteDatabase db, boolean isAutoUpgradeAllTables, List<String> fullAndNewUpgradeTableNameList/* = null*/){
			if(isAutoUpgradeAllTables) {
				LogEx.i(TAG, "onUpgrade_Normal_AutoUpgrade", "运行模式=自动升级[全部表]模式");
			}else if(fullAndNewUpgradeTableNameList==null||fullAndNewUpgradeTableNameList.isEmpty()){
				LogEx.w(TAG, "onUpgrade_Normal_AutoUpgrade", "运行模式=自动升级[强制指定的表]模式", "配置有误:没有检测到任何需要强制升级的表,放弃执行", "partOfUpgradeTableNameList=",fullAndNewUpgradeTableNameList);
				return;
			}else{
				LogEx.i(TAG, "onUpgrade_Normal_AutoUpgrade", "运行模式=自动升级[强制指定的表]模式","白名单表数量=",fullAndNewUpgradeTableNameList.size());
			}
			final long startTime = SystemClock.elapsedRealtime();
			String timeString = InnerClock.getCurrentDateTime();
			// Only onCreate fills theNewCreateSQLs, and onUpgrade_Normal runs it at least once
			// before this method.
			if(theNewCreateSQLs==null||theNewCreateSQLs.length==0){//理论上不应该为空的
				throw new RuntimeException("除非不用数据库,否则建表语句不应该为空");
			}

			int failedCount = 0;
			int successCount = 0;
			next_Table_SQL:
			for(String theNewSQL:theNewCreateSQLs){//整表循环所有的 建表语句
				// This check passes over only statements containing the lowercase text "create
				// index". Other statements without a bracketed table name are dropped by the name
				// check below.
				if(theNewSQL==null||theNewSQL.contains("create index")){//跳过索引语句
					continue;
				}
				String tableName = onUpgrade_Normal_AutoUpgrade_getTableNameFromSQL(theNewSQL);
				if(TextUtils.isEmptyOrOnlyWhiteSpace(tableName)||
						(!isAutoUpgradeAllTables && !fullAndNewUpgradeTableNameList.contains(tableName))){
					continue;
				}
				String theOldSQL = onUpgrade_Normal_AutoUpgrade_getTheOldCreateSQLByTableName(db,tableName);
				if(TextUtils.isEmptyOrOnlyWhiteSpace(theOldSQL)){
					// onCreate ran just before, so a missing stored statement stops the whole
					// upgrade with this exception.
					throw new RuntimeException("理论上经过了onCreate,不可能拿不到数据库sqlite_master里是[旧]的SQL建表语句.tableName="+tableName);
				}
				// The statements are compared after removing "IF NOT EXISTS ", whitespace and
				// semicolons, so layout differences alone do not trigger a rebuild.
				if(onUpgrade_Normal_AutoUpgrade_compareOldAndNewAndIsTheSame(theOldSQL,theNewSQL)){
					continue;
				}
				List<String> theOldFields = onUpgrade_Normal_AutoUpgrade_getFields(theOldSQL);
				if(theOldFields==null||theOldFields.isEmpty()){
					LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade_getFields,不应该出现获取到字段数量为空的情况", "tableName=",tableName, "theOldSQL=", theOldSQL, "theOldFields=", theOldFields);
					continue;
				}
				List<String> theNewFields = onUpgrade_Normal_AutoUpgrade_getFields(theNewSQL);
				if(theNewFields==null||theNewFields.isEmpty()){
					LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade_getFields,不应该出现获取到字段数量为空的情况", "tableName=",tableName, "theNewSQL=", theNewSQL, "theNewFields=", theNewFields);
					continue;
				}
				// Equal column counts never lead to a rebuild. A reordering such as [a],[b]
				// against [b],[a] sorts equal and is skipped, while different names are only
				// logged.
				if(theOldFields.size()==theNewFields.size()) {
					if(theOldFields.equals(theNewFields)) {
						continue;//字段完全一致
					}
					Collections.sort(theOldFields);
					Collections.sort(theNewFields);
					if(!theOldFields.equals(theNewFields)) {
						LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade_getFields,不支持修改旧有字段名的情况.", "tableName=",tableName, "theOldSQL=", theOldSQL, "theOldFields=", theOldFields, "theNewSQL=", theNewSQL, "theNewFields=", theNewFields);
					}
					continue;
				}else if(theOldFields.size()>theNewFields.size()){//旧的字段多,新的字段少，修改或删除旧有字段的情况，目前不支持
					LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade_getFields,不支持修改或删除旧有字段的情况.旧的字段数量必须小于新的字段数量", "tableName=",tableName, "theOldSQL=", theOldSQL, "theOldFields=", theOldFields, "theNewSQL=", theNewSQL, "theNewFields=", theNewFields);
					continue;
				}

				//旧表字段要求是新表字段的子集
				boolean isSubSet=true;//原数据表的列 是否 是 目标表的列 的子集
				// The old columns, already bracketed, are joined and the leading comma is dropped
				// below, so ",[id],[name]" becomes "[id],[name]". The same list names both sides
				// of the copy, so added columns take their defaults.
				StringBuilder fieldsInnerJoinString = new StringBuilder();
				for(String field:theOldFields) {
					if(!theNewFields.contains(field)) {
						LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade_getFields,不支持新字段列表缺少旧字段的情况.新字段列表必须是旧字段的超集", "tableName=",tableName, "theOldSQL=", theOldSQL, "theOldFields=", theOldFields, "theNewSQL=", theNewSQL, "theNewFields=", theNewFields);
						isSubSet=false;
						break;
					}else {
						fieldsInnerJoinString.append(',').append(field);
					}
				}
				if(!isSubSet) {
					continue;//此表警告之后，就不进行升级了
				}
				fieldsInnerJoinString.deleteCharAt(0);
				// One InnerClock timestamp is shared by every table rebuilt in this run.
				String tableNameTempBackUp = String.format("%s_BAK_%s", tableName, timeString);
				String newTableName = String.format("%s_NEW_%s", tableName, timeString);
				// Only the first occurrence of the table name is replaced, and Pattern.quote makes
				// the name match literally.
				String theNewBackUpSQL = theNewSQL.replaceFirst(Pattern.quote(tableName), newTableName);
				String fieldsInnerJoinSQLString = String.format("INSERT INTO [%s](%s) SELECT %s FROM [%s]", newTableName, fieldsInnerJoinString, fieldsInnerJoinString, tableName);

				// The four statements run in one transaction, so a failure in any of them undoes
				// the rest and throws out of the upgrade.
				execMultipleSQL(db,new String[]{theNewBackUpSQL, fieldsInnerJoinSQLString, String.format("ALTER TABLE [%s] RENAME TO [%s]", tableName, tableNameTempBackUp), String.format("ALTER TABLE [%s] RENAME TO [%s]", newTableName, tableName)});
				// After the renames, the _NEW_ name should be gone from sqlite_master; if it is
				// still found, the table counts as failed.
				String oldTempCreateSQL = onUpgrade_Normal_AutoUpgrade_getTheOldCreateSQLByTableName(db, newTableName);
				if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(oldTempCreateSQL)){
					LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade 升级临时表出现错误", "tableName=",tableName,"临时表=", newTableName, "升级时的临时表是否还存在?理论上=null才正常.实际上=",oldTempCreateSQL);
					failedCount++;
				} else{
					// Success also needs equal row counts in the backup and the rebuilt table. A
					// mismatch is counted and logged, but both tables stay.
					String bakTableCountString = onUpgrade_Normal_AutoUpgrade_getStringBySQL(db, String.format("SELECT COUNT(0) FROM [%s]", tableNameTempBackUp));
					String newTableCountString = onUpgrade_Normal_AutoUpgrade_getStringBySQL(db, String.format("SELECT COUNT(0) FROM [%s]", tableName));
					if(TextUtils.valueOfNoNull(newTableCountString).equals(bakTableCountString)) {
						successCount++;
						if(Utils.obj2int(newTableCountString)>0) {
							LogEx.d(TAG, "onUpgrade_Normal_AutoUpgrade 升级成功", "表名=", tableName,"迁移的行数量=",newTableCountString);
						}else {
							LogEx.d(TAG, "onUpgrade_Normal_AutoUpgrade 升级成功", "表名=", tableName);
						}
					}else {
						failedCount++;
						LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade 升级后出现错误:原始数据数量不匹配", "tableName=",tableName,"升级时的临时表是否还存在?理论上=null才正常.实际上=",oldTempCreateSQL,"升级后的表数据量 必须== 备份旧的表数据量", "升级后的表数据量=", newTableCountString, "备份旧的表数据量=", bakTableCountString);
					}
				}
			}
			final long timeSpan=SystemClock.elapsedRealtime()-startTime;
			if(failedCount > 0){
				LogEx.w(TAG, "onUpgrade_Normal_AutoUpgrade","总耗时=",timeSpan,"自动升级成功的表数量=",successCount, "自动升级失败的表数量=",failedCount);
			}else{
				LogEx.d(TAG, "onUpgrade_Normal_AutoUpgrade","总耗时=",timeSpan,"自动升级成功的表数量=",successCount);
			}
		}
		private void onUpgrade_Normal_AutoUpgradeAll(SQLiteDatabase db){
			// A null list with true selects every bracketed table in the cached create script.
			onUpgrade_Normal_AutoUpgrade(db,true,null);
		}
		private void onUpgrade_Normal_AutoUpgradePartOfTables(SQLiteDatabase db,String[] partOfUpgradeTableNameArray){
			// An empty name list only logs, and no table is rebuilt.
			if (partOfUpgradeTableNameArray == null || partOfUpgradeTableNameArray.length == 0) {
				LogEx.w(TAG, "onUpgrade_Normal_AutoUpgrade", "运行模式=自动升级[强制指定的表]模式", "配置有误:没有检测到任何需要强制升级的表,放弃执行", "tableNames=", partOfUpgradeTableNameArray);
			}
			else {
				onUpgrade_Normal_AutoUpgrade(db, false, Arrays.asList(partOfUpgradeTableNameArray));
			}
		}
		private boolean onUpgrade_Normal_AutoUpgrade_compareOldAndNewAndIsTheSame(String theOldSQL, String theNewSQL) {
			return onUpgrade_Normal_AutoUpgrade_compareOldAndNewAndIsTheSame_clearSQL(theOldSQL)
					.equals(onUpgrade_Normal_AutoUpgrade_compareOldAndNewAndIsTheSame_clearSQL(theNewSQL));
		}
		private String onUpgrade_Normal_AutoUpgrade_compareOldAndNewAndIsTheSame_clearSQL(String sql) {
			// For example, "CREATE TABLE IF NOT EXISTS [t] ( [id] INTEGER );" cleans to
			// "CREATETABLE[t]([id]INTEGER)". Letter case still matters.
			return sql.replace("IF NOT EXISTS ", "").replace("\r", "").replace("\n", "").replace("\t", "").replace(" ", "").replace(";", "");
		}
		@Nullable
		private List<String> onUpgrade_Normal_AutoUpgrade_getFields(String sql){
			List<String> theOldFields = new ArrayList<>();
			String[] theOldFieldsTemp = TextUtils.fastSplit(',', sql.replace("\r", "").replace("\n", "").replace("\t", ""));
			for(String item:theOldFieldsTemp){
				item = item.trim();
				String itemUpper = item.toUpperCase();
				if(itemUpper.contains("CREATE TABLE")){
					String ctItem = item.substring(item.indexOf('(') + 1).trim();
					int blankIndex = ctItem.indexOf(' ');
					if (blankIndex > -1) {
						item = ctItem.substring(0, blankIndex);
					}
					else {
						LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade_getFields", "提取字段名时出现了计划外的情况", "情况1.2: 表字段行", "item=", item, "ctItem=", ctItem, "sql=", sql);
						return null;
					}
					if(item.contains("[")){
						theOldFields.add(item);
					}else{
						theOldFields.add(String.format("[%s]", item));
					}
				} else if(itemUpper.contains("PRIMARY KEY")) {
					//主键定义行,跳过
				}else{
					int leftIndex = item.indexOf('[');
					if(leftIndex > -1){
						int rightIndex = item.indexOf(']', leftIndex);
						item = item.substring(leftIndex, rightIndex + 1);
						theOldFields.add(item);
					}else {
						int blankIndex = item.indexOf(' ');
						if (blankIndex > -1) {
							item = item.substring(0, blankIndex);
						}
						else {
							LogEx.e(TAG, "onUpgrade_Normal_AutoUpgrade_getFields", "提取字段名时出现了计划外的情况", "情况3: 表字段行", "item=", item, "sql=", sql);
							return null;
						}
						theOldFields.add(String.format("[%s]", item));
					}
				}
			}
			return theOldFields;
		}

		@Nullable
		private String onUpgrade_Normal_AutoUpgrade_getStringBySQL(SQLiteDatabase db, String getSqlCountSQL) {
			Cursor cursor = null;
			try{
				cursor = db.rawQuery(getSqlCountSQL, null);
				if(cursor.moveToNext()){
					return cursor.getString(0);
				}
				return null;
			}finally {
				closeSilently(cursor);
			}
		}
		@Nullable
		private String onUpgrade_Normal_AutoUpgrade_getTableNameFromSQL(String theNewSQL) {
			try{
				// Finds the last '[' before the first '(', so "CREATE TABLE [user]([id] INTEGER)"
				// gives "user". With no '(' the search starts at -1 and finds nothing, so the
				// result is null.
				int index_key = theNewSQL.lastIndexOf("[", theNewSQL.indexOf('('));
				if(index_key==-1){
					return null;
				}
				// A '[' without a closing ']' makes substring throw; the error is logged and
				// rethrown.
				return theNewSQL.substring(index_key+1,theNewSQL.indexOf("]",index_key));
			}catch (Throwable e){
				LogEx.w(TAG, "onUpgrade_Normal_AutoUpgrade_getTableNameFromSQL", theNewSQL);
				throw e;
			}
		}

		@Nullable
		private String onUpgrade_Normal_AutoUpgrade_getTheOldCreateSQLByTableName(SQLiteDatabase db,String tableName){
			Cursor cursor = null;
			try{
				// ?1 is bound to tableName. Only entries of type table are searched, so a view or
				// index with that name gives null.
				cursor = db.rawQuery("select sql from sqlite_master where type == 'table' and name = ?1;" , new String[]{tableName});
				if(cursor.moveToNext()){
					return cursor.getString(0);
				}
				return null;
			}finally {
				closeSilently(cursor);
			}
		}

		private boolean onUpgrade_Normal_IsNeedAutoUpgradeAllTables(int oldVersion, int newVersion, List<String> allFileNameList) {
			// Example: going from 2 to 5 with update_table_4_auto_all.sql present returns true at
			// i=4.
			for(int i =oldVersion+1 ;i<=newVersion;i++) {
				String newFileName = "update_table_{db_version}_auto_all.sql".replace("{db_version}", String.valueOf(i));
				if(allFileNameList.contains(newFileName)) {
					LogEx.w(TAG,"onUpgrade","检测到某个高版本需要[自动升级]整个数据库","newFileName=",newFileName);
					return true;
				}
			}
			return false;
		}
		/**
		 * 当前APP版本对应的SQL升级脚本(不包含beforeCreate和autoCreate)
		 * @param allFileNameList 读取assets下的SQL文件列表
		 * @param newVersion 待升级的版本
		 * @return 返回本次升级Create之后的脚本
		 */
		@Nullable
		private String onUpgrade_Normal_getVersionUpgradeSQLFileName(List<String> allFileNameList, int newVersion) {
			// When both files exist for a version, such as update_table_7_after_create.sql and
			// update_table_7.sql, only the after_create file is returned and run.
			String versionUpgradeSQLFileName = "update_table_{db_version}_after_create.sql".replace("{db_version}", String.valueOf(newVersion));
			if(allFileNameList.contains(versionUpgradeSQLFileName)){
				return versionUpgradeSQLFileName;
			}
			versionUpgradeSQLFileName = "update_table_{db_version}.sql".replace("{db_version}", String.valueOf(newVersion));
			if(allFileNameList.contains(versionUpgradeSQLFileName)){
				return versionUpgradeSQLFileName;
			}
			return null;
		}
		@NonNull
		private List<String> onUpgrade_GetAllSqlFileNames() {
			try {
				// Names are relative to assets/SQL, matching the file names built in the upgrade
				// code. Arrays.asList gives a fixed-size list, which the callers only search.
				String[] files = mContext.getAssets().list("SQL");//读取assets下的SQL文件列表
				if (files == null) {
					return new ArrayList<>();
				}
				return Arrays.asList(files);
			}catch (Exception e){
				/**
				 * 立即提示
				 */
				ToastEx.showAndWaitLong("数据库升级时 getAssets().list(SQL) 出现未知异常");
				throw new RuntimeException(e);
			}
		}
		/**
		 * Only the presence of a drop_db file matters; its contents are never read. The first
		 * version in range that has one triggers a copy of the database file to the cache
		 * directory, named after oldVersion. Then every table is dropped and the create script
		 * runs, and returning true skips all other scripts. Example: 2 to 5 with a drop_db file
		 * for 4 saves 2.db and ignores the scripts of 3, 4 and 5.
		 */
		private boolean onUpgrade_DropDB(SQLiteDatabase db, int oldVersion, int newVersion, List<String> allFileNameList) {
			try {
				for (int i = oldVersion + 1; i <= newVersion; i++) {
					String newFileName = "update_table_{db_version}_drop_db.sql".replace("{db_version}", String.valueOf(i));
					if (allFileNameList.contains(newFileName)) {
						LogEx.w(TAG, "onUpgrade", "检测到某个高版本需要删除整个数据库drop db", "newFileName =", newFileName);

						try {
							File copy = new File(mContext.getCacheDir(), oldVersion + ".db");
							FileUtils.copyFile(new File(db.getPath()), copy);//备份
							LogEx.w(TAG, "onUpgrade", "检测到某个高版本需要删除整个数据库drop db", "copyFile exists=", copy.exists());
						} catch (Exception e) {
							// A failed backup copy is only logged, and the drop still goes ahead.
							LogEx.e(TAG, "onUpgrade", "检测到某个高版本需要删除整个数据库drop db", "copyFile Error", e);
						}

						dropDB(db);
						onCreate(db);
						return true;
					}
				}
			}catch (Exception e){
				/**
				 * 立即提示
				 */
				ToastEx.showAndWaitLong("数据库强制升级时出现未知异常");
				throw new RuntimeException(e);
			}
			return false;
		}

		/**
		 * 删除数据库中所有的表(sqlite_开头的系统表不可删除,除外)
		 */
		private void dropDB(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				// Names come from sqlite_master, excluding the sqlite_ prefix, and are read
				// through getStringList, which closes the cursor. They go into DROP TABLE without
				// brackets.
				List<String> tableNames = getStringList(db.rawQuery("SELECT NAME FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%';", null));
				for (String item : tableNames) {
					db.execSQL("DROP TABLE " + item);
				}
				LogEx.w(TAG, "onUpgrade", "检测到某个高版本需要删除整个数据库drop db", "dropDB tableNames=", tableNames.size());
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// The error is logged, not rethrown. Without the success mark, endTransaction
				// undoes the drops.
				LogEx.e(TAG, e);
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * 在一个事务内执行多条SQL，任意一条失败则全部回滚并抛出异常
		 * @param db 数据库对象
		 * @param sqls SQL语句数组，空白语句会被跳过
		 */
		private void execMultipleSQL(@NonNull SQLiteDatabase db, @Nullable String[] sqls) {
			if (sqls == null || sqls.length == 0) return;
			// Declared outside the loop so the catch can log the statement that failed.
			String sql = null;
			long startTime = SystemClock.elapsedRealtime();
			// onCreate and onUpgrade call this, and SQLiteOpenHelper already wraps both in a
			// transaction. This one is therefore nested, and its changes become permanent only
			// when that outer transaction commits.
			db.beginTransaction();
			try {
				int sqlLength = sqls.length;
				for (int i = 0; i < sqlLength; i++) {
					sql = sqls[i];
					// Blank pieces, such as the text after a final ';', are skipped.
					if (sql.trim().length() > 0) {
						db.execSQL(sql);
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogEx.e(TAG, "execMultipleSQL execSQL Exception 出错SQL为",sql);
				throw e;
			} finally {
				db.endTransaction();
				// Logged in finally, so the timing also appears for failed runs.
				LogEx.i(TAG, "execMultipleSQL","sql.length=",sqls.length, "执行耗时=",SystemClock.elapsedRealtime() - startTime);

			}
		}
	}

	// Callback run by runInTransaction under the shared counter lock. Its return value is passed
	// back after the transaction ends.
	public interface TransactionRunnable<T_Params,T_Result> {
		@Nullable
		T_Result runInTransaction(T_Params...params) throws Exception;
	}

	// Adapter for work with no parameters or result. runInTransaction(new
	// TransactionVoidRunnable(){...}) calls the no-argument method and returns null.
	public static abstract class TransactionVoidRunnable implements TransactionRunnable<Void,Void> {
		@Override
		public Void runInTransaction(Void... vs) throws Exception {
			runInTransaction();
			return null;
		}

		abstract public void runInTransaction() throws Exception;
	}


}
