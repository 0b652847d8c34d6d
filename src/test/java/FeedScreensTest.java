/*
 * Drives the feed screens of the running MIDlet through PhoneTest's helpers: adding a feed by URL
 * or from the browse list, listing and opening stored feeds, showing a feed's info, and deleting
 * items or feeds behind a Confirm form. Each test seeds feeds either through the screens or with
 * PhoneTest.store, presses soft keys, and then checks the alerts, list lines and FeedStore
 * contents that result. The tests depend on the @Before step, which restarts the MIDlet with an
 * empty in-memory store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FeedScreensTest extends PhoneTest {

	@Test
	public void addUrlStoresFeedAndRefusesATitleStored() throws Exception {
		choose("Add feed", "OK");
		await(List.class, "Add feed");
		// The same add runs twice. The first pass stores the feed, and the second is refused
		// because the title "Local" is already stored, so only one feed is left.
		for (int i = 0; i < 2; i++) {
			choose("Add URL", "OK");
			Form form = (Form) await(Form.class, "Add URL");
			assertEquals("http://", ((TextField) form.get(1)).getString());
			((TextField) form.get(0)).setString("Local");
			((TextField) form.get(1)).setString("http://127.0.0.1/local.rss");
			press("Add");
			alert(i == 0 ? "Added feed(s)" : "No feeds added", i == 0 ? "1 feed(s) were added" : "A feed with that title already exists");
			await(List.class, "Add feed");
		}
		assertEquals(1, FeedStore.loadFeedIds().size());
		// loadFeedIds maps titles to Integer ids, so the stored URL is read back through the title
		// "Local".
		assertEquals("http://127.0.0.1/local.rss", FeedStore.loadFeed(((Integer) FeedStore.loadFeedIds().get("Local")).intValue()).getUrl());
	}

	@Test
	public void browseAddsTheSelectedFeedsNotStored() throws Exception {
		choose("Add feed", "OK");
		await(List.class, "Add feed");
		// The same two entries are chosen twice. The first Add stores both, the second adds none,
		// and the feed count is 2 after each pass.
		for (int i = 0; i < 2; i++) {
			choose("Browse feeds", "OK");
			List browse = (List) await(List.class, "Some feeds");
			browse.setSelectedIndex(0, true);
			browse.setSelectedIndex(2, true);
			press("Add");
			alert(i == 0 ? "Added feed(s)" : "No feeds added", i == 0 ? "2 feed(s) were added" : "No feeds were added");
			await(List.class, "Add feed");
			assertEquals(2, FeedStore.loadFeedIds().size());
			// The key is the text of the third browse entry, which is the title loadFeedIds is
			// keyed by.
			assertTrue(FeedStore.loadFeedIds().containsKey(browse.getString(2)));
		}
	}

	@Test
	public void readFeedsListsTitlesAndOpensAFeedMenu() throws Exception {
		choose("Read feeds", "OK");
		// With no feeds stored, the list shows a single placeholder line and offers no OK command.
		assertEquals("(No feeds added)\n", text(await(List.class, "RSS feeds")));
		assertNull(command("OK"));
		press("Back");
		await(List.class, "Main");
		// Alpha gets two items downloaded at times 2 and 1; Beta gets none.
		store("Alpha", "http://127.0.0.1/a.rss", new long[] {2, 1});
		store("Beta", "http://127.0.0.1/b.rss", new long[0]);
		choose("Read feeds", "OK");
		String titles = text(await(List.class, "RSS feeds"));
		// Only the presence of both titles is checked, not their order.
		assertTrue(titles, titles.indexOf("Alpha\n") >= 0 && titles.indexOf("Beta\n") >= 0);
		choose("Alpha", "OK");
		assertEquals("Read (2/2)\nUpdate\nInfo\nDelete items\nDelete\n", text(await(List.class, "Alpha")));
	}

	@Test
	public void infoShowsTheFeedBeforeAnyUpdate() throws Exception {
		store("Alpha", "http://127.0.0.1/a.rss", new long[0]);
		openMenu("Alpha");
		choose("Info", "OK");
		// A feed that was never updated shows its defaults: Feed's minUpdate "0" appears as
		// "0mins", and a zero download size appears as "-".
		assertEquals("Description: \nLast update: (never)\nMin update: 0mins\nItems: 0\nLast build: \nLast size: -\nURL: http://127.0.0.1/a.rss", text(await(Form.class, "Alpha")));
		press("Back");
		assertEquals("Info", ((List) await(List.class, "Alpha")).getString(2));
	}

	@Test
	public void deleteItemsAfterConfirmOnly() throws Exception {
		store("Alpha", "http://127.0.0.1/a.rss", new long[] {2, 1});
		openMenu("Alpha");
		choose("Delete items", "OK");
		await(Form.class, "Confirm");
		// Cancel leaves both items, so the counts stay at 2/2.
		press("Cancel");
		assertEquals("Read (2/2)", ((List) await(List.class, "Alpha")).getString(0));
		choose("Delete items", "OK");
		await(Form.class, "Confirm");
		press("OK");
		// The OK on the Confirm form is what deletes the two items.
		alert("Deleted", "Deleted 2 items");
		assertEquals("Read (0/0)", ((List) await(List.class, "Alpha")).getString(0));
	}

	@Test
	public void deleteRemovesTheFeedFromTheList() throws Exception {
		store("Beta", "http://127.0.0.1/b.rss", new long[0]);
		// Beta is stored first, so after Alpha is deleted the list holds only Beta.
		store("Alpha", "http://127.0.0.1/a.rss", new long[0]);
		openMenu("Alpha");
		choose("Delete", "OK");
		await(Form.class, "Confirm");
		press("OK");
		assertEquals("Beta\n", text(await(List.class, "RSS feeds")));
		assertNull(FeedStore.loadFeedIds().get("Alpha"));
	}

	@Test
	public void cleanUpDeletesWhatIsConfirmedByAge() throws Exception {
		long hour = 3600000L;
		long now = System.currentTimeMillis();
		// Five items are stored, aged 1 hour, 30 hours, 3 days, 8 days and 9 days.
		store("Alpha", "http://127.0.0.1/a.rss", new long[] {now - hour, now - 30 * hour, now - 3 * 24 * hour, now - 8 * 24 * hour, now - 9 * 24 * hour});
		choose("Clean up", "OK");
		await(List.class, "Delete");
		choose("Items >1 week old", "OK");
		await(Form.class, "Confirm");
		// Cancel deletes nothing, so the first option below still finds the two items older than a
		// week.
		press("Cancel");
		await(List.class, "Delete");
		String[] options = {"Items >1 week old", "Items >2 days old", "Items >1 day old", "All items", "All feeds & items"};
		// Each option deletes what the earlier ones left: the 8- and 9-day items, then the 3-day
		// item, then the 30-hour item, then the 1-hour item, so the last option finds two feeds
		// and no items.
		String[] reports = {"Deleted 2 items", "Deleted 1 items", "Deleted 1 items", "Deleted 1 items", "Deleted 2 feeds and 0 items"};
		for (int i = 0; i < options.length; i++) {
			if (i == 4) {
				// Beta is stored only before the last option, which is why that option reports two
				// feeds.
				store("Beta", "http://127.0.0.1/b.rss", new long[0]);
			}
			choose(options[i], "OK");
			await(Form.class, "Confirm");
			press("OK");
			alert("Deleted", reports[i]);
			await(List.class, "Delete");
		}
		// Once no feeds are stored, loadFeedIds returns null rather than an empty table.
		assertNull(FeedStore.loadFeedIds());
	}
}
