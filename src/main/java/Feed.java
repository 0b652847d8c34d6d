import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One feed and the items held for it. A record holds the title first, so FeedStore.loadFeedIds can
 * key the feeds by it; items are stored in their own records.
 */
public final class Feed {
	private int id = -1;
	private String title = "";
	private String url = "";
	private String website = "";
	private String description = "";
	private String lastModified = "";
	private String etag = "";
	private long lastUpdate;
	private long downloadSize;
	private String lastBuild = "";
	private String minUpdate = "0";
	private Vector items = new Vector();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLastModified() {
		return lastModified;
	}

	/**
	 * A header the server did not send (null) is kept as "".
	 */
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified == null ? "" : lastModified;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag == null ? "" : etag;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public String getLastBuild() {
		return lastBuild;
	}

	public void setLastBuild(String lastBuild) {
		this.lastBuild = lastBuild;
	}

	public String getMinUpdate() {
		return minUpdate;
	}

	public void setMinUpdate(String minUpdate) {
		this.minUpdate = minUpdate;
	}

	/**
	 * The item is saved with this feed's id from then on.
	 */
	public void addItem(Item item) {
		item.feed = this;
		items.addElement(item);
	}

	public int getItemCount() {
		return items.size();
	}

	public Item getItem(int i) {
		return (Item) items.elementAt(i);
	}

	/**
	 * The stream is emptied first, as FeedStore uses one stream for every record it writes.
	 */
	public byte[] write(ByteArrayOutputStream baos, DataOutputStream daos) throws IOException {
		baos.reset();
		daos.writeUTF(title);
		daos.writeUTF(url);
		daos.writeUTF(website);
		daos.writeUTF(description);
		daos.writeUTF(lastModified);
		daos.writeUTF(etag);
		daos.writeLong(lastUpdate);
		daos.writeLong(downloadSize);
		daos.writeUTF(lastBuild);
		daos.writeUTF(minUpdate);
		daos.flush();
		return baos.toByteArray();
	}

	/**
	 * Reads the first length bytes of data, or returns null when they are not a feed record.
	 */
	public static Feed read(byte[] data, int length, int id) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, length));
			Feed feed = new Feed();
			feed.id = id;
			feed.title = dis.readUTF();
			feed.url = dis.readUTF();
			feed.website = dis.readUTF();
			feed.description = dis.readUTF();
			feed.lastModified = dis.readUTF();
			feed.etag = dis.readUTF();
			feed.lastUpdate = dis.readLong();
			feed.downloadSize = dis.readLong();
			feed.lastBuild = dis.readUTF();
			feed.minUpdate = dis.readUTF();
			return feed;
		} catch (IOException e) {
			return null;
		}
	}
}
