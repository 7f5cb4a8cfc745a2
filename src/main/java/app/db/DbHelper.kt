/*
 * Opens the passenger.db SQLite file at schema version 3 and defines four tables, each keyed by a
 * text primary key. Every DAO in this package subclasses it, so each DAO instance is its own open
 * helper for the same file. onCreate builds the tables when the file is first created. onUpgrade
 * drops and rebuilds them when an older version is opened.
 */
package app.db

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

open class DbHelper(context: Context) : SQLiteOpenHelper(context, "passenger.db", null, 3) {

    /**
     * Column defaults (empty strings, 0 and 0.0) fill any column a write leaves out.
     */
    override fun onCreate(db: SQLiteDatabase) {
        try {
            db.execSQL("CREATE TABLE [Address] ([ID]  nvarchar PRIMARY KEY NOT NULL,[MemberID] nvarchar default '', [Name] nvarchar default '', [Detail] nvarchar default '', [NickName] nvarchar default '', [Longitude] double default 0.0, [Latitude] double default 0.0, [UpdateDateTime] nvarchar default '')")
            db.execSQL("CREATE TABLE [Advertisement] ([AdID]  nvarchar PRIMARY KEY NOT NULL,[AppID] nvarchar default '', [Pic] nvarchar default '', [PicHeight] double default 0.0, [PicWidth] double default 0.0, [Seq] int default 0, [Remark] nvarchar default '', [Url] nvarchar default '', [IsLoad] int default 0, [Update_Date] nvarchar default '')")
            db.execSQL("CREATE TABLE [Remarks] ([DicID]  nvarchar PRIMARY KEY  NOT NULL,[DicValue] nvarchar default '', [DicText] nvarchar default '', [DicType] nvarchar default '', [Seq] int default 0, [Update_Date] nvarchar default '')")
            db.execSQL("CREATE TABLE [SysSetting] ([SysID]  nvarchar PRIMARY KEY  NOT NULL,[SettingValue] nvarchar default '', [Update_Date] nvarchar default '')")
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Drops every table and recreates the version-3 schema, so upgrading from any older version
     * discards all stored rows, including saved addresses.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS [Address]")
        db.execSQL("DROP TABLE IF EXISTS [Advertisement]")
        db.execSQL("DROP TABLE IF EXISTS [Remarks]")
        db.execSQL("DROP TABLE IF EXISTS [SysSetting]")
        onCreate(db)
    }
}
