/*
 * Lists stored feed titles and drives per-feed actions through a feed menu: read items, update,
 * view info, delete items or delete the feed. One commandAction serves this list, the feed menu,
 * the info form, the confirm forms and update completion, with mode recording which screen a
 * command came from. The chosen Feed is loaded when picked and reloaded after updates and item
 * deletions so the menu's counts stay current. The shared midlet.feeds table, reloaded by refresh,
 * maps the selected title to its record id.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class FeedListScreen extends List implements CommandListener {
	private int MODE_FEEDS = 0;
	private int MODE_FEED_MENU = 1;
	private int MODE_INFO = 2;
	private int MODE_DELETE_ITEMS = 3;
	private int MODE_DELETE_FEED = 4;
	private int MODE_UPDATE = 5;
	private RSSReaderMIDlet midlet;
	private FeedUpdateScreen updater;
	private Feed feed;
	/**
	 * Built anew on every Read, so it always reflects the current feed.
	 */
	private ItemList itemList;
	private List feedMenu;
	private Form infoForm;
	private int mode;
	/**
	 * The Read entry carries item counts, so the menu selection is compared against this stored
	 * label instead of a fixed string.
	 */
	private String readLabel;

	public FeedListScreen(RSSReaderMIDlet midlet) {
		super("RSS feeds", Choice.IMPLICIT);
		this.midlet = midlet;
		feed = null;
		updater = null;

		addCommand(this.midlet.backCommand);
		setCommandListener(this);
		mode = MODE_FEEDS;
		refresh();
	}

	//O=ok,B=back,C=cancel
	public final void commandAction(Command action, Displayable displayable) {
		// Back and Cancel act alike: from the info form or delete-items confirm they return to the
		// feed menu; from the feed menu, an update or the delete-feed confirm they return to a
		// refreshed feed list.
		if (action == midlet.backCommand || action == midlet.cancelCommand) {
			//Back action
			if (mode == MODE_FEEDS) {
				midlet.showScreen(midlet.getMainList());
			} else if (mode == MODE_INFO || mode == MODE_DELETE_ITEMS) {
				mode = MODE_FEED_MENU;
				midlet.showScreen(feedMenu);
			} else {
				mode = MODE_FEEDS;
				refresh();
				midlet.showScreen(this);
			}
		} else if (action == midlet.okCommand) {
			if (mode == MODE_FEEDS) {
				//Feed menu
				String feedTitle = getString(getSelectedIndex());
				// Relies on midlet.feeds mapping the title to an Integer id; OK is present only
				// when refresh found feeds.
				feed = FeedStore.loadFeed(((Integer) midlet.feeds.get(feedTitle)).intValue());
				mode = MODE_FEED_MENU;
				midlet.showScreen(createFeedMenu());
			} else if (mode == MODE_FEED_MENU) {
				//Feed menu action
				String menuTitle = feedMenu.getString(feedMenu.getSelectedIndex());
				if (menuTitle.equals(readLabel)) {
					//Read items action
					itemList = new ItemList(midlet, this, feed);
					midlet.showScreen(itemList);
				} else if (menuTitle.equals("Update")) {
					//Update items action
					mode = MODE_UPDATE;
					if (updater == null) {
						updater = new FeedUpdateScreen(midlet);
					}
					// The updater is created once and reused; mode MODE_UPDATE makes the next OK
					// count as the end of the update.
					updater.startUpdate(feed, this);
				} else if (menuTitle.equals("Info")) {
					//Feed info action
					mode = MODE_INFO;
					midlet.showScreen(createInfoForm());
				} else if (menuTitle.equals("Delete items")) {
					//Delete items action
					mode = MODE_DELETE_ITEMS;
					midlet.showConfirm("Are you sure you want to delete all items?", this, midlet.okCommand, midlet.cancelCommand);
				} else if (menuTitle.equals("Delete")) {
					//Delete feed action
					mode = MODE_DELETE_FEED;
					midlet.showConfirm("Are you sure you want to delete this feed?", this, midlet.okCommand, midlet.cancelCommand);
				}
			} else if (mode == MODE_UPDATE) {
				//Done updating
				mode = MODE_FEED_MENU;
				// The feed is reloaded only when the update reported new items.
				if (updater.updateCount > 0) {
					feed = FeedStore.loadFeed(feed.getId());
				}
				midlet.showScreen(createFeedMenu());
			} else if (mode == MODE_DELETE_ITEMS) {
				//Delete items
				String report = FeedStore.deleteItems(new ItemFilter(feed.getId(), ItemFilter.NO_CUTOFF, ItemFilter.ANY_STATE));
				Alert a = new Alert("Deleted", report, null, AlertType.INFO);
				a.setTimeout(Alert.FOREVER);
				//Update feed data
				feed = FeedStore.loadFeed(feed.getId());
				mode = MODE_FEED_MENU;
				midlet.showAlert(a, createFeedMenu());
			} else if (mode == MODE_DELETE_FEED) {
				//Delete feed
				FeedStore.deleteFeed(feed);
				// Refreshing first removes the deleted title before the list is shown.
				refresh();
				mode = MODE_FEEDS;
				midlet.showScreen(this);
			}
		}
	}

	//Updates feed list
	protected final void refresh() {
		// The size is captured once and the head deleted that many times, emptying the list.
		int len = size();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				delete(0);
			}
		}
		// OK is removed and re-added only when feeds exist, so the "(No feeds added)" placeholder
		// cannot be opened as a feed.
		removeCommand(midlet.okCommand);
		midlet.feeds = FeedStore.loadFeedIds();
		if (midlet.feeds == null || midlet.feeds.isEmpty()) {
			append("(No feeds added)", null);
		} else {
			addCommand(midlet.okCommand);
			// Titles appear in Hashtable enumeration order, not in the order they were added.
			Enumeration en = midlet.feeds.keys();
			while (en.hasMoreElements()) {
				append((String) en.nextElement(), null);
			}
		}
	}

	//Creates feed menu
	protected final List createFeedMenu() {
		if (feedMenu == null) {
			feedMenu = new List(feed.getTitle(), Choice.IMPLICIT);
			feedMenu.addCommand(midlet.backCommand);
			feedMenu.addCommand(midlet.okCommand);
			feedMenu.setCommandListener(this);
		} else {
			while (feedMenu.size() > 0) {
				feedMenu.delete(0);
			}
			feedMenu.setTitle(feed.getTitle());
		}

		// For example, countItems 3 and getItemCount 10 give "Read (3/10)".
		StringBuffer sb = new StringBuffer();
		sb.append("Read");
		sb.append(" (");
		sb.append(FeedStore.countItems(feed.getId()));
		sb.append("/");
		sb.append(feed.getItemCount());
		sb.append(")");
		readLabel = sb.toString();

		feedMenu.append(readLabel, null);
		feedMenu.append("Update", null);
		feedMenu.append("Info", null);
		feedMenu.append("Delete items", null);
		feedMenu.append("Delete", null);
		return feedMenu;
	}

	//Creates feed info
	private Form createInfoForm() {
		if (infoForm == null) {
			infoForm = new Form(feed.getTitle());
			infoForm.addCommand(midlet.backCommand);
			infoForm.setCommandListener(this);
		} else {
			infoForm.setTitle(feed.getTitle());
		}
		//Remove previous content
		while (infoForm.size() > 0) {
			infoForm.delete(0);
		}

		String feedInfo = "Description: " + feed.getDescription();
		feedInfo += "\nLast update: ";
		// A last-update value of 0 or less is shown as "(never)".
		if (feed.getLastUpdate() > 0) {
			feedInfo += ItemList.formatAge(feed.getLastUpdate(), System.currentTimeMillis());
		} else {
			feedInfo += "(never)";
		}
		feedInfo += "\nMin update: " + feed.getMinUpdate() + "mins";
		feedInfo += "\nItems: " + feed.getItemCount();
		feedInfo += "\nLast build: " + feed.getLastBuild();
		feedInfo += "\nLast size: ";
		// A size of 0 or less shows "-"; otherwise the value with a "b" suffix.
		if (feed.getDownloadSize() > 0) {
			feedInfo += feed.getDownloadSize() + "b";
		} else {
			feedInfo += "-";
		}
		feedInfo += "\nURL: " + feed.getUrl();
		infoForm.append(feedInfo);
		return infoForm;
	}
}
