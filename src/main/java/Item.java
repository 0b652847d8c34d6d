import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One item of a feed. Its record starts with the feed's id and the downloaded time, which
 * ItemFilter and ItemComparator read straight from the record.
 */
public final class Item {
	private int id = -1;
	private String title;
	private String link = "";
	private String description = "";
	private long downloaded;
	private boolean read;
	/** Set by Feed.addItem; its id is written with the item. */
	Feed feed;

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

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * The stream is emptied first, as FeedStore uses one stream for every record it writes.
	 */
	public byte[] write(ByteArrayOutputStream baos, DataOutputStream daos) throws IOException {
		baos.reset();
		daos.writeInt(feed.getId());
		daos.writeLong(downloaded);
		daos.writeBoolean(read);
		daos.writeUTF(title);
		daos.writeUTF(link);
		daos.writeUTF(description);
		daos.flush();
		return baos.toByteArray();
	}

	/**
	 * Reads the first length bytes of data, or returns null when they are not an item record.
	 */
	public static Item read(byte[] data, int length, int id) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, length));
			Item item = new Item();
			item.id = id;
			dis.readInt();
			item.downloaded = dis.readLong();
			item.read = dis.readBoolean();
			item.title = dis.readUTF();
			item.link = dis.readUTF();
			item.description = dis.readUTF();
			return item;
		} catch (IOException e) {
			return null;
		}
	}
}
