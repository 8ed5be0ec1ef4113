/*
 * Defines the SQLite schema for game.db. It has four event tables that each hold only an event_id,
 * and a collected_game table with one saved game per row. Fresh installs get all five tables from
 * onCreate, while installs still at version 1 get collected_game added by onUpgrade.
 */
package com.obrabex.apps.shiguangbao.DBHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens game.db at schema version 2. Raising this number is what makes onUpgrade run on existing
 * installs; version 2 adds the collected_game table.
 */
public class DBHelper extends SQLiteOpenHelper{

	
	public DBHelper(Context context) {
		super(context,"game.db", null, 2);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table reading_event(_id integer PRIMARY KEY AUTOINCREMENT,event_id)");
		db.execSQL("create table picture_event(_id integer PRIMARY KEY AUTOINCREMENT,event_id)");
		db.execSQL("create table game_event(_id integer PRIMARY KEY AUTOINCREMENT,event_id)");
		db.execSQL("create table music_event(_id integer PRIMARY KEY AUTOINCREMENT,event_id)");
		db.execSQL("create table collected_game(_id integer PRIMARY KEY AUTOINCREMENT,gameId,image,gameName,gameintroduce,orientation,version,weight)");
		 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only databases created before version 2 lack collected_game. This DDL must stay
		// identical to the one in onCreate, so that upgraded and fresh installs end up with the
		// same columns.
		if (oldVersion < 2) {
			db.execSQL("create table collected_game(_id integer PRIMARY KEY AUTOINCREMENT,gameId,image,gameName,gameintroduce,orientation,version,weight)");
		}
	}
	
}
