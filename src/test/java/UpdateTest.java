/*
 * Runs feed updates through the screens against a local HTTP server, started once per class, and
 * checks the result forms, the menu counts, the Info form and what FeedStore keeps. Three
 * semaphores let a test hold the /slow.rss handler: asked tells the test the request has arrived,
 * answer lets the handler go on, and answered tells the test the exchange is closed. updated() is
 * the shared start: it stores an untitled feed for /feed.rss and updates it, after which the feed
 * takes the channel's title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Updates feeds served on 127.0.0.1: /feed.rss always, /static.rss with 304 to If-Modified-Since,
 * /bad.rss with a body that is not RSS, /long.rss with a description too long to store, /slow.rss
 * once the test lets it, and /slow.rss?cut with part of the feed at once, cut short once the test
 * lets it.
 */
public class UpdateTest extends PhoneTest {
	/**
	 * The channel has a ttl of 30 and two items. The first item's description is escaped twice, so
	 * after the parser and cleanText it reads "Fish & chips". The second item has no description
	 * and an https link.
	 */
	private static final String RSS = "<rss version=\"2.0\"><channel><title>Sample</title><link>http://127.0.0.1/</link>"
		+ "<description>About it</description><lastBuildDate>Thu, 17 Dec 2026</lastBuildDate><ttl>30</ttl>\n"
		+ "<item><title>First</title><guid>http://127.0.0.1/first#1</guid><link>http://127.0.0.1/first</link><description>&lt;p&gt;Fish &amp;amp; chips&lt;/p&gt;</description></item>\n"
		+ "<item><title>Second</title><link>https://127.0.0.1/second</link></item>\n</channel></rss>";
	private static HttpServer server;
	private static Semaphore asked = new Semaphore(0);
	private static Semaphore answer = new Semaphore(0);
	private static Semaphore answered = new Semaphore(0);

	@BeforeClass
	public static void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each request its own thread, so a /slow.rss handler held on answer
		// does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/slow.rss")) {
				if (exchange.getRequestURI().getQuery() != null) {
					// A length of 0 sends a chunked body. The feed up to the first guid is flushed
					// so the client has it before the handler blocks.
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(RSS.substring(0, RSS.indexOf("<guid>")).getBytes("UTF-8"));
					exchange.getResponseBody().flush();
				}
				asked.release();
				answer.acquireUninterruptibly();
			}
			// The first update of static carries no If-Modified-Since and gets the feed; the test
			// expects the second update to get this 304 instead.
			if (path.equals("/static.rss") && exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
				exchange.sendResponseHeaders(304, -1);
			} else if (exchange.getRequestURI().getQuery() == null) {
				// The 70000 'x' characters replace "Fish" in /long.rss, which makes the
				// description longer than the 65535 bytes writeUTF can encode, so saving fails.
				String long70k = new String(new char[70000]).replace('\0', 'x');
				byte[] body = (path.equals("/bad.rss") ? "not a feed" : path.equals("/long.rss") ? RSS.replace("Fish", long70k) : RSS).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Last-Modified", "Thu, 17 Dec 2026 09:00:00 GMT");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
			if (path.equals("/slow.rss")) {
				// answered is released only after close, so the test knows the handler has
				// finished.
				answered.release();
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServing() {
		server.stop(0);
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs Update from the feed menu and returns the result once it shows. */
	private static String update(String result) throws Exception {
		choose("Update", "OK");
		await(Form.class, "Updating");
		return awaitText(result);
	}

	/** Stores a feed with no name for /feed.rss, updates it and returns to its menu, now "Sample". */
	private static void updated() throws Exception {
		store("", url("/feed.rss"), new long[0]);
		openMenu("");
		// The sample is ASCII, so RSS.length() equals the byte count reported as downloaded.
		update("DoneUpdated Sample with 2 new items (0 ignored)\nDownloaded " + RSS.length() + "b");
		press("OK");
		assertEquals("Read (2/2)", ((List) await(List.class, "Sample")).getString(0));
	}

	@Test
	public void updateAddsNewItemsThenIgnoresThemAndFillsInfo() throws Exception {
		updated();
		// Updating the same feed again finds both items already stored and ignores them.
		update("Updated Sample with 0 new items (2 ignored)");
		press("OK");
		await(List.class, "Sample");
		choose("Info", "OK");
		String info = text(await(Form.class, "Sample"));
		assertTrue(info, info.startsWith("Description: About it\nLast update: "));
		// The ttl of 30 shows as "30mins", and the last size is the byte count of the sample.
		assertTrue(info, info.endsWith("ago\nMin update: 30mins\nItems: 2\nLast build: Thu, 17 Dec 2026\nLast size: " + RSS.length() + "b\nURL: " + url("/feed.rss")));
	}

	@Test
	public void updateReportsNotModifiedAndEachError() throws Exception {
		int closed;
		// The port was free and the socket is closed, so a connection to it is expected to fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		store("static", url("/static.rss"), new long[0]);
		store("closed", "http://127.0.0.1:" + closed + "/", new long[0]);
		store("bad", url("/bad.rss"), new long[0]);
		// Port 99999 is out of range, and the URL is expected to be reported as illegal.
		store("illegal", "http://127.0.0.1:99999/", new long[0]);
		store("long", url("/long.rss"), new long[0]);
		// static is updated twice: the first pass downloads the feed and the second gets 304.
		String[] names = {"static", "static", "closed", "bad", "illegal", "long"};
		String[] results = {"Updated static with 2 new items", "static has not changed since  last update.\n(Feed was not downloaded)",
			"Error while connecting to\nhttp://127.0.0.1:" + closed + "/", "Error while parsing rss at\n" + url("/bad.rss"), "http://127.0.0.1:99999/\nis an illegal URL",
			"Error while saving\nlong"};
		choose("Read feeds", "OK");
		for (int i = 0; i < names.length; i++) {
			await(List.class, "RSS feeds");
			choose(names[i], "OK");
			await(List.class, names[i]);
			update(results[i]);
			press("OK");
			// the items that could not be saved are still counted in memory, none in the store
			assertEquals(i < 2 ? "Read (2/2)" : i < 5 ? "Read (0/0)" : "Read (0/2)", ((List) await(List.class, names[i])).getString(0));
			press("Back");
		}
	}

	@Test
	public void stopInterruptsASlowUpdateAndStoresNothing() throws Exception {
		String[] names = {"slow", "cut"};
		// The ids are kept so the stored items can be counted after Stop.
		int[] ids = {store(names[0], url("/slow.rss"), new long[0]).getId(), store(names[1], url("/slow.rss?cut"), new long[0]).getId()};
		choose("Read feeds", "OK");
		for (int i = 0; i < names.length; i++) {
			await(List.class, "RSS feeds");
			choose(names[i], "OK");
			await(List.class, names[i]);
			choose("Update", "OK");
			await(Form.class, "Updating");
			// Waits up to 5 s for the handler to be reached, so Stop is pressed while the server
			// is holding its answer.
			assertTrue(asked.tryAcquire(5, TimeUnit.SECONDS));
			// slow has sent nothing yet, so its form still reads Connecting; cut has already sent
			// the channel part, so it is reading items.
			awaitText(i == 0 ? "Connecting" : "Reading items");
			press("Stop");
			awaitText("Interrupted");
			press("OK");
			await(List.class, names[i]);
			// Releasing answer lets the handler finish: slow then sends the whole feed, and cut
			// closes its chunked body short.
			answer.release();
			assertTrue(answered.tryAcquire(5, TimeUnit.SECONDS));
			// The pause gives the stopped update time to react to the late data before the store
			// is counted.
			Thread.sleep(500);
			assertEquals(0, FeedStore.countItems(ids[i]));
			// a feed cut short after Stop brings no second result
			assertEquals(names[i], current().getTitle());
			press("Back");
		}
	}

	@Test
	public void readItemsStarsTheUnreadOnesAndShowsOne() throws Exception {
		updated();
		choose("Read", "OK");
		List items = (List) await(ItemList.class, "Sample");
		assertEquals("First\nSecond\n", text(items));
		// First has an image on the first opening of the list.
		assertNotNull(items.getImage(0));
		press("Back");
		awaitText("Read (2/2)\nUpdate\n");
		choose("Read", "OK");
		items = (List) await(ItemList.class, "Sample");
		assertNull(items.getImage(1));
		choose("First", "Read");
		String first = text(await(Form.class, "First"));
		// The description arrives cleaned as "Fish & chips", and the downloaded time ends with
		// "ago)".
		assertTrue(first, first.startsWith("Fish & chips\n\nLink: http://127.0.0.1/first\nDownloaded: ") && first.endsWith("ago)"));
		press("Back");
		await(ItemList.class, "Sample");
		choose("Second", "Read");
		awaitText("Second\n\nLink: https://127.0.0.1/second\nDownloaded: ");
		// Second's form, whose link is https, has no Add link as feed command.
		assertNull(command("Add link as feed"));
		press("Back");
		await(ItemList.class, "Sample");
		press("Back");
		awaitText("Read (2/2)\nUpdate\n");
	}

	@Test
	public void addLinkAsFeedStoresTheItemsLink() throws Exception {
		updated();
		choose("Read", "OK");
		await(ItemList.class, "Sample");
		choose("First", "Read");
		await(Form.class, "First");
		press("Add link as feed");
		await(ItemList.class, "Sample");
		// The new feed is keyed by the item's title, and its URL is the item's link.
		Integer id = (Integer) FeedStore.loadFeedIds().get("First");
		assertEquals("http://127.0.0.1/first", FeedStore.loadFeed(id.intValue()).getUrl());
	}
}
