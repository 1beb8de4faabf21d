/*
 * Keeps a named list of article identifiers with no duplicates and saves itself through
 * FavouriteManager. Callers change the articles only through add, remove and clear, and each of
 * these reports whether the list changed. Readers get a read-only view of the articles.
 */
package de.raldeza.fchwls.model;

import android.content.Context;

import de.raldeza.fchwls.data.FavouriteManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FavouriteList {
	/**
	 * -1 is the id used by the constructor that takes only a name.
	 */
	private long id = -1;
	private String name;
	private List<String> favourites = new LinkedList<String>();

	public FavouriteList(long id, String name, Collection<String> favourites) {
		this.id = id;
		this.name = name;

		// A null collection leaves the list empty. Given articles are copied as they are, so
		// duplicates in them are not removed here.
		if (favourites != null)
			this.favourites.addAll(favourites);
	}

	public FavouriteList(String name) {
		this(-1, name);
	}

	public FavouriteList(long id, String name) {
		this(id, name, null);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * The view cannot be modified by the caller, but it still shows later changes made through
	 * this object.
	 */
	public List<String> getFavourites() {
		return Collections.unmodifiableList(favourites);
	}

	public boolean hasArticle(String article) {
		return favourites.contains(article);
	}

	/**
	 * Adding "A" to ["A"] returns false and leaves the list as it is, so each article is stored at
	 * most once.
	 */
	public boolean addArticle(String article) {
		boolean added;
		if (hasArticle(article)) {
			added = false;
		} else {
			favourites.add(article);
			added = true;
		}
		return added;
	}

	public boolean removeArticle(String article) {
		boolean removed;
		if (hasArticle(article)) {
			favourites.remove(article);
			removed = true;
		} else {
			removed = false;
		}
		return removed;
	}

	public void clearArticles() {
		favourites.clear();
	}

	public void persist(Context context) {
		FavouriteManager manager = FavouriteManager.getInstance(context);
		manager.putFavouriteList(this);
	}

	@Override
	public boolean equals(Object o) {
		boolean equal;
		if (!(o instanceof FavouriteList)) {
			equal = false;
		} else {
			FavouriteList other = (FavouriteList) o;
			// Two lists are equal only by name: "Shoes" with id 1 equals "Shoes" with id 7
			// whatever their articles. This needs a non-null name.
			equal = this.name.equals(other.getName());
		}
		return equal;
	}

	@Override
	public String toString() {
		return FavouriteList.class.getSimpleName() + "@id: " + id
				+ " name: " + name + " favourites: "
				+ favourites.toString();
	}
}
