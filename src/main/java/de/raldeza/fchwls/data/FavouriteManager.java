/*
 * Stores named favourite lists and their article names in SQLite through a single shared manager,
 * using three tables: favourites_list, article, and the favourites_list_article join table linking
 * them. Saving a list writes its row first to learn its id, then links each article, and finally
 * drops links and articles the list no longer uses. Reading runs one LEFT JOIN query and folds its
 * rows back into FavouriteList objects. Every public data method opens its own database handle
 * from the helper, and every one except clear closes that handle again.
 */
package de.raldeza.fchwls.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import de.raldeza.fchwls.db.FavouriteListDbHelper;
import de.raldeza.fchwls.model.FavouriteList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class FavouriteManager
{
	/**
	 * Yields one row per list and linked article; a list with no articles still appears once, with
	 * a null name column.
	 */
	public static final String SELECT_FROM_JOINED_TABLE = "SELECT favourites_list._id, favourites_list.title , article.name FROM favourites_list" +
			" LEFT JOIN favourites_list_article ON favourites_list._id = favourites_list_id" +
			" LEFT JOIN article ON article_id = article._id";

	/**
	 * Every database handle that the data methods use comes from this helper.
	 */
	private SQLiteOpenHelper mDbHelper;

	private static FavouriteManager sThisInstance;

	private FavouriteManager(Context pContext) {
		mDbHelper = new FavouriteListDbHelper(pContext);
	}

	public static FavouriteManager getInstance(
			Context pContext
	) {
		// The first caller's Context builds the helper; later calls return the same instance and
		// ignore their argument.
		if (sThisInstance == null)
			sThisInstance = new FavouriteManager(pContext);

		return sThisInstance;
	}


	public synchronized void putFavouriteList(
			FavouriteList pFavouriteList
	) {
		SQLiteDatabase lWriteableDb = mDbHelper.getWritableDatabase();

		Timber.v("putting " + pFavouriteList);

		// The list row must exist before its id can be used in join rows, so this step comes
		// first.
		long lFavId = insertOrUpdateFavourite(lWriteableDb, pFavouriteList);
		List<Long> lArticleIds = insertValues(pFavouriteList, lWriteableDb, lFavId);
		// Runs last, so the ids linked just before are kept and only stale links go.
		deleteUnusedArticles(lWriteableDb, lFavId, lArticleIds);

		lWriteableDb.close();
	}

	private void deleteUnusedArticles(
			SQLiteDatabase pWriteableDb,
			long pFavId,
			List<Long> pArticleIds
	) {
		// build list of arguments

		StringBuilder lBuilder = new StringBuilder();

		if (pArticleIds.size() > 0) {
			lBuilder.append(pArticleIds.get(0));

			for (int i = 1; i < pArticleIds.size(); i++) {
				Long lArticleId = pArticleIds.get(i);
				lBuilder.append(", ").append(lArticleId);
			}
		}

		String lArgArticleIds;

		// With no ids, the placeholder value feeds only the log message below; the SQL itself gets
		// no article placeholders.
		if (pArticleIds.size() == 0)
			lArgArticleIds = "-1";
		else
			lArgArticleIds = lBuilder.toString();

		String lWhereFavouriteId = "favourites_list_article.favourites_list_id =  ? ";

		// one placeholder per article id: (?,?,...)
		String[] lInClause = new String[pArticleIds.size()];
		Arrays.fill(lInClause, "?");

		// For list 2 with article ids [4, 7], the clause becomes "favourites_list_id = ? AND
		// article_id NOT IN ( ?,? )" with arguments ["2", "4", "7"], removing every other link of
		// list 2.
		String lWhereArticleUnused =
				"favourites_list_article.article_id NOT IN ( " +
						TextUtils.join(",", lInClause) + " )";

		List<String> lWhereArgsList = new ArrayList<>();

		// The list id must be first, because the favourites_list_id placeholder comes before the
		// IN placeholders.
		lWhereArgsList.add("" + pFavId);

		for (Long lArticleId : pArticleIds) {
			lWhereArgsList.add("" + lArticleId);
		}

		String[] lWhereArgs = lWhereArgsList.toArray(new String[lWhereArgsList.size()]);

		int lAffectedRows = pWriteableDb.delete("favourites_list_article",
				lWhereFavouriteId + " AND " + lWhereArticleUnused, lWhereArgs);

		Timber.v("deleted rows: " + lAffectedRows + " <- DELETE WHERE " +
						lWhereFavouriteId + " AND " + lWhereArticleUnused +
						" with arguments " + pFavId + " and \"" + lArgArticleIds + "\""
		);

		// delete unused articles

		String lWhereArticlesUnused =
				"article._id NOT IN ( " +
						"SELECT favourites_list_article.article_id" +
						" FROM favourites_list_article" +
						" )";

		// Prunes articles across all lists: an article survives only while some join row from any
		// list still references it.
		pWriteableDb.delete("article", lWhereArticlesUnused, null);
	}

	private List<Long> insertValues(
			FavouriteList pFavouriteList,
			SQLiteDatabase pWriteableDb,
			long pFavId
	) {
		List<Long> lArticleIds = new ArrayList<>();

		// create joins

		for (String lArticle : pFavouriteList.getFavourites()) {
			// Article ids are collected even when the link already exists, so deleteUnusedArticles
			// keeps those links.
			long lArticleId = insertOrRetrieveArticle(pWriteableDb, lArticle);
			lArticleIds.add(lArticleId);

			// The check stops a second identical join row when a list is saved again unchanged.
			if (!articleFavouriteEntryExists(pWriteableDb, pFavId, lArticleId)) {
				// create join
				ContentValues lJoinValues = new ContentValues();
				lJoinValues.put("favourites_list_id", pFavId);
				lJoinValues.put("article_id", lArticleId);
				pWriteableDb.insert("favourites_list_article", null, lJoinValues);

				Timber.v("inserted article \"" + lArticle + "\" with id " + lArticleId +
								" and favourites \"" + pFavouriteList.getName() +
								"\" with id " + pFavId
				);
			}
		}

		return lArticleIds;
	}

	private boolean articleFavouriteEntryExists(
			SQLiteDatabase pWriteableDb,
			long pFavId,
			long pArticleId
	) {
		String[] lColumns = {
				"favourites_list_id",
				"article_id"
		};

		String lWhereClause =
				"favourites_list_id =  ? " +
						" AND " +
						"article_id =  ? ";

		String[] lWhereArgs = {
				"" + pFavId,
				"" + pArticleId
		};

		Cursor lCursor = pWriteableDb.query("favourites_list_article", lColumns, lWhereClause, lWhereArgs,
				null, null, null, null);

		// Only the row count matters; no column values are read.
		boolean lExists = lCursor.getCount() != 0;
		lCursor.close();
		return lExists;
	}

	private long insertOrUpdateFavourite(
			SQLiteDatabase pWriteableDb,
			FavouriteList pFavouriteList
	) {
		// insert
		ContentValues lFavouritesValues = new ContentValues();
		lFavouritesValues.put("title", pFavouriteList.getName());

		long lRowId;

		// An id of -1 marks a list that has never been stored; the new row id returned by insert
		// becomes its id.
		if (pFavouriteList.getId() == -1L) {
			lRowId = pWriteableDb.insert("favourites_list", null, lFavouritesValues);

			Timber.v("inserted \"" + pFavouriteList.getName() + "\" id: " + lRowId);
		} else {
			// update
			lRowId = pFavouriteList.getId();
			// An existing list keeps its id and only its title is rewritten.
			pWriteableDb.update("favourites_list", lFavouritesValues, "_id =  ? ",
					new String[]{
							"" + lRowId
					}
			);

			Timber.v("updated \"" + pFavouriteList.getName() + "\" id: " + lRowId);
		}
		return lRowId;
	}

	/**
	 * Articles are stored once per distinct name and shared between lists, so an existing row's id
	 * is reused instead of inserting a duplicate.
	 */
	private long insertOrRetrieveArticle(
			SQLiteDatabase pWriteableDb,
			String pArticle
	) {
		String[] lColumns = {
				"_id"
		};

		String lWhereClause = "name =  ? ";
		String[] lWhereArgs = {pArticle};

		Cursor lCursor = pWriteableDb.query("article", lColumns, lWhereClause, lWhereArgs, null, null, null,
				null);

		Timber.v("found " + lCursor.getCount() + " article with the name \"" + pArticle + "\"");

		long lId;

		if (lCursor.getCount() == 0) {
			// insert article
			ContentValues lArticleValues = new ContentValues();
			lArticleValues.put("name", pArticle);
			lId = pWriteableDb.insert("article", null, lArticleValues);

			Timber.v("inserted \"" + pArticle + "\" with id " + lId);

		} else {
			// read the id

			lCursor.moveToFirst();
			// Only the first match is read; the id column is looked up by the name in lColumns.
			lId = lCursor.getLong(lCursor.getColumnIndex(lColumns[0]));

			Timber.v("found id " + lId + " for article \"" + pArticle + "\"");
		}

		lCursor.close();

		return lId;
	}

	public synchronized List<String> getFavouriteListsTitles() {
		SQLiteDatabase lReadableDb = mDbHelper.getReadableDatabase();
		List<String> lFavouriteLists = new LinkedList<>();

		String[] lColumns = {
				"title"
		};

		Cursor lCursor = lReadableDb.query("favourites_list", lColumns, null, null, null, null, null);
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and an
		// empty list is returned.
		lCursor.moveToFirst();
		while (!lCursor.isAfterLast()) {
			String lFavouritesListName = lCursor.getString(lCursor.getColumnIndex("title"));
			lFavouriteLists.add(lFavouritesListName);
			lCursor.moveToNext();
		}

		lCursor.close();

		lReadableDb.close();
		return lFavouriteLists;
	}


	public synchronized List<FavouriteList> getFavouriteLists() {
		SQLiteDatabase lReadableDb = mDbHelper.getReadableDatabase();
		LinkedList<FavouriteList> lFavouriteLists = new LinkedList<>();

		Timber.v("query: " + SELECT_FROM_JOINED_TABLE);
		Cursor lCursor = lReadableDb.rawQuery(SELECT_FROM_JOINED_TABLE, null);

		Timber.v("row count: " + lCursor.getCount());

		lCursor.moveToFirst();
		while (!lCursor.isAfterLast()) {
			long lId = lCursor.getLong(lCursor.getColumnIndex("_id"));
			String lTitle = lCursor.getString(lCursor.getColumnIndex("title"));
			String lArticle = lCursor.getString(lCursor.getColumnIndex("name"));

			Timber.v("select: " + lTitle + " " + lArticle);

			// The placeholder is compared with lists already built via FavouriteList.equals, so
			// several rows of one list fold into a single object. For example, "Fruit" with apple
			// and pear gives two rows: the first adds the list, the second finds it and adds pear.
			FavouriteList lPlaceHolder = new FavouriteList(lId, lTitle);

			if (!lFavouriteLists.contains(lPlaceHolder))
				lFavouriteLists.add(lPlaceHolder);

			FavouriteList lFavouriteList = lFavouriteLists.get(lFavouriteLists.indexOf(lPlaceHolder));

			// A null name comes from the LEFT JOIN for a list without articles; it still yields an
			// empty list.
			if (lArticle != null)
				lFavouriteList.addArticle(lArticle);

			lCursor.moveToNext();
		}

		lCursor.close();

		lReadableDb.close();
		return lFavouriteLists;
	}

	public synchronized FavouriteList getFavouriteList(
			String pTitle
	) {
		// Loads every list with its articles, then picks the one equal to a title-only placeholder
		// under FavouriteList.equals; null when nothing matches.
		List<FavouriteList> lFavouriteLists = getFavouriteLists();
		FavouriteList lPlaceHolder = new FavouriteList(pTitle);
		int lIdx = lFavouriteLists.indexOf(lPlaceHolder);

		if (lIdx != -1) {
			return lFavouriteLists.get(lIdx);
		} else
			return null;
	}

	public synchronized boolean isFavouriteTitleAvailable(
			String pFavouritesListName
	) {
		SQLiteDatabase lReadableDb = mDbHelper.getReadableDatabase();

		String[] lColumns = {
				"_id"
		};

		String lWhereClause = "title =  ? ";
		String[] lWhereArgs = {pFavouritesListName};

		Cursor lCursor = lReadableDb.query("favourites_list", lColumns, lWhereClause, lWhereArgs, null, null,
				null, null);

		// The title is free only when no row has exactly this title.
		boolean lAvailable = lCursor.getCount() == 0;

		lCursor.close();

		lReadableDb.close();

		return lAvailable;
	}

	public synchronized void deleteFavouriteList(
			FavouriteList pSelectedFavouriteList
	) {
		// A list never stored (id -1) has no rows, so nothing is done.
		if (pSelectedFavouriteList.getId() != -1L) {
			// delete joins
			pSelectedFavouriteList.clearArticles();
			putFavouriteList(pSelectedFavouriteList);

			// putFavouriteList closed its handle, so a fresh one is opened here.
			SQLiteDatabase lWriteableDb = mDbHelper.getWritableDatabase();

			lWriteableDb.delete("favourites_list",
					"favourites_list._id =  ? ",
					new String[]{
							"" + pSelectedFavouriteList.getId()
					}
			);

			lWriteableDb.close();
		}
	}

	public synchronized void clear() {
		SQLiteDatabase lWriteableDb = mDbHelper.getWritableDatabase();

		// Empties all three tables; unlike the other methods this handle is not closed.
		lWriteableDb.delete("favourites_list", null, null);
		lWriteableDb.delete("article", null, null);
		lWriteableDb.delete("favourites_list_article", null, null);
	}
}
