/*
 * Names the tables and columns of the favourites database so schema creation and queries share one
 * spelling; the list and article tables get their _ID column from BaseColumns.
 */
package de.raldeza.fchwls.db;

import android.provider.BaseColumns;

public class FavouriteListContract {
    public static final String TABLE_ARTICLE = "article";
    public static final String TABLE_FAVOURITES_LIST = "favourites_list";
    public static final String TABLE_FAVOURITES_LIST_ARTICLE = "favourites_list_article";

    /**
     * Favourites list table entry
     */
    public static abstract class FavouritesListEntry implements BaseColumns {
        public static final String TABLE_NAME = TABLE_FAVOURITES_LIST;
        public static final String COLUMN_TITLE = "title";
    }

    /**
     * Does not implement BaseColumns, so the join table has no _ID; each row links one favourites
     * list to one article by their ids.
     */
    public static abstract class FavouritesListArticleEntry {
        public static final String TABLE_NAME = TABLE_FAVOURITES_LIST_ARTICLE;
        public static final String COLUMN_FAVOURITE_ID = "favourites_list_id";
        public static final String COLUMN_ARTICLE_ID = "article_id";
    }

    public static abstract class ArticleEntry implements BaseColumns {
        public static final String TABLE_NAME = TABLE_ARTICLE;
        public static final String COLUMN_NAME = "name";
    }
}
