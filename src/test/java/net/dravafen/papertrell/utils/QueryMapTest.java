/*
 * Checks CustomWebClient.getQryMap: each &-separated pair splits at its first =, and values are
 * decoded (%20 and + both become spaces) and trimmed. A pair with no = is left out, and a null or
 * empty query gives null rather than an empty map.
 */
package net.dravafen.papertrell.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

/** The query of a papertrell:// link becomes the map the components read (CustomWebClient.getQryMap). */
public class QueryMapTest {

	@Test
	public void splitsOnTheFirstEqualsDecodesAndTrims() {
		HashMap<String, Object> map = CustomWebClient
				.getQryMap("ContentFile=/app/c[@instanceId='2']&text=a%20b+c &contextkey=x|y&flag");
		assertEquals("/app/c[@instanceId='2']", map.get("ContentFile"));
		assertEquals("a b c", map.get("text"));
		assertEquals("x|y", map.get("contextkey"));
		assertFalse(map.containsKey("flag"));
	}

	@Test
	public void noQueryGivesNoMap() {
		assertNull(CustomWebClient.getQryMap(null));
		assertNull(CustomWebClient.getQryMap(""));
	}
}
