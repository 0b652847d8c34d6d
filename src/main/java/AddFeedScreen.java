/*
 * Lets the user add feeds either by typing a title and URL or by ticking entries from a bundled
 * list of recommended feeds, saving each through FeedStore and ending with an alert that reports
 * the outcome. A single commandAction handles commands from this top list, the URL form and the
 * browse list, using the mode field to tell which screen is current. Both sub-screens are built on
 * first use and reused later, so their contents persist between visits.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class AddFeedScreen extends List implements CommandListener {
	private int MODE_MENU = 0;
	private int MODE_URL = 1;
	private int MODE_BROWSE = 2;
	private RSSReaderMIDlet midlet;
	private Command addCommand;
	private Form urlForm;
	private List browseList;
	/**
	 * Holds MODE_MENU while the top list is showing and MODE_URL or MODE_BROWSE while that
	 * sub-screen is current; every Add ends by setting it back to MODE_MENU.
	 */
	private int mode;
	/**
	 * Maps each browse-list title to its URL; filled while the recommended-feeds resource is read.
	 */
	private Hashtable feedUrls;

	public AddFeedScreen(RSSReaderMIDlet midlet) {
		super("Add feed", Choice.IMPLICIT);
		this.midlet = midlet;
		// Attached only to the two sub-screens, never to this top menu.
		addCommand = new Command("Add", Command.OK, 1);

		addCommand(this.midlet.backCommand);
		addCommand(this.midlet.okCommand);
		setCommandListener(this);

		//Top menu
		mode = MODE_MENU;
		append("Add URL", null);
		append("Browse feeds", null);
	}

	public final void commandAction(Command action, Displayable displayable) {
		if (action == midlet.backCommand) {
			//Back
			if (mode == MODE_MENU) {
				midlet.showScreen(midlet.getMainList());
			} else {
				mode = MODE_MENU;
				midlet.showScreen(this);
			}
		} else if (action == midlet.okCommand) {
			//OK
			if (mode == MODE_MENU) {
				// Options are matched by their display text, so these strings must stay identical
				// to the ones appended in the constructor.
				String optionTitle = getString(getSelectedIndex());
				if (optionTitle.equals("Add URL")) {
					mode = MODE_URL;
					midlet.showScreen(createUrlForm());
				} else if (optionTitle.equals("Browse feeds")) {
					mode = MODE_BROWSE;
					midlet.showScreen(createBrowseList());
				}
			}
		} else if (action == addCommand) {
			//Add action
			Alert a;
			int added = 0;
			if (mode == MODE_URL) {
				// Feed ids are reloaded so the duplicate check sees feeds saved since the last
				// load.
				midlet.feeds = FeedStore.loadFeedIds();
				String title = ((TextField) urlForm.get(0)).getString();
				// Duplicates are detected by title; -1 is a marker that selects the "already
				// exists" alert, not a count.
				if (midlet.feeds != null && midlet.feeds.get(title) != null) {
					added = -1;
				} else {
					String url = ((TextField) urlForm.get(1)).getString();
					Feed feed = new Feed();
					feed.setTitle(title);
					feed.setUrl(url);
					// A save result of -1 counts as a failure; the form fields are reset either
					// way.
					if (FeedStore.saveFeed(feed) != -1) {
						added++;
					}
					//Empty form to make ready for next new feed
					((TextField) urlForm.get(0)).setString("");
					((TextField) urlForm.get(1)).setString("http://");
				}
			} else if (mode == MODE_BROWSE) {
				midlet.feeds = FeedStore.loadFeedIds();
				// Each ticked entry is unticked as it is handled, so the list starts clear next
				// time; titles already stored are skipped silently, so ticking three where one
				// exists reports "2 feed(s) were added".
				for (int i = 0, s = browseList.size(); i < s; i++) {
					if (browseList.isSelected(i)) {
						browseList.setSelectedIndex(i, false);
						if (midlet.feeds == null || midlet.feeds.get(browseList.getString(i)) == null) {
							Feed feed = new Feed();
							feed.setTitle(browseList.getString(i));
							feed.setUrl((String) feedUrls.get(browseList.getString(i)));
							if (FeedStore.saveFeed(feed) != -1) {
								added++;
							}
						}
					}
				}
			}
			// Zero results when nothing was ticked, every ticked title already existed, or every
			// save failed.
			if (added > 0) {
				a = new Alert("Added feed(s)", added + " feed(s) were added", null, AlertType.INFO);
			} else if (added == -1) {
				a = new Alert("No feeds added", "A feed with that title already exists",
					null, AlertType.ERROR);
			} else {
				a = new Alert("No feeds added", "No feeds were added", null, AlertType.ERROR);
			}
			a.setTimeout(Alert.FOREVER);
			mode = MODE_MENU;
			midlet.showAlert(a, this);
		}
	}

	private Form createUrlForm() {
		if (urlForm == null) {
			//Create the form
			urlForm = new Form("Add URL");
			//Common commands
			urlForm.addCommand(midlet.backCommand);
			urlForm.addCommand(addCommand);
			urlForm.setCommandListener(this);
			//Fill with options
			urlForm.append(new TextField("Title:",
				"", 64, 0));
			urlForm.append(new TextField("URL:",
				"http://", 256, TextField.URL));
		}
		return urlForm;
	}

	private List createBrowseList() {
		if (browseList != null) {
			return browseList;
		}
		//First time - create list
		browseList = new List("Some feeds", Choice.MULTIPLE);
		browseList.addCommand(midlet.backCommand);
		browseList.setCommandListener(this);
		try {
			//Read recommended feeds from file
			DataInputStream reader = new DataInputStream(getClass().getResourceAsStream("/text/feeds.datastream"));
			String title = reader.readUTF();
			feedUrls = new Hashtable();
			while (!title.equals("")) {
				feedUrls.put(title, reader.readUTF());
				browseList.append(title, null);
				title = reader.readUTF();
			}
			reader.close();
			// Add is attached only after the whole resource was read; on any exception an error
			// entry is appended and Add is not attached.
			browseList.addCommand(addCommand);
		} catch (Exception ex) {
			ex.printStackTrace();
			browseList.append("Feed file error", null);
		}
		return browseList;
	}
}
