/*
 * Part of the stand-in server: the pictures it serves. Placeholders it draws itself as solid
 * colours, named pic:<colour>-<width>x<height> (pic:red-120x80; a colour name from the table
 * below or six hex digits), and the pictures clients upload, stored as sent under
 * pic:upload-<n>. Answers the client's image fetches with the gzip bundle BrowserAgent reads.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

final class Pictures {
	static final String PREFIX = "pic:";
	private static final String UPLOAD = PREFIX + "upload-";
	private static final String[][] COLOURS = { { "red", "e02020" }, { "green", "20a040" }, { "blue", "2050e0" },
			{ "yellow", "f0d020" }, { "orange", "f08020" }, { "purple", "8030b0" }, { "grey", "808080" },
			{ "black", "000000" }, { "white", "ffffff" } };

	static final class Picture {
		final byte[] data;
		final int width, height;
		final String owner;

		Picture(final byte[] data, final int width, final int height, final String owner) {
			this.data = data;
			this.width = width;
			this.height = height;
			this.owner = owner;
		}
	}

	/** Uploaded pictures by URL, in upload order. Guarded by this. */
	private final LinkedHashMap<String, Picture> fUploads = new LinkedHashMap<String, Picture>();

	/** Stores an uploaded picture and returns the URL it is served under. */
	synchronized String Store(final byte[] data, final String owner) {
		int w = 0, h = 0;
		try {
			final BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
			if (im != null) {
				w = im.getWidth();
				h = im.getHeight();
			}
		} catch (IOException e) {
		}
		final String url = UPLOAD + (fUploads.size() + 1);
		fUploads.put(url, new Picture(data, w, h, owner));
		return url;
	}

	synchronized List<String> Uploads() {
		return new ArrayList<String>(fUploads.keySet());
	}

	/** The picture served under url, drawing a placeholder when the url names one; null when there is none. */
	synchronized Picture Get(final String url) {
		if (url.startsWith(UPLOAD)) {
			return fUploads.get(url);
		}
		if (!url.startsWith(PREFIX)) {
			return null;
		}
		final String name = url.substring(PREFIX.length());
		final int dash = name.lastIndexOf('-');
		final int x = name.lastIndexOf('x');
		if (dash < 0 || x < dash) {
			return null;
		}
		final Color c = Colour(name.substring(0, dash));
		final int w, h;
		try {
			w = Integer.parseInt(name.substring(dash + 1, x));
			h = Integer.parseInt(name.substring(x + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		if (c == null || w < 1 || h < 1 || w > 2048 || h > 2048) {
			return null;
		}
		final BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final java.awt.Graphics2D g = im.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", out);
		} catch (IOException e) {
			return null;
		}
		return new Picture(out.toByteArray(), w, h, null);
	}

	private static Color Colour(final String name) {
		String hex = name;
		for (final String[] c : COLOURS) {
			if (c[0].equals(name)) {
				hex = c[1];
			}
		}
		if (!hex.matches("[0-9a-fA-F]{6}")) {
			return null;
		}
		return new Color(Integer.parseInt(hex, 16));
	}

	/**
	 * The answer to an image fetch (web command 9): str16 page URL, u16 n, u8 1 (gzipped), then
	 * gzip of n times (str16 url as requested, u32 4 + length, u16 width, u16 height, the bytes).
	 * Only the pictures it has are counted.
	 */
	byte[] Bundle(final String pageUrl, final List<String> urls) throws IOException {
		final ByteWriter body = new ByteWriter();
		int n = 0;
		for (final String url : urls) {
			final Picture p = Get(url);
			if (p != null) {
				body.Str16(url).U32(4 + p.data.length).U16(p.width).U16(p.height).Raw(p.data);
				n++;
			}
		}
		final ByteArrayOutputStream z = new ByteArrayOutputStream();
		final GZIPOutputStream gz = new GZIPOutputStream(z);
		gz.write(body.toByteArray());
		gz.close();
		return new ByteWriter().Str16(pageUrl).U16(n).U8(1).Raw(z.toByteArray()).toByteArray();
	}
}
