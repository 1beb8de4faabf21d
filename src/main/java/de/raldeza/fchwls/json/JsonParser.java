package de.raldeza.fchwls.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.raldeza.fchwls.data.FileManager;
import de.raldeza.fchwls.model.Category;
import de.raldeza.fchwls.model.User;
import de.raldeza.fchwls.util.StringUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

/**
 * takes raw json-data and parses it accordingly to the definitions of the
 * network interface description for faceless data retrieval.
 */
public class JsonParser {

	private static final String TAG = StringUtil.getLogTag(JsonParser.class);

	// json-file identifiers:

	// file structure
	private static final String ELEM_USER = "user";
	private static final String ELEM_REGIONS = "regions";
	private static final String ELEM_ASSETS = "assets";
	private static final String ELEM_PAYLOAD = "payload";
	private static final String ELEM_CATEGORY = "category";
	private static final String ELEM_CATEGORY_NAME = "categoryName";

	// asset identifiers
	public final static String ASSET_WEB_TEXT = "webText";
	public final static String ASSET_PATH = "path";
	public final static String ASSET_SALES_REGIONS = "salesRegions";
	public final static String ASSET_RECORD = "recordName";
	public final static String ASSET_LANGUAGE = "language";
	public final static String ASSET_FILE_MODIFICATION = "fileModificationDate";
	public final static String ASSET_FILE_SIZE = "assetFileSize";
	/**
	 * Same JSON key as ASSET_RECORD, the key of each asset in its category map.
	 */
	public final static String ASSET_KEY = "recordName";
	public final static String ASSET_CATEGORY = "assetType";
	public final static String ASSET_BRANDS = "brands";

	private final JsonFactory jsonFactory = new JsonFactory();

	/**
	 * Reference to the json file to be parsed.
	 */
	private final String jsonFile;

	/**
	 * to load the json file
	 */
	private final FileManager fileManager;

	/*
	 * Fields, which are only set if this JsonParser was initialized from a file
	 * which actually has those elements at file level.
	 */
	private boolean hasUser = false;
	private boolean hasPayload = false;
	private boolean hasRegions = false;

	/**
	 * Map which contains as key list of String-category names and as values a map of all
	 * assets with their records.
	 * To clear up a bit: The outer key is always the String-name of a category and the values
	 * are maps of that specific category, containing a key (recordName) for every single
	 * asset.
	 */
	private Map<String, Map<String, Map>> categories = null;

	/*
	 * possible values and matches for every key in the json
	 */
	private SortedSet<String> possibleBrands = new TreeSet<>();
	private SortedSet<String> possibleLanguages = new TreeSet<>();
	private SortedSet<String> possibleCategories = new TreeSet<>();
	private boolean setPossibles = false;

	/**
	 * allowed regions of the user parsed from the json
	 */
	private Set<String> allowedRegions = null;

	/**
	 * size of every category. Created while parsing the json
	 * payload of the given json-file
	 */
	private Map<String, Integer> categorySizes = new HashMap<>();

	private List<AssetFilter> filters = new LinkedList<>();

	/**
	 * Second precision, 24-hour clock, so two modifications within the same second compare equal.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public JsonParser(String jsonFile, FileManager fileManager) {
		this.jsonFile = jsonFile;
		this.fileManager = fileManager;
		// validate runs at construction, so hasUser, hasPayload and hasRegions are set from here
		// on, while categories stays null until parsePayload or refilter runs.
		validate();
	}

	private static void debug(String msg) {
	}

	public boolean hasUser() {
		return hasUser;
	}

	public boolean hasPayload() {
		return hasPayload;
	}

	public boolean hasRegions() {
		return hasRegions;
	}

	@SuppressWarnings(value = {"unchecked", "rawtypes"})
	public void refilter() {

		// Rereads the whole file so that filters added or cleared since the last parse take
		// effect.
		parsePayload();

	}

	public void addFilter(AssetFilter assetFilter) {

		// Equal filters are added only once; a null filter (an unset one) is not added.
		if (assetFilter != null && !filters.contains(assetFilter)) {

			this.filters.add(assetFilter);
		}
	}

	public void clearFilter() {

		this.filters.clear();
	}

	/**
	 * Return a (linked) list with all names of the categories as String values
	 *
	 * @return
	 */
	public List<String> getCategoriesList() {

		debug("-->retrieve list of categories");
		// Needs a prior parsePayload or refilter; categories is null before that.
		return new LinkedList<>(categories.keySet());
	}

	/**
	 * get the size of the category of the given name
	 *
	 * @param category
	 * @return
	 */
	public int getCategorySize(String category) {

		debug("-->get size of category: " + category);

		return categorySizes == null || !categorySizes.containsKey(category) ? 0 : categorySizes.get(category);
	}

	/**
	 * Return a map of all assets combined as one map.
	 * Does not distinct between the categories
	 *
	 * @return map of assets
	 */
	public synchronized Map<String, Map> getAllAssetsMap() {

		debug("-->retrieve a map of all assets");

		if (categories == null) {

			return Collections.emptyMap();
		}

		Map<String, Map> allAssets = new LinkedHashMap<>();

		// Category maps are merged in category order; an asset whose recordName appears in several
		// categories ends up as the one from the last category.
		for (Map<String, Map> assets : categories.values()) {

			allAssets.putAll(assets);
		}

		return allAssets;
	}

	public List<Map> getAllAssets() {

		debug("-->retrieve a list of all assets");

		List<Map> assets = new ArrayList<>();

		List<String> categories = this.getCategoriesList();

		// Unlike getAllAssetsMap, an asset whose recordName appears in several categories is
		// listed once per category.
		for (String category : categories) {

			Map<String, Map> assetMap = getAssetsMap(category);

			for (String key : assetMap.keySet()) {

				assets.add(assetMap.get(key));
			}
		}

		return assets;
	}

	/**
	 * Return a (linked)list of all assets of the category with the given name
	 * as Strings.
	 *
	 * @return List of assets as Strings, i.e. name or tag to identify them
	 */
	public List<String> getAssets(String category) {

		debug("-->retrieve assets of category: " + category);
		return categories == null || categories.get(category) == null ? Collections.<String>emptyList() : new LinkedList<>(categories.get(category).keySet());
	}

	/**
	 * Return a map of assets combined for the data of one category
	 *
	 * @param category Name of the category to return its assets
	 * @return map of assets
	 */
	public Map<String, Map> getAssetsMap(String category) {

		debug("-->retrieve map of all assets of a category");
		return categories.get(category);
	}

	public Map<String, List> getCategoriesMap() {

		Map<String, List> categoriesMap = new HashMap<>();

		return categoriesMap;
	}

	/**
	 * parsing the regions field from this json
	 *
	 * @return the regions specified in the json or null if the json has no regions element
	 */
	@SuppressWarnings("rawtypes")
	public List<String> getRegions() {

		debug("-->retrieve regions");

		if (!hasRegions()) {
			return null;
		}

		ObjectMapper mapper = new ObjectMapper();
		com.fasterxml.jackson.core.JsonParser jp = getJsonParser();

		List<String> regions = new LinkedList<>();

		if (jp != null) {
			try {
				// Every token in the file is scanned, so if several arrays are named regions the
				// last one wins; an unreadable file or no array gives an empty list even when
				// hasRegions is true.
				while (jp.nextToken() != null) {
					String name = jp.getCurrentName();

					if (ELEM_REGIONS.equals(name)) {
						JsonToken token = jp.getCurrentToken();
						if (token == JsonToken.START_ARRAY) {
							regions = mapper.readValue(jp, List.class);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(jp);
			}
		}

		return regions;
	}

	/**
	 * Method to sync this (old) assets list to a new (newer) assets json.
	 * Filters the given json down to only assets which don't exist in this parser
	 * or are newer than those which are in this parser.
	 *
	 * @param newJson JsonParser with the newer assets json for these values
	 * @return a filtered list of all assets which should either be added new or updated
	 * to this instance in order to sync this to the given json
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> getToSyncAssets(JsonParser newJson) {

		debug("sync to assets collections");

		List<Map> toBeSynced = new LinkedList<>();

		if (!hasPayload() || !newJson.hasPayload()) {
			// in this way there either is noting to sync to, or nothing to sync from
			return toBeSynced;
		}

		// add a new asset if this parser doesn't have it at all
		// or only has an older version of it

		Map<String, Map> allOldAssets = getAllAssetsMap();
		Map<String, Map> allNewAssets = newJson.getAllAssetsMap();

		// Both maps hold only the assets that passed each parser's filters at its last parse.
		for (String newKey : allNewAssets.keySet()) {

			Map newAsset = allNewAssets.get(newKey);
			Map oldAsset = allOldAssets.get(newKey);

			if (oldAsset == null) {
				// this means there is no older asset with the key of newAsset in
				// allOldAssets -> this asset from new json is new
				// --> add for update and next asset
				toBeSynced.add(newAsset);
				continue;
			}

			try {

				Date newTime = dateFormat.parse(newAsset.get(ASSET_FILE_MODIFICATION).toString());
				Date oldTime = dateFormat.parse(oldAsset.get(ASSET_FILE_MODIFICATION).toString());
				// Equal timestamps do not count as newer; a date that cannot be parsed is logged
				// and that asset is left out.
				if (newTime.after(oldTime)) {

					// there is an older asset with that key: must be newer
					// otherwise don't add it to the update list
					toBeSynced.add(newAsset);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		return toBeSynced;
	}

	@SuppressWarnings("unchecked")
	public List<String> getPossibleValues(String key) {

		List<String> possibleValues = new ArrayList<>();

		// Needs parsePayload or refilter to have run first, since categories is null before that.
		for (String category : categories.keySet()) {

			Map<String, Map> assets = categories.get(category);

			for (Map asset : assets.values()) {

				Object values = asset.get(key);
				if (values != null) {

					// Values keep first-seen order, without duplicates or blanks, e.g. "a, b" then
					// "b,c" gives [a, b, c]; only filtered assets are read here, unlike
					// getPossibleBrands.
					for (String val : values.toString().split(",")) {

						String trimmed = val.trim();
						if (!possibleValues.contains(trimmed) && !trimmed.isEmpty()) {

							possibleValues.add(trimmed);
						}
					}
				}
			}
		}

		return possibleValues;
	}

	public String[] getPossibleBrands() {

		return possibleBrands == null ? new String[0] : possibleBrands.toArray(new String[possibleBrands.size()]);
	}

	public String[] getPossibleLanguages() {

		return possibleLanguages == null ? new String[0]
				: possibleLanguages.toArray(new String[possibleLanguages.size()]);
	}

	public String[] getPossibleCategories() {

		return possibleCategories == null ? new String[0]
				: possibleCategories.toArray(new String[possibleCategories.size()]);
	}

	/**
	 * cheating a bit here and parsing the whole json even if this is not necessary
	 * in order to get all useful informations which can be out of an user instance
	 *
	 * @return allowed regions parsed from the user element
	 */
	public Set<String> getAllowedRegionsFromUser() {

		debug("-->retrieve allowed regions from user");

		if (!hasUser()) {

			return null;
		} else if (allowedRegions != null) {

			// already parsed from user
			return allowedRegions;
		}

		ObjectMapper mapper = new ObjectMapper();
		com.fasterxml.jackson.core.JsonParser jp = getJsonParser();

		User user = null;

		if (jp != null) {
			try {
				while (jp.nextToken() != null) {
					String name = jp.getCurrentName();

					if (ELEM_USER.equals(name)) {
						JsonToken token = jp.getCurrentToken();
						if (token == JsonToken.START_OBJECT) {
							user = mapper.readValue(jp, User.class);
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "", e);
			} finally {
				IOUtils.closeQuietly(jp);
			}
		}

		// Only a parsed user is cached; without one, the next call parses the file again.
		if (user != null) {

			allowedRegions = user.getAllowedRegions();
		} else {

			debug("could not parse regions from user");
		}

		return allowedRegions;
	}

	/**
	 * return how many categories this parsed json has
	 *
	 * @return how many categories there are
	 */
	public int getSizeOfCategories() {

		debug("-->get size of categories");
		return categories.size();
	}

	/**
	 * get an asset from the list of all existing assets using a key identifying this asset
	 *
	 * @param key
	 * @return
	 */
	public Map getAsset(String key) {

		debug("-->get Asset with key: " + key);

		Map<String, Map> assets = this.getAllAssetsMap();

		return assets.get(key);
	}

	@SuppressWarnings("unchecked")
	public synchronized void parsePayload() {

		debug("-->parsing json payload");

		com.fasterxml.jackson.core.JsonParser jp = getJsonParser();

		// A fresh map is set before reading, so a failed or missing file leaves an empty map
		// rather than the previous result.
		categories = new LinkedHashMap<>();
		categorySizes.clear();

		ObjectMapper mapper = new ObjectMapper();

		debug("filter: " + filters);

		try {
			if (jp != null) {
				while (jp.nextToken() != null) {
					String name = jp.getCurrentName();

					if (ELEM_CATEGORY.equals(name)) {

						//
						// read all information from this payload by mapping it to an array of type
						// Category or something equivalent to that.
						//
						JsonToken token = jp.getCurrentToken();
						if (token == JsonToken.START_ARRAY) {

							Category[] categories = mapper.readValue(jp, Category[].class);
							debug("mapper done its work, start rearranging!");

							Map categoryMap;

							for (int i = 0 ; i < categories.length ; i++) {

								Category category = categories[i];
								categoryMap = new LinkedHashMap<>();

								for (Map asset : category.getAssets()) {

									// set possible values for category on this specific asset, curr. brands, languages, categories
									if (!setPossibles) {

										possibleBrands.addAll(getValuesOfProp(asset, ASSET_BRANDS));
										possibleLanguages.addAll(getValuesOfProp(asset, ASSET_LANGUAGE));
										possibleCategories.add(asset.get(ASSET_CATEGORY).toString());
									}

									// An asset that fails any filter is dropped from its category
									// map.
									if (doesAssetMatchFilter(asset)) {

										Object key = asset.get(ASSET_RECORD);
										// Assets are keyed by recordName; a repeated recordName in
										// one category replaces the earlier asset but keeps its
										// first position in the LinkedHashMap.
										categoryMap.put(key, asset);
									}
								}

								// Categories left empty by the filters are not stored, so
								// getCategoriesList only names categories with at least one
								// matching asset.
								if (!categoryMap.isEmpty()) {

									// The local array named categories shadows the field here,
									// hence this.
									this.categories.put(category.getCategoryName(), categoryMap);
									categorySizes.put(category.getCategoryName(), categoryMap.size());
								}

								// clean object reference in order to speed up gc
								categories[i] = null;

							}
						}
					}
				}

				// Not set when the file could not be opened, and not reached after an IOException,
				// so the next parse collects the possible values again.
				setPossibles = true;
			}

		} catch (IOException e) {

			Log.e(TAG, "", e);
		} finally {
			IOUtils.closeQuietly(jp);
		}

		debug("<--finished parsing payload");
	}

	private Set<String> getValuesOfProp(Map asset, String prop) {

		Set<String> propValues = new HashSet<>();

		// Splits a comma list and drops blanks, e.g. "de, en,," gives {"de", "en"}.
		for (String val : asset.get(prop).toString().split(",")) {

			String trimmed = val.trim();
			if (!trimmed.isEmpty()) {

				propValues.add(trimmed);
			}
		}

		return propValues;
	}

	/**
	 * create and return a JSON parser depending on the member variable
	 * {@code jsonFile} which refers to the json data file to be parsed.
	 *
	 * @return either a JSON parser of Jackson to parse the JSON data in the
	 * given json file or {@code null} if this JSON is not existent.
	 */
	private com.fasterxml.jackson.core.JsonParser getJsonParser() {

		try {
			// On IOException null is returned, and callers treat that as a file without data.
			return jsonFactory.createJsonParser(fileManager.getPrivateFileContent(jsonFile));
		} catch (IOException e) {

			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("rawtypes")
	private List filter(List assets) {

		for (AssetFilter filter : filters) {

			assets = new LinkedList(filter.filterAssets(assets));
		}

		return assets;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private boolean doesAssetMatchFilter(Map asset) {

		List<Map> l = new LinkedList<>();
		l.add(asset);

		// Filters combine as AND: each filter sees a one-element list and must keep it; with no
		// filters every asset matches.
		for (AssetFilter filter : filters) {

			if (filter.filterAssets(l).isEmpty()) {
				return false;
			}
		}

		return true;
	}

	@SuppressWarnings("rawtypes")
	private void validate() {

		debug("-->validating json payload");

		com.fasterxml.jackson.core.JsonParser jp = getJsonParser();

		boolean firstToken = true;

		if (jp != null) {

			try {
				// The root object's END_OBJECT ends this loop, because every nested object or
				// array at file level is skipped below; so does the end of the input.
				while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {

					String name = jp.getCurrentName();
					if (name != null) {

						debug(name);
					}

					if (ELEM_PAYLOAD.equals(name)) {
						hasPayload = true;
					}
					if (ELEM_USER.equals(name)) {
						hasUser = true;
					}
					if (ELEM_REGIONS.equals(name)) {
						hasRegions = true;
					}
					// The first token is the root START_OBJECT and must not be skipped, or the
					// loop would never see the top-level field names; every later container is
					// skipped so only file-level names set the has-flags.
					if (!firstToken) {
						// skip all children at json file level
						JsonToken token = jp.getCurrentToken();
						if (token == JsonToken.START_ARRAY || token == JsonToken.START_OBJECT) {
							jp.skipChildren();
						}
					}

					firstToken = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(jp);
			}

		}

		debug("has " + (hasPayload() ? "" : "no ") + "payload " + "has " + (hasUser() ? "" : "no ") + "user " + "has "
				+ (hasRegions() ? "" : "no ") + "regions");
	}

}
