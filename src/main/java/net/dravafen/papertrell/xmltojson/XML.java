package net.dravafen.papertrell.xmltojson;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML text to JSON: each element becomes a key of its parent, holding an object of its attributes
 * and children, or its text when it has neither; text beside attributes or children goes under
 * "content"; an element name seen again in the same parent turns the key into an array. Values
 * that read as booleans or numbers become those (e.g. <Question number="1"> gives number 1).
 */
public class XML {

	public static JSONObject toJSONObject(String xml) throws JSONException {
		final JSONObject root = new JSONObject();
		final Deque<JSONObject> objects = new ArrayDeque<JSONObject>();
		final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		objects.push(root);
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					JSONObject element = new JSONObject();
					try {
						for (int i = 0; i < atts.getLength(); i++) {
							element.put(atts.getQName(i), stringToValue(atts.getValue(i)));
						}
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					objects.push(element);
					texts.push(new StringBuilder());
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					if (!texts.isEmpty()) {
						texts.peek().append(ch, start, length);
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					JSONObject element = objects.pop();
					String text = texts.pop().toString().trim();
					try {
						Object value = element;
						if (element.length() == 0) {
							value = stringToValue(text);
						} else if (text.length() > 0) {
							accumulate(element, "content", stringToValue(text));
						}
						accumulate(objects.peek(), qName, value);
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			});
		} catch (Exception e) {
			throw new JSONException("Unreadable XML: " + e.getMessage());
		}
		return root;
	}

	private static void accumulate(JSONObject parent, String key, Object value) throws JSONException {
		Object existing = parent.opt(key);
		if (existing == null) {
			parent.put(key, value);
		} else if (existing instanceof JSONArray) {
			((JSONArray) existing).put(value);
		} else {
			parent.put(key, new JSONArray().put(existing).put(value));
		}
	}

	private static Object stringToValue(String text) {
		if (text.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		if (text.equalsIgnoreCase("false")) {
			return Boolean.FALSE;
		}
		if (text.matches("-?(0|[1-9]\\d{0,17})")) {
			return Long.valueOf(text);
		}
		if (text.matches("-?(0|[1-9]\\d*)\\.\\d+")) {
			return Double.valueOf(text);
		}
		return text;
	}
}
