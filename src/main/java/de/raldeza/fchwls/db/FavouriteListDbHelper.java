/*
 * Creates and opens the favourites SQLite database through SQLiteOpenHelper. The framework calls
 * onCreate when the database file does not exist yet, and onUpgrade when the stored version is
 * lower than DATABASE_VERSION. The three CREATE statements are built once as constants with
 * SqlUtil. The join table references the list and article tables and uses their id pair as its
 * primary key. An upgrade drops all three tables and builds them again, so every stored list is
 * discarded.
 */
package de.raldeza.fchwls.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.raldeza.fchwls.db.FavouriteListContract.ArticleEntry;
import de.raldeza.fchwls.db.FavouriteListContract.FavouritesListArticleEntry;
import de.raldeza.fchwls.db.FavouriteListContract.FavouritesListEntry;
import de.raldeza.fchwls.util.SqlUtil;
import de.raldeza.fchwls.util.StringUtil;

public class FavouriteListDbHelper extends SQLiteOpenHelper {
    private static final String TAG = StringUtil.getLogTag(FavouriteListDbHelper.class);

    /**
     * Raising this number makes the framework call onUpgrade on existing databases, which wipes
     * all favourites.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "FavouriteList.db";

    private static final String TABLE_CREATE_FAVOURITES_LIST = SqlUtil.makeCreateStatement(FavouritesListEntry.TABLE_NAME,
            FavouritesListEntry._ID,       SqlUtil.TYPE_INTEGER + SqlUtil.MOD_PK + SqlUtil.MOD_AUTO_INCREMENT,
            FavouritesListEntry.COLUMN_TITLE, SqlUtil.TYPE_STRING + SqlUtil.MOD_UNIQUE + SqlUtil.MOD_NOT_NULL);

    private static final String TABLE_CREATE_ARTICLE = SqlUtil.makeCreateStatement(ArticleEntry.TABLE_NAME,
            ArticleEntry._ID,       SqlUtil.TYPE_INTEGER + SqlUtil.MOD_PK + SqlUtil.MOD_AUTO_INCREMENT,
            ArticleEntry.COLUMN_NAME, SqlUtil.TYPE_STRING + SqlUtil.MOD_UNIQUE + SqlUtil.MOD_NOT_NULL);

    /**
     * The composite primary key on both id columns lets a list hold a given article only once;
     * inserting the same pair again violates the constraint.
     */
    private static final String TABLE_CREATE_FAVOURITE_LIST_ARTICLE = SqlUtil.makeCreateStatement(FavouritesListArticleEntry.TABLE_NAME,
            FavouritesListArticleEntry.COLUMN_FAVOURITE_ID,         SqlUtil.TYPE_INTEGER + SqlUtil.MOD_NOT_NULL +
                    String.format(SqlUtil.MOD_REF_ARGS, FavouritesListEntry.TABLE_NAME, FavouritesListEntry._ID),

            FavouritesListArticleEntry.COLUMN_ARTICLE_ID,         SqlUtil.TYPE_INTEGER + SqlUtil.MOD_NOT_NULL +
                    String.format(SqlUtil.MOD_REF_ARGS, ArticleEntry.TABLE_NAME, ArticleEntry._ID),

            SqlUtil.primaryKey(FavouritesListArticleEntry.COLUMN_FAVOURITE_ID, FavouritesListArticleEntry.COLUMN_ARTICLE_ID),
            "");

    public FavouriteListDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE_FAVOURITES_LIST);
        db.execSQL(TABLE_CREATE_ARTICLE);
        // The join table is created last, after the two tables its REFERENCES clauses name.
        db.execSQL(TABLE_CREATE_FAVOURITE_LIST_ARTICLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "upgrading db from " + oldVersion + " to " + newVersion + ", all data will be lost!");
        db.execSQL(SqlUtil.makeDropStatement(FavouritesListEntry.TABLE_NAME));
        db.execSQL(SqlUtil.makeDropStatement(ArticleEntry.TABLE_NAME));
        db.execSQL(SqlUtil.makeDropStatement(FavouritesListArticleEntry.TABLE_NAME));

        // Rebuilds the empty schema; the framework records newVersion once this method returns
        // without an exception.
        onCreate(db);
    }
}
