/*
 * Writes collected-game rows into game.db through DBHelper: an insert built from a
 * GameListEntities, a delete by gameId, and a version change by gameId. Each method opens the
 * database and closes it before returning.
 */
package com.obrabex.apps.shiguangbao.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obrabex.apps.shiguangbao.game.GameListEntities;

public class DBUtil {

	private DBHelper dbHelper = null;
	private Context context = null;

	public DBUtil(Context context) {
		this.dbHelper = new DBHelper(context);
		this.context = context;
	}

	/**
	 * 保存收藏游戏信息
	 * 
	 * @param entities
	 */
	public void saveCollectedGame(GameListEntities entities) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// Bound ? parameters keep names and introductions that contain quotes from breaking the
		// SQL. The column order here must match the order of the values array.
		db.execSQL(
				"insert into collected_game(gameId,image,gameName,gameintroduce,orientation,version,weight) values (?,?,?,?,?,?,?)",
				new Object[] {  entities.getGameId(), entities.getImage(),
						entities.getGameName(), entities.getGameintroduce(), entities.getOrientation(),
						entities.getVersion(), entities.getWeight() });
		db.close();
	}

	/**
	 * 删除收藏游戏信息
	 */
	public void deleteCollectedGame(String table, String gameId) {
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Every row whose gameId matches is removed, so repeated saves of one game are all
		// cleared. The table name comes from the caller.
		db.delete(table, "gameId = ?", new String[] { gameId });
		db.close();
	}

	/**
	 * 修改收藏游戏版本号
	 */
	public void updateCollectedGame(String table, String version, String gameId) {
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("version", version);
		// Only the version column changes. A gameId with no matching row updates nothing and
		// raises no error.
		db.update(table, values, "gameId=?", new String[] { gameId });
		db.close();

	}
}
