/*
 * Part of the stand-in server: the files a user's page scripts move (script file.uploadOne,
 * file.downloadOne; transfer/TransferTask) and the photos they put into albums (photo.uploadPhoto;
 * photo/PhotoProxy). Web commands, each answered with the request's sid and command:
 * UPLOAD_FILE (12) str16 url, str8 fid, str16 path, u32 total, u32 offset, bytes32 segment,
 * answered u8 0 (stored) or 1; QUERY_UPLOAD (13) str16 url, str8 fid, answered u8 0, u32 total,
 * u32 held when it holds that file (its upload resumes there), else u8 1; DOWNLOAD_FILE (14)
 * str16 url, u32 offset, u32 size, answered u8 0, u32 total, u32 offset, bytes32 data, or u8 1;
 * POST_DATA (15) to mophoto2:JSONAPI/CreatePhoto?title=..&albumId=.. with "mosnapshot:" u32 n
 * and the picture, kept with the uploads (Pictures) in the user's album and answered str16 url,
 * str32 {"ret":1,"photoId":<the picture's URL>}. Files are kept per user, under the url the
 * script names, while the server runs. It can be told to drop a user's link when the next segment
 * up or down comes (DropAtNext), as a network failure would: the segment is taken, and its answer,
 * which the link lost, goes on the user's next login, from where the transfer goes on.
 */
package server;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class WebFiles {
	private static final int UPLOAD_FILE = 12, QUERY_UPLOAD = 13, DOWNLOAD_FILE = 14, POST_DATA = 15;
	private static final String CREATE_PHOTO = "mophoto2:JSONAPI/CreatePhoto?";

	/** A file as far as it came: the client's id of it, its size and the bytes held so far. */
	private static final class Held {
		final String fid;
		final byte[] data;
		int have = 0;

		Held(final String fid, final int total) {
			this.fid = fid;
			data = new byte[total];
		}
	}

	private final MonetServer fServer;
	private final Pictures fPictures;
	/* Guarded by this. */
	/** user name -> url -> the file */
	private final HashMap<String, HashMap<String, Held>> fFiles = new HashMap<String, HashMap<String, Held>>();
	/** user name -> album -> the photos' URLs */
	private final HashMap<String, HashMap<String, ArrayList<String>>> fAlbums = new HashMap<String, HashMap<String, ArrayList<String>>>();
	/** users whose link drops at their next segment */
	private final HashSet<String> fDrop = new HashSet<String>();
	/** user name -> the answers their dropped link lost */
	private final HashMap<String, ArrayList<byte[]>> fLost = new HashMap<String, ArrayList<byte[]>>();

	WebFiles(final MonetServer server, final Pictures pictures) {
		fServer = server;
		fPictures = pictures;
	}

	/** The user's link drops when the next segment up or down comes. */
	public synchronized void DropAtNext(final String user) {
		fDrop.add(user);
	}

	/** Sends the answers the user's dropped link lost. */
	void OnLogin(final Connection c) {
		final ArrayList<byte[]> lost;
		synchronized (this) {
			lost = fLost.remove(c.user.name);
		}
		if (lost != null) {
			for (final byte[] b : lost) {
				fServer.Log(c.user.name + " gets the answer the link lost");
				c.Send(MonetServer.WEB, 0, b);
			}
		}
	}

	/** The bytes of the user's file at url, or null while it is not all there. */
	public synchronized byte[] File(final String user, final String url) {
		final Held h = fFiles.computeIfAbsent(user, k -> new HashMap<String, Held>()).get(url);
		return h == null || h.have < h.data.length ? null : h.data.clone();
	}

	/** The web commands it serves; false for the others. */
	boolean OnWeb(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		final int cmd = r.U8();
		final String user = c.user.name;
		final ByteWriter w = new ByteWriter().Str8(sid).U8(cmd);
		switch (cmd) {
		case UPLOAD_FILE: {
			final String url = r.Str16();
			final String fid = r.Str8();
			r.Str16();
			final int total = r.U32();
			final int offset = r.U32();
			final byte[] seg = r.Bytes(r.U32());
			boolean ok;
			synchronized (this) {
				final HashMap<String, Held> files = fFiles.computeIfAbsent(user, k -> new HashMap<String, Held>());
				Held h = files.get(url);
				if (offset == 0 && (h == null || !h.fid.equals(fid) || h.data.length != total)) {
					h = new Held(fid, total);
					files.put(url, h);
				}
				// a segment goes where the held part ends, or again over it
				ok = h != null && h.fid.equals(fid) && offset <= h.have && offset + seg.length <= h.data.length;
				if (ok) {
					System.arraycopy(seg, 0, h.data, offset, seg.length);
					h.have = offset + seg.length;
				}
			}
			fServer.Log(user + " uploads " + url + " [" + offset + ", " + (offset + seg.length) + ") of " + total + (ok ? "" : ": refused"));
			Answer(c, w.U8(ok ? 0 : 1).toByteArray());
			return true;
		}
		case QUERY_UPLOAD: {
			final String url = r.Str16();
			final String fid = r.Str8();
			synchronized (this) {
				final Held h = fFiles.computeIfAbsent(user, k -> new HashMap<String, Held>()).get(url);
				if (h != null && h.fid.equals(fid)) {
					w.U8(0).U32(h.data.length).U32(h.have);
				} else {
					w.U8(1);
				}
			}
			fServer.Log(user + " asks for " + url);
			c.Send(MonetServer.WEB, 0, w.toByteArray());
			return true;
		}
		case DOWNLOAD_FILE: {
			final String url = r.Str16();
			final int offset = r.U32();
			final int size = r.U32();
			final byte[] all = File(user, url);
			if (all == null || offset > all.length) {
				fServer.Log(user + " downloads " + url + ": not there");
				c.Send(MonetServer.WEB, 0, w.U8(1).toByteArray());
				return true;
			}
			final int end = Math.min(all.length, offset + size);
			fServer.Log(user + " downloads " + url + " [" + offset + ", " + end + ") of " + all.length);
			Answer(c, w.U8(0).U32(all.length).U32(offset).Bytes32(Arrays.copyOfRange(all, offset, end)).toByteArray());
			return true;
		}
		case POST_DATA: {
			final String href = r.Str16();
			if (!href.startsWith(CREATE_PHOTO)) {
				return false;
			}
			WebService.Options(r);
			r.Str16();
			final byte[] data = r.Bytes(r.U32());
			final java.util.Map<String, String> query = WebService.Pairs(href.substring(CREATE_PHOTO.length()));
			final String title = query.get("title");
			final String album = query.get("albumId");
			final String url = fPictures.Store(data, user);
			final int count;
			synchronized (this) {
				final ArrayList<String> photos = fAlbums.computeIfAbsent(user, k -> new HashMap<String, ArrayList<String>>())
						.computeIfAbsent(album, k -> new ArrayList<String>());
				photos.add(url);
				count = photos.size();
			}
			fServer.Log(user + " puts photo " + url + " \"" + title + "\" into album " + album + ", " + data.length + " bytes, " + count + " in it");
			c.Send(MonetServer.WEB, 0, w.Str16(href).Bytes32(ByteWriter.Utf8("{\"ret\":1,\"photoId\":\"" + url + "\"}")).toByteArray());
			return true;
		}
		default:
			return false;
		}
	}

	/** Answers a segment, or, when the user's link is to drop, drops it and keeps the answer for the next login. */
	private void Answer(final Connection c, final byte[] answer) {
		synchronized (this) {
			if (!fDrop.remove(c.user.name)) {
				c.Send(MonetServer.WEB, 0, answer);
				return;
			}
			fLost.computeIfAbsent(c.user.name, k -> new ArrayList<byte[]>()).add(answer);
		}
		fServer.Log(c.user.name + ": the link drops");
		c.Close();
	}
}
