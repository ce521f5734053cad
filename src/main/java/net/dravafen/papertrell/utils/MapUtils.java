package net.dravafen.papertrell.utils;

import java.net.URI;
import java.util.Map;

/**
 * Query strings ("a=b&c=d") as maps. Each pair splits on its first '=' only, since values are
 * often XPaths; values are URL-decoded and trimmed (CustomWebClient.getQryMap). Null for an empty
 * string.
 */
public class MapUtils {

	@SuppressWarnings("rawtypes")
	public static Map convertToMap(String queryString) {
		return CustomWebClient.getQryMap(queryString);
	}

	@SuppressWarnings("rawtypes")
	public static Map convertToMap(URI uri) {
		return convertToMap(uri.getRawQuery());
	}
}
