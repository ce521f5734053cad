/*
 * Stand-in for the publisher's catalogue and book host (behind the mBlurb web service): one shelf with a banner and
 * four titles in two categories with tags (free, priced, one with a sample), a second shelf a signed-in user may switch
 * to with one title of its own, redeem codes, and one sample book
 * zipped at start-up from the book/ folder beside this file (the zip's MD5 is each title's Checksum).
 * Title, banner and profile images are small PNGs drawn here.
 */
package net.dravafen.papertrell.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StubCatalogue {
	static final String SHELF_ID = "1000";
	static final String SHELF_NAME = "Papertrell";
	static final String BOOK_DIR = "stubs/net/dravafen/papertrell/stubserver/book";

	static final class Title {
		final String id, shelfId, name, author, price, subscribedPrice, categoryId, description;
		final List<String> tags;
		final boolean hasSample;

		Title(String id, String shelfId, String name, String author, String price, String subscribedPrice, String categoryId,
				boolean hasSample, String description, String... tags) {
			this.id = id;
			this.shelfId = shelfId;
			this.name = name;
			this.author = author;
			this.price = price;
			this.subscribedPrice = subscribedPrice;
			this.categoryId = categoryId;
			this.hasSample = hasSample;
			this.description = description;
			this.tags = Arrays.asList(tags);
		}

		boolean isFree() {
			return Float.parseFloat(price) == 0f;
		}
	}

	static final class Code {
		final String code;
		final List<String> titleIds;
		final int maxUses;

		Code(String code, int maxUses, String... titleIds) {
			this.code = code;
			this.maxUses = maxUses;
			this.titleIds = Arrays.asList(titleIds);
		}
	}

	final LinkedHashMap<String, Title> titles = new LinkedHashMap<String, Title>();
	final LinkedHashMap<String, String> categories = new LinkedHashMap<String, String>();
	final LinkedHashMap<String, Code> codes = new LinkedHashMap<String, Code>();
	/** Store rows: group name, type, display text, and the tag whose titles fill a list row. */
	final String[][] groups = { { "Promotions", "banner", "This week on the shelf", "" },
			{ "Featured", "list", "Featured titles", "Featured" }, { "New", "list", "New this month", "New" } };
	/** Banner items: title id, image key, promotion URL. */
	final String[][] banners = { { "81102", "banner-1", "papertrell://navigatetotitle/81102" },
			{ "", "banner-2", "papertrell://navigatetotitles/New" } };
	/** The shelves a signed-in user has (UserShelfs): id, name, header colour. */
	final String[][] shelves = { { SHELF_ID, SHELF_NAME, "#2E7D9A" }, { "2000", "Papertrell Kids", "#D9822B" } };
	final String modifiedDate = "03/14/2024 10:30:00";
	final byte[] bookZip, sampleZip;
	final String bookMd5, sampleMd5;

	StubCatalogue(String base) throws IOException {
		categories.put("1", "Fiction");
		categories.put("2", "Reference");
		add(new Title("81101", SHELF_ID, "The Lighthouse Keeper", "Mara Quell", "0.00", "", "1", false,
				"<p>A keeper, a storm and a logbook that writes itself.</p>", "Featured", "Classics"));
		add(new Title("81102", SHELF_ID, "A Field Guide to Signals", "Tomas Brenn", "1.99", "0.99", "2", true,
				"<p>Flags, lamps and Morse code, with exercises. Try the free sample first.</p>", "Featured", "Science"));
		add(new Title("81103", SHELF_ID, "Notes from the River", "Ines Hart", "0.00", "", "1", false,
				"<p>Short stories gathered along one river.</p>", "New"));
		add(new Title("81104", SHELF_ID, "Stars for Beginners", "Odile Marsh", "2.99", "1.49", "2", false,
				"<p>Find the bright stars and constellations through the year.</p>", "New", "Science"));
		add(new Title("81105", "2000", "Animals from A to Z", "Pia Lund", "0.00", "", "1", false,
				"<p>An animal for every letter, with pictures to colour.</p>", "Featured", "New"));
		codes.put("welcome", new Code("welcome", 1000, "81101", "81103"));
		codes.put("river1", new Code("river1", 1, "81103"));

		TreeMap<String, byte[]> files = readBook();
		for (String xml : new String[] { "app.xml", "sampleapp.xml" }) {
			// "{stub}" in a book's XML (downloadUrl of media fetched on demand) is this server's base URL
			if (files.containsKey(xml)) {
				files.put(xml, new String(files.get(xml), StandardCharsets.UTF_8).replace("{stub}", base).getBytes(StandardCharsets.UTF_8));
			}
		}
		bookZip = zip(files);
		byte[] sampleApp = files.containsKey("sampleapp.xml") ? files.get("sampleapp.xml") : files.get("app.xml");
		files.remove("sampleapp.xml");
		TreeMap<String, byte[]> sample = new TreeMap<String, byte[]>(files);
		sample.put("sampleapp.xml", sampleApp);
		sampleZip = zip(sample);
		bookMd5 = md5(bookZip);
		sampleMd5 = md5(sampleZip);
	}

	private void add(Title t) {
		titles.put(t.id, t);
	}

	/** Looks a title up by id, with or without the "81" prefix the app may add. */
	Title title(String id) {
		if (id == null) {
			return null;
		}
		Title t = titles.get(id);
		if (t == null) {
			t = id.startsWith("81") ? titles.get(id.substring(2)) : titles.get("81" + id);
		}
		return t;
	}

	/** A shelf's row of shelves, or null. */
	String[] shelf(String id) {
		for (String[] s : shelves) {
			if (s[0].equalsIgnoreCase(id)) {
				return s;
			}
		}
		return null;
	}

	/** Titles of a shelf, of a category (all when empty) and tag (all when empty) whose name, author or tag contains q. */
	List<Title> search(String shelfId, String categoryId, String tag, String q) {
		List<Title> list = new ArrayList<Title>();
		String k = q.trim().toLowerCase();
		for (Title t : titles.values()) {
			boolean tagOk = tag.isEmpty();
			for (String tg : t.tags) {
				tagOk |= tg.equalsIgnoreCase(tag);
			}
			boolean match = k.isEmpty() || t.name.toLowerCase().contains(k) || t.author.toLowerCase().contains(k)
					|| String.join(" ", t.tags).toLowerCase().contains(k);
			if (t.shelfId.equals(shelfId) && (categoryId.isEmpty() || categoryId.equals(t.categoryId)) && tagOk && match) {
				list.add(t);
			}
		}
		return list;
	}

	/** A file of the media folder beside the book folder (what the book downloads on demand), or null. */
	static byte[] media(String name) throws IOException {
		Path file = Paths.get(System.getProperty("papertrell.stub.book", BOOK_DIR)).resolveSibling("media").resolve(name);
		return name.matches("[\\w.-]+") && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	private static TreeMap<String, byte[]> readBook() throws IOException {
		Path dir = Paths.get(System.getProperty("papertrell.stub.book", BOOK_DIR));
		if (!Files.isDirectory(dir)) {
			throw new IOException("sample book folder not found: " + dir.toAbsolutePath()
					+ " (run from the project root or set -Dpapertrell.stub.book)");
		}
		TreeMap<String, byte[]> files = new TreeMap<String, byte[]>();
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				files.put(dir.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
			}
		}
		return files;
	}

	/** Entries in name order with a fixed time, so the same folder always gives the same MD5. */
	private static byte[] zip(TreeMap<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			for (String name : files.keySet()) {
				ZipEntry e = new ZipEntry(name);
				e.setTimeLocal(LocalDateTime.of(2024, 3, 14, 10, 30));
				zos.putNextEntry(e);
				zos.write(files.get(name));
				zos.closeEntry();
			}
		}
		return out.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A w x h PNG in a colour taken from the key, with a darker band across the middle. */
	static byte[] png(String key, int w, int h) {
		int rgb = (key.hashCode() & 0x7f7f7f) | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			int c = (y > h / 3 && y < h / 2) ? (rgb >> 1) & 0x7f7f7f : rgb;
			for (int x = 0; x < w; x++) {
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		byte[] ihdr = { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 };
		chunk(png, "IHDR", ihdr);
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
