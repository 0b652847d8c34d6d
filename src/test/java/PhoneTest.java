import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs RSSReaderMIDlet in MicroEmulator, headless with the record stores in memory, and presses
 * the soft keys of the current screen. Each test starts it anew, with no feeds stored.
 */
public abstract class PhoneTest {
	static RSSReaderMIDlet midlet;

	@Before
	public void start() throws Exception {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
			midlet.notifyDestroyed();
		}
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RSSReaderMIDlet"});
		midlet = (RSSReaderMIDlet) MIDletBridge.getCurrentMIDlet();
		// startApp shows the main list once the loader screen is done
		await(List.class, "Main");
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until a screen of that type and title is shown, and returns it. */
	static Displayable await(Class type, String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable screen = current();
			if (type.isInstance(screen) && title.equals(screen.getTitle())) {
				return screen;
			}
			Thread.sleep(25);
		}
		fail("not shown: " + title + ", shown: " + current().getTitle() + "\n" + text(current()));
		return null;
	}

	/** The soft key labelled label on the current screen, or null. */
	static Command command(String label) throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(current());
		for (int i = 0; i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				return (Command) commands.elementAt(i);
			}
		}
		return null;
	}

	/** Presses the soft key labelled label on the current screen. */
	static void press(String label) throws Exception {
		Command command = command(label);
		assertNotNull("no " + label + " on " + current().getTitle(), command);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
	}

	/** Waits until the current screen shows text, and returns all it shows. */
	static String awaitText(String text) throws InterruptedException {
		for (int i = 0; i < 200 && text(current()).indexOf(text) < 0; i++) {
			Thread.sleep(25);
		}
		assertTrue(text(current()), text(current()).indexOf(text) >= 0);
		return text(current());
	}

	/** Selects the entry of the current list named label, or label with counts, then presses command. */
	static void choose(String label, String command) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label) || list.getString(i).startsWith(label + " (")) {
				list.setSelectedIndex(i, true);
				press(command);
				return;
			}
		}
		fail("no " + label + " in " + text(list));
	}

	/** Waits for the alert, checks its text and dismisses it. */
	static void alert(String title, String text) throws Exception {
		Alert alert = (Alert) await(Alert.class, title);
		assertTrue(alert.getString(), alert.getString().indexOf(text) >= 0);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
	}

	/** The lines of a list, or the labels and texts of a form. */
	static String text(Displayable screen) {
		StringBuffer sb = new StringBuffer();
		if (screen instanceof List) {
			for (int i = 0; i < ((List) screen).size(); i++) {
				sb.append(((List) screen).getString(i)).append('\n');
			}
		} else if (screen instanceof Form) {
			Form form = (Form) screen;
			for (int i = 0; i < form.size(); i++) {
				if (form.get(i).getLabel() != null) {
					sb.append(form.get(i).getLabel());
				}
				if (form.get(i) instanceof StringItem) {
					sb.append(((StringItem) form.get(i)).getText());
				}
			}
		}
		return sb.toString();
	}

	/** Stores a feed with one item for each downloaded time given, titled "Item 1", "Item 2"... */
	static Feed store(String name, String url, long[] downloaded) {
		Feed feed = new Feed();
		feed.setTitle(name);
		feed.setUrl(url);
		for (int i = 0; i < downloaded.length; i++) {
			Item item = new Item();
			item.setTitle("Item " + (i + 1));
			item.setDownloaded(downloaded[i]);
			feed.addItem(item);
		}
		FeedStore.saveFeed(feed);
		return feed;
	}

	/** Opens the menu of a stored feed from Read feeds. */
	static void openMenu(String name) throws Exception {
		choose("Read feeds", "OK");
		await(List.class, "RSS feeds");
		choose(name, "OK");
		await(List.class, name);
	}
}
