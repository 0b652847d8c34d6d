/*
 * Downloads one feed over HTTP on its own thread, parses it with kXML and adds new items to the
 * feed before saving it through FeedStore. The constructor indexes the feed's existing items by
 * title and shows a progress form. Then run steps the gauge through its stages, checks for a
 * cancel at each stage, and sends a conditional GET when a Last-Modified value is stored. After
 * that it reads the channel header and then the items, and keeps only items whose title is not
 * indexed. Every outcome ends in showResult, which appends a single message and swaps Stop for OK.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.kxml2.io.KXmlParser;

final class FeedUpdater extends Thread {
	/**
	 * This is the gauge maximum. Run uses stages 1 to 6 and sets this value at "Done".
	 */
	public int maxProgress = 7;
	private RSSReaderMIDlet midlet;
	private Feed feed;
	protected String statusMessage = null;
	/**
	 * It is written by cancel on another thread and read by run through updateProgress, and
	 * volatile makes the write visible to run.
	 */
	private volatile boolean cancelled = false;
	private Hashtable existingItems;
	protected Form form;
	protected Gauge progressGauge;
	
	protected FeedUpdateScreen parentScreen;
	protected CommandListener listener;
	
	public FeedUpdater(FeedUpdateScreen parentScreen, Feed feed, RSSReaderMIDlet midlet, FeedUpdateScreen parentForm, CommandListener listener) {
		this.feed = feed;
		// The index is built before run adds anything, so it reflects only the items the feed had
		// when loaded.
		this.existingItems = indexExistingItems();
		this.parentScreen = parentForm;
		this.listener = listener;
		this.midlet = midlet;
		form = new Form("Updating");
		progressGauge = new Gauge("Init", false, maxProgress, 0);
		form.append(progressGauge);
		form.addCommand(midlet.stopCommand);
		// While updating, the Stop command goes to the update screen, and showResult later hands
		// commands to listener.
		form.setCommandListener(this.parentScreen);
		midlet.showScreen(form);
	}
	
	public void run() {
		HttpConnection httpConnection = null;
		InputStream is = null;
		try {
			int totalCount = 0;
			int updateCount = 0;
			
			// A true result means cancel has already shown "Interrupted", so run just returns, and
			// finally still closes the stream and connection.
			if (updateProgress("Setting up", 1)) { return; }
			
			httpConnection = (HttpConnection) Connector.open(feed.getUrl(), Connector.READ_WRITE, false);

			// A stored Last-Modified makes the request conditional on it and the stored ETag, so
			// the server may answer 304.
			if (!feed.getLastModified().equals("")) {
				httpConnection.setRequestMethod(HttpConnection.GET);
				httpConnection.setRequestProperty("If-Modified-Since", feed.getLastModified());
				httpConnection.setRequestProperty("If-None-Match", feed.getEtag());
			}
			if (updateProgress("Connecting", 2)) { return; }
			is = httpConnection.openInputStream();
			if (updateProgress("Connected", 3)) { return; }
			KXmlParser parser = new KXmlParser();
			parser.setInput(is, null);

			// A 304 reply ends the update without parsing or saving, and the stored validators
			// stay unchanged.
			if (httpConnection.getResponseCode() == HttpConnection.HTTP_NOT_MODIFIED) {
				statusMessage = feed.getTitle()+" has not changed since ";
				statusMessage += " last update.\n";
				statusMessage += "(Feed was not downloaded)";
				showResult();
				return;
			
			} else {
				feed.setLastModified(httpConnection.getHeaderField("Last-Modified"));
				feed.setEtag(httpConnection.getHeaderField("ETag"));
				// getLength can be -1 when unknown, and the positive-size check below then reports
				// the size as unknown.
				feed.setDownloadSize(httpConnection.getLength());
			}

			if (updateProgress("Reading feed", 4)) { return; }

			// Each empty element value becomes a unique placeholder, "Empty1", "Empty2" and so on,
			// so it never stays an empty string.
			int emptyCount = 1;
			
			// The root element's namespace is kept for cleanText. The two following nextTag calls
			// move to the second start tag below the root, where the header scan begins.
			parser.nextTag();
			String namespace = parser.getNamespace();
			parser.nextTag();
			parser.nextTag();
			// channel header: everything before the first item
			while (!FeedUpdateScreen.TAG_ITEM.equals(parser.getName()) && parser.getEventType() != KXmlParser.END_DOCUMENT) {
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (FeedUpdateScreen.TAG_CHANNEL_LINK.equals(parser.getName()) || FeedUpdateScreen.TAG_CHANNEL_LINK_ALT.equals(parser.getName())) {
						feed.setWebsite(parser.nextText());
					} else if (FeedUpdateScreen.TAG_DESCRIPTION.equals(parser.getName())) {
						feed.setDescription(parser.nextText());
					} else if (FeedUpdateScreen.TAG_TITLE.equals(parser.getName()) && feed.getTitle().equals("")) {
						feed.setTitle(parser.nextText());
					} else if (FeedUpdateScreen.TAG_LAST_BUILD.equals(parser.getName())) {
						feed.setLastBuild(parser.nextText());
					} else if (FeedUpdateScreen.TAG_TTL.equals(parser.getName())) {
						feed.setMinUpdate(parser.nextText());
					}
				}
				parser.next();
			}
			
		
			// One timestamp serves the whole update: the feed's last update gets it as it is, and
			// each new item gets it minus its position.
			long updateTime = System.currentTimeMillis();
			if (updateProgress("Reading items", 5)) { return; }
			int eventType = 0;
			do {
					// Each turn must start on an item start tag. A feed with no items reaches
					// END_DOCUMENT in the header scan, and this require then throws, which is
					// reported as a parse error.
					parser.require(KXmlParser.START_TAG, null, FeedUpdateScreen.TAG_ITEM);
					Item item = new Item();
					eventType = 0;
					do {
						// Child elements are read until the item's end tag. nextText needs
						// text-only children, so nested markup inside a child throws.
						eventType = parser.nextTag();
						if (eventType != KXmlParser.END_TAG) {
							parser.require(KXmlParser.START_TAG, null, null);
							String tag = parser.getName();
							String value = parser.nextText();
							if (value.length() == 0) {
								value = "Empty"+(emptyCount++);
							}
							// a guid stands in for the title only when no title came before it
							if (FeedUpdateScreen.TAG_GUID.equals(tag) && item.getTitle() == null) {
								item.setTitle(value);
							} else if (FeedUpdateScreen.TAG_LINK.equals(tag)) {
								item.setLink(TextUtils.cleanText(value, namespace));
							} else if (FeedUpdateScreen.TAG_TITLE.equals(tag)) {
								item.setTitle(TextUtils.cleanText(value, namespace));
							} else if (FeedUpdateScreen.TAG_DESCRIPTION.equals(tag)) {
								item.setDescription(TextUtils.cleanText(value, namespace));
							}
							parser.require(KXmlParser.END_TAG, null, tag);
						}					
					} while (eventType != KXmlParser.END_TAG);
					parser.require(KXmlParser.END_TAG, null, FeedUpdateScreen.TAG_ITEM);
					// An item with neither a title nor a guid is dropped and not counted.
					if (item.getTitle() != null) {
						// Ignored items are counted too, so the offset follows the download
						// position. For example, the third titled item gets updateTime-3 even if
						// the first two were ignored.
						totalCount++;
						// Titles are checked only against the index from before this download, so
						// two new items with the same title are both added.
						if (existingItems.get(item.getTitle()) == null) {
							updateCount++;
							// offset by position so the items keep the feed's order
							item.setDownloaded(updateTime-totalCount);
							feed.addItem(item);
						}
					}
				// The loop goes on only while the next tag is another item start tag.
				eventType = parser.nextTag();
			} while (eventType != KXmlParser.END_TAG && FeedUpdateScreen.TAG_ITEM.equals(parser.getName()));
			
			
			if (updateProgress("Saving feed", 6)) { return; }
			
			feed.setLastUpdate(updateTime);
			// On failure, the new items stay on the feed object in memory.
			if (FeedStore.saveFeed(feed) == -1) {
				statusMessage = "Error while saving\n"+feed.getTitle();
				showResult();
				return;
			}
			
			statusMessage = "Updated "+feed.getTitle()+" with "+updateCount+" new items ("+(totalCount-updateCount)+" ignored)\n";
			if (feed.getDownloadSize() > 0) {
				statusMessage += "Downloaded "+feed.getDownloadSize()+"b";
			} else {
				statusMessage += "Unknown download size";
			}
			
			// The parent screen reads this count of new items.
			parentScreen.updateCount = updateCount;
			updateProgress("Done", maxProgress);
			showResult();

		} catch (IllegalArgumentException e) {
			statusMessage = feed.getUrl()+"\nis an illegal URL";
			showResult();
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			statusMessage = "Error while parsing rss at\n"+feed.getUrl();
			showResult();
		} catch (Exception e) {
			statusMessage = "Error while connecting to\n"+feed.getUrl();
			showResult();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * After a cancel the gauge is no longer touched, and the returned flag tells run to stop.
	 */
	private boolean updateProgress(String message, int progress) {
		if (!cancelled) {
		progressGauge.setLabel(message);
		progressGauge.setValue(progress);
		}
		return cancelled;
	}
	
	/**
	 * Shows the result once: whichever of the update and cancel() comes second adds nothing.
	 */
	private synchronized void showResult() {
		// The form starts with only the gauge, so a second entry means a message was already
		// shown. Being synchronized keeps run's call and cancel's call from both passing this
		// check.
		if (form.size() > 1) {
			return;
		}
		form.append(statusMessage);
		form.removeCommand(midlet.stopCommand);
		form.addCommand(midlet.okCommand);
		form.setCommandListener(listener);
		midlet.showScreen(form);	
	}
	
	/**
	 * If titles repeat, the later item wins. A null feed gives a null index.
	 */
	private Hashtable indexExistingItems() {
		if (feed == null) {
			return null;
		}
		int itemCount = feed.getItemCount();
		Hashtable idx = new Hashtable(itemCount);
		for (int i = 0; i < itemCount; i++) {
			Item item = feed.getItem(i);
			idx.put(item.getTitle(), item);
		}
		return idx;
	}
	
	/**
	 * This usually runs on the UI thread. Run keeps working until its next progress check and then
	 * returns.
	 */
	protected final void cancel() {
		cancelled = true;
		statusMessage = "Interrupted";
		showResult();
	}
	
}
