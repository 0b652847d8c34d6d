import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Runs one FeedUpdater at a time and takes Stop from its "Updating" form. It holds the tag names
 * FeedUpdater reads and the count of new items of the last update.
 */
public final class FeedUpdateScreen implements CommandListener {
	public static final String TAG_ITEM = "item";
	public static final String TAG_TITLE = "title";
	public static final String TAG_LINK = "link";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_GUID = "guid";
	public static final String TAG_CHANNEL_LINK = "link";
	/** The channel link where a feed writes its RSS elements with the rss: prefix. */
	public static final String TAG_CHANNEL_LINK_ALT = "rss:link";
	public static final String TAG_LAST_BUILD = "lastBuildDate";
	public static final String TAG_TTL = "ttl";
	protected int updateCount;
	private RSSReaderMIDlet midlet;
	private FeedUpdater updater;

	public FeedUpdateScreen(RSSReaderMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * The result form's OK goes to listener.
	 */
	public final void startUpdate(Feed feed, CommandListener listener) {
		updateCount = 0;
		updater = new FeedUpdater(this, feed, midlet, this, listener);
		updater.start();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == midlet.stopCommand) {
			updater.cancel();
		}
	}
}
