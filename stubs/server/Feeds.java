/*
 * Part of the stand-in server: the news feed (the note service, agent/FeedsAgent). It keeps the
 * users' posts (text, or a photo with its description; seeded from a small data file, feeds.txt:
 * "name | minutes ago | text | picture URL" a line) with their likes and comments, and answers
 * the feed list (each user sees their own posts and their friends'), the feed's tab menu, a
 * post and a photo upload (the picture is kept with the web service's pictures and served by
 * its image fetch). The feed items' actions are web requests it serves: open (a page of the post
 * with its comments), like (toggles), comment; copy (the text, kept by the client) needs no request.
 * It can be told to lose a user's next post (LoseNext), as a dropped link would.
 * A post tells the poster's friends online that there are new feeds. Items a client removed
 * (it drops them from the ids it holds) are no longer sent to that user.
 */
package server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

public final class Feeds {
	static final int SVC = 32;
	/** Commands (payload/FeedsPayload). */
	private static final int TAB_MENU = 3, GET_FEEDS_EX_1 = 5, POST = 11, PHOTO = 12, NEW_FEEDS = 21;
	/** The items' action URLs, sent back by the client as web requests. */
	static final String OPEN = "feed:Post", LIKE = "feed:Like", COMMENT = "feed:Comment";
	/**
	 * Action flags (feeds2/FeedActionEx): open in the foreground, like, comment with text input,
	 * removed on the client after a confirm. Open comes first: the client prefetches the first
	 * action's URL of new items.
	 */
	private static final int F_OPEN = 0x01, F_LIKE = 0x08, F_COMMENT = 0x04 | 0x02, F_REMOVE = 0x40000;
	/** Action flag: the client copies the action's URL (here the post's text) to the clipboard. */
	private static final int F_COPY = 0x80000;
	/** Item flag: liked by the viewer. */
	private static final int LIKED_BY_ME = 0x02;

	private static final class Post {
		final String id, poster, text, picture;
		final long time;
		final HashSet<String> likes = new HashSet<String>();
		final ArrayList<String> comments = new ArrayList<String>();

		Post(final String id, final String poster, final long time, final String text, final String picture) {
			this.id = id;
			this.poster = poster;
			this.time = time;
			this.text = text;
			this.picture = picture;
		}
	}

	private final MonetServer fServer;
	private final UserTable fUsers;
	private final Friends fFriends;
	private final Pictures fPictures;
	/** All posts, oldest first. Guarded by this. */
	private final ArrayList<Post> fPosts = new ArrayList<Post>();
	/** The ids each connection was sent, and the ids each user removed. Guarded by this. */
	private final IdentityHashMap<Connection, HashSet<String>> fSent = new IdentityHashMap<Connection, HashSet<String>>();
	private final HashMap<String, HashSet<String>> fRemoved = new HashMap<String, HashSet<String>>();
	private int fNext = 0;
	/** Users whose next post is lost on the way (neither kept nor answered). Guarded by this. */
	private final HashSet<String> fLose = new HashSet<String>();

	Feeds(final MonetServer server, final UserTable users, final Friends friends, final Pictures pictures, final File seed) throws IOException {
		fServer = server;
		fUsers = users;
		fFriends = friends;
		fPictures = pictures;
		if (seed.isFile()) {
			final long now = System.currentTimeMillis();
			for (final String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
				final String[] a = line.split(" \\| ");
				if (line.startsWith("#") || a.length < 3) {
					continue;
				}
				Add(a[0].trim(), now - 60000L * Integer.parseInt(a[1].trim()), a[2].trim(), a.length > 3 ? a[3].trim() : null);
			}
		}
	}

	private synchronized Post Add(final String poster, final long time, final String text, final String picture) {
		final Post p = new Post("f" + (++fNext), poster, time, text, picture);
		fPosts.add(p);
		return p;
	}

	/** Payload: str8 seq, u8 cmd, then the command's fields; replies carry the seq back. */
	void OnPacket(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String seq = r.Str8();
		final int cmd = r.U8();
		final UserTable.User u = c.user;
		switch (cmd) {
		case GET_FEEDS_EX_1: {
			final int max = r.U16();
			final HashSet<String> known = new HashSet<String>();
			for (int n = r.U16(); n > 0; n--) {
				known.add(new String(r.Bytes(r.U8()), StandardCharsets.UTF_8));
			}
			final ByteWriter w = new ByteWriter().Str8(seq).U8(GET_FEEDS_EX_1);
			final ArrayList<Post> send = new ArrayList<Post>();
			final ArrayList<String> drop = new ArrayList<String>();
			synchronized (this) {
				final HashSet<String> removed = fRemoved.computeIfAbsent(u.name, k -> new HashSet<String>());
				final HashSet<String> sent = fSent.computeIfAbsent(c, k -> new HashSet<String>());
				for (final String id : sent) {
					if (!known.contains(id)) {
						removed.add(id);
					}
				}
				// the newest max posts it may see go to it, unless it holds them; what it holds and may no longer see is dropped
				final HashSet<String> visible = new HashSet<String>();
				for (int i = fPosts.size() - 1; i >= 0; i--) {
					final Post p = fPosts.get(i);
					if (!removed.contains(p.id) && (p.poster.equals(u.name) || fFriends.AreFriends(u.name, p.poster))) {
						if (visible.size() < max && !known.contains(p.id)) {
							send.add(p);
						}
						visible.add(p.id);
					}
				}
				sent.clear();
				for (final String id : known) {
					if (visible.contains(id)) {
						sent.add(id);
					} else {
						drop.add(id);
					}
				}
				for (final Post p : send) {
					sent.add(p.id);
				}
			}
			w.U16(drop.size());
			for (final String id : drop) {
				w.Str8(id);
			}
			fServer.Log(u.name + " feeds: " + send.size() + " new, " + drop.size() + " dropped");
			c.Send(SVC, 0, List(w, u, send).toByteArray());
			break;
		}
		case TAB_MENU:
			// no menu items beyond the client's own Refresh
			c.Send(SVC, 0, new ByteWriter().Str8(seq).U8(TAB_MENU).U8(0).toByteArray());
			break;
		case POST:
			synchronized (this) {
				if (fLose.remove(u.name)) {
					fServer.Log(u.name + " post lost");
					break;
				}
			}
			Posted(c, seq, cmd, Add(u.name, System.currentTimeMillis(), r.Str16(), null));
			break;
		case PHOTO: {
			r.U16();
			final String title = r.Str16();
			final String desc = r.Str16();
			final byte[] data = r.Bytes(r.U32());
			final String url = fPictures.Store(data, u.name);
			Posted(c, seq, cmd, Add(u.name, System.currentTimeMillis(), (title + " " + desc).trim(), url));
			break;
		}
		default:
			fServer.Log(u.name + ": feeds command " + cmd + " not served");
			break;
		}
	}

	/** The reply to a post: u8 0 (ok), the list of the new item; and the notice to the poster's friends online. */
	private void Posted(final Connection c, final String seq, final int cmd, final Post p) {
		synchronized (this) {
			fSent.computeIfAbsent(c, k -> new HashSet<String>()).add(p.id);
		}
		fServer.Log(c.user.name + " posts " + p.id + (p.picture == null ? "" : " with " + p.picture) + ": " + p.text);
		final ArrayList<Post> one = new ArrayList<Post>();
		one.add(p);
		c.Send(SVC, 0, List(new ByteWriter().Str8(seq).U8(cmd).U8(0), c.user, one).toByteArray());
		for (final String f : fFriends.Of(c.user.name)) {
			final Connection fc = fServer.Conn(f);
			if (fc != null) {
				fc.Send(SVC, 0, new ByteWriter().Str8("").U8(NEW_FEEDS).toByteArray());
			}
		}
	}

	/** Serves the items' actions (web OPEN_URL of a feed: URL); false for any other web request. */
	boolean OnWeb(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		if (r.U8() != 1) {
			return false;
		}
		final String url = r.Str16();
		final boolean like = url.startsWith(LIKE + "?");
		final String id = MoChat.Param(url, "id");
		if (url.startsWith(OPEN + "?")) {
			c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(1).U8(0).Raw(Page(url, id)).toByteArray());
			return true;
		}
		if (!like && !url.startsWith(COMMENT + "?")) {
			return false;
		}
		synchronized (this) {
			for (final Post p : fPosts) {
				if (p.id.equals(id)) {
					if (!like) {
						p.comments.add(c.user.nick + ": " + MoChat.Param(url, "text"));
					} else if (!p.likes.remove(c.user.name)) {
						p.likes.add(c.user.name);
					}
					fServer.Log(c.user.name + (like ? " likes " : " comments on ") + id + ": " + p.likes.size() + " likes, " + p.comments.size() + " comments");
				}
			}
		}
		// no page: the client only takes the answer as done
		c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(1).toByteArray());
		return true;
	}

	/** A post as a page: the poster, the text, the picture, the likes and the comments. */
	private synchronized byte[] Page(final String url, final String id) {
		for (final Post p : fPosts) {
			if (p.id.equals(id)) {
				final UserTable.User by = fUsers.Get(p.poster);
				final Page g = new Page(url).Title(by == null ? p.poster : by.nick).Flags(Page.NO_CACHE).Text(p.text, null);
				if (p.picture != null) {
					g.Image(p.picture, null);
				}
				g.Text(p.likes.size() + (p.likes.size() == 1 ? " like" : " likes"), null);
				for (final String s : p.comments) {
					g.Text(s, null);
				}
				return g.Bytes();
			}
		}
		return new Page(url).Title("Not found").Flags(Page.NO_CACHE).Text("This post was removed.", null).Bytes();
	}

	/** The user's next post is lost, as if the link dropped it: the client gets no answer. */
	public synchronized void LoseNext(final String user) {
		fLose.add(user);
	}

	void OnClosed(final Connection c) {
		synchronized (this) {
			fSent.remove(c);
		}
	}

	/**
	 * FEEDLIST: u8 0 (not zipped), u32 n, n items, each a TLV block (u8 count, then u8 tag, u16
	 * length, value): 10 id, 3 titles (the poster, the text, the comments), 9 age in seconds,
	 * 4 images, 7 comments, 11 likes, 12 flags, 13 actions.
	 */
	private synchronized ByteWriter List(final ByteWriter w, final UserTable.User viewer, final List<Post> posts) {
		w.U8(0).U32(posts.size());
		for (final Post p : posts) {
			final UserTable.User by = fUsers.Get(p.poster);
			final ByteWriter titles = new ByteWriter().U16(2 + p.comments.size());
			Title(titles, 1, by == null ? p.poster : by.nick);
			Title(titles, 2, p.text);
			for (final String s : p.comments) {
				Title(titles, 5, s);
			}
			final ByteWriter acts = new ByteWriter().U8(5);
			Action(acts, "Open", OPEN + "?id=" + p.id, F_OPEN);
			Action(acts, "Like", LIKE + "?id=" + p.id, F_LIKE);
			Action(acts, "Comment", COMMENT + "?id=" + p.id + "&text=", F_COMMENT);
			Action(acts, "Copy", p.text, F_COPY);
			Action(acts, "Remove", "", F_REMOVE);
			final boolean pic = p.picture != null;
			w.U8(pic ? 8 : 7);
			w.U8(10).Str16(p.id);
			w.U8(3).Bytes16(titles.toByteArray());
			w.U8(9).U16(4).U32((int) ((System.currentTimeMillis() - p.time) / 1000));
			if (pic) {
				w.U8(4).Bytes16(new ByteWriter().U16(1).U8(1).U8(1).Str16(p.picture).toByteArray());
			}
			w.U8(7).U16(4).U32(p.comments.size());
			w.U8(11).U16(4).U32(p.likes.size());
			w.U8(12).U16(1).U8(p.likes.contains(viewer.name) ? LIKED_BY_ME : 0);
			w.U8(13).Bytes16(acts.toByteArray());
		}
		return w;
	}

	private static void Title(final ByteWriter w, final int type, final String text) {
		w.U8(2).U8(1).U16(1).U8(type).U8(2).Str16(text);
	}

	private static void Action(final ByteWriter w, final String name, final String url, final int flags) {
		w.U8(3).U8(1).Str16(name).U8(2).Str16(url).U8(3).U16(4).U32(flags);
	}
}
