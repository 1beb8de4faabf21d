package de.raldeza.fchwls.json;

import java.util.Collection;
import java.util.Map;

/**
 * assets filter interface to do custom filtering on the retrieved list of assets
 * while parsing the payload
 *
 * For example an implementing instance can do filtering on the language property
 */
public interface AssetFilter {

	/**
	 * filter the given assets (list) and return a list of assets which satisfy
	 * the criteria for this specific filter
	 *
	 * @param assets assets to filter
	 * @return the assets matching this filter
	 */
	Collection<Map> filterAssets(Collection<Map> assets);

}
