/*
 * Checks the main list the MIDlet starts with and three of its entries: Exit ends the MIDlet,
 * Memory counts what is stored, and About is titled with the MIDlet-Version property.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends PhoneTest {

	@Test
	public void mainListOffersItsOptionsAndExitEndsTheMIDlet() throws Exception {
		assertEquals("Read feeds\nAdd feed\nMemory\nClean up\nAbout\n", text(current()));
		press("Exit");
		// The MIDlet does not end at once, so the test polls up to 100 times at 25 ms, about 2.5 s
		// in all.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof RSSReaderMIDlet; i++) {
			Thread.sleep(25);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RSSReaderMIDlet);
	}

	@Test
	public void memoryCountsStoredFeedsAndItems() throws Exception {
		store("One", "http://127.0.0.1/one.rss", new long[] {1, 2});
		choose("Memory", "OK");
		String stats = text(await(Form.class, "Memory"));
		// One feed with two items must read "1 feeds" and "2 items". Requiring an index above 0
		// means some text must come before each match.
		assertTrue(stats, stats.indexOf("1 feeds\n  2 items\n  Used: ") > 0 && stats.indexOf("Memory\n  Used: ") > 0);
		press("Back");
		await(List.class, "Main");
	}

	@Test
	public void aboutShowsVersionAndCredits() throws Exception {
		choose("About", "OK");
		String about = text(await(Form.class, "RSSReader v" + midlet.getAppProperty("MIDlet-Version")));
		assertTrue(about, about.indexOf("Created by:\nAlex Morgan") > 0);
		press("Back");
		await(List.class, "Main");
	}
}
