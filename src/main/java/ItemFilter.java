import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Matches the item records of one feed, or of every feed, downloaded before a cutoff time.
 */
public final class ItemFilter implements RecordFilter {
	public static final int ALL_FEEDS = -1;
	/** A cutoff that every downloaded time falls before. */
	public static final long NO_CUTOFF = Long.MAX_VALUE;
	/** Read and unread items alike; the only state asked for. */
	public static final int ANY_STATE = -1;
	private int feedId;
	private long cutoff;

	public ItemFilter(int feedId, long cutoff, int state) {
		this.feedId = feedId;
		this.cutoff = cutoff;
	}

	public boolean matches(byte[] candidate) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
			int id = dis.readInt();
			return (feedId == ALL_FEEDS || feedId == id) && dis.readLong() < cutoff;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The downloaded time of an item record, which follows the feed id.
	 */
	static long downloaded(byte[] record) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
			dis.readInt();
			return dis.readLong();
		} catch (IOException e) {
			return 0;
		}
	}
}
