/*
 * Stores feeds and their items in two MIDP record stores, and each record id doubles as the id of
 * the object it holds. Loading a feed reads its record, then takes the item records that an
 * ItemFilter on the feed id accepts, in ItemComparator order. Saving writes the feed record first
 * and then one record per item, adding a record when an id is -1 and overwriting it otherwise.
 * Each method opens the stores it needs and closes them before a normal return. Most failures are
 * swallowed and come back as null, -1, false or a zero count.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class FeedStore {

	/**
	 * Items of all feeds share the second store, and a feed's items are picked out by an
	 * ItemFilter built from that feed's id.
	 */
	private static String feedStoreName = "RSSFeeds";
	private static String itemStoreName = "RSSItems";

	/**
	 * Maps the first UTF string of each feed record to its record id. An empty store and any error
	 * both give null, so callers cannot tell them apart. If two records share the same string, the
	 * one enumerated later wins.
	 */
	public static Hashtable loadFeedIds() {
		RecordStore feedStore = null;
		try {
			// With create set to true, a missing store comes into being empty and takes the null
			// return below.
			feedStore = RecordStore.openRecordStore(feedStoreName, true);
			if (feedStore.getNumRecords() == 0) {
				feedStore.closeRecordStore();
				return null;
			}
			RecordEnumeration e = feedStore.enumerateRecords(null, null, false);
			Hashtable feeds = new Hashtable(feedStore.getNumRecords());
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				ByteArrayInputStream is = new ByteArrayInputStream(feedStore.getRecord(id));
				DataInputStream dis = new DataInputStream(is);
				feeds.put(dis.readUTF(), new Integer(id));
				is.close();
				dis.close();
			}
			e.destroy();
			feedStore.closeRecordStore();
			return feeds;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null if the record is absent, if Feed.read rejects it, or if any later step throws.
	 */
	public static Feed loadFeed(int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(feedStoreName, true);
			// The buffer is at least 100 bytes so it can be reused for small item records without
			// reallocating. For example, a 40-byte feed record gets a 100-byte buffer and a
			// 150-byte record gets 151 bytes.
			byte[] data = new byte[Math.max(100, store.getRecordSize(id)+1)];
			// The buffer can be longer than the record, so the returned byte count, not
			// data.length, is passed on to the readers.
			int bytes = store.getRecord(id, data, 0);
			store.closeRecordStore();
			
			Feed feed;
			if ((feed = Feed.read(data, bytes, id)) == null) {
				return null;
			}
			
			// The item store is opened only after the feed store is closed, so one store is held
			// at a time.
			store = RecordStore.openRecordStore(itemStoreName, true);
			RecordEnumeration e = store.enumerateRecords(
					new ItemFilter(feed.getId(), ItemFilter.NO_CUTOFF, ItemFilter.ANY_STATE),
					new ItemComparator(),
					false);
			while (e.hasNextElement()) {
				int itemId = e.nextRecordId();
				int itemSize = store.getRecordSize(itemId);
				// the read buffer is reused and only grown when a record does not fit
				if (itemSize > data.length) {
					// For example, a 150-byte item after a 100-byte buffer gets 170 bytes. Bytes
					// beyond the count are stale, which is why Item.read also gets the count.
					data = new byte[itemSize+20];
				}
				bytes = store.getRecord(itemId, data, 0);
				feed.addItem(Item.read(data, bytes, itemId));
			}
			e.destroy();
			store.closeRecordStore();
			
			return feed;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the feed id, or -1 for a null feed or any failure. A failure partway can leave the
	 * feed record written and only some items stored, and ids already assigned stay set on the
	 * objects.
	 */
	public static int saveFeed(Feed feed) {
		ByteArrayOutputStream baos = null;
		DataOutputStream daos = null;
		RecordStore store = null;
		try {
			if (feed == null) {
				return -1;
			}
			// The same stream pair is handed to the feed write and to every item write, and each
			// call returns the bytes of one record.
			baos = new ByteArrayOutputStream();
			daos = new DataOutputStream(baos);

			byte[] data;
			store = RecordStore.openRecordStore(feedStoreName, true);
			data = feed.write(baos, daos);
			// addRecord's id is stored back on the object, so the next save overwrites this record
			// instead of adding a duplicate.
			if (feed.getId() == -1) {
				feed.setId(store.addRecord(data, 0, data.length));
			} else {
				store.setRecord(feed.getId(), data, 0, data.length);
			}
			store.closeRecordStore();
			
			store = RecordStore.openRecordStore(itemStoreName, true);
			int itemCount = feed.getItemCount();
			for (int i = 0; i < itemCount; i++) {
				Item item = feed.getItem(i);
				data = item.write(baos, daos);
				if (item.getId() == -1) {
					item.setId(store.addRecord(data, 0, data.length));
				} else {
					store.setRecord(item.getId(), data, 0, data.length);
				}
			}
			store.closeRecordStore();
			return feed.getId();
		} catch (Exception e) {
			try {
				// If opening a store failed, store is still null or already closed, and the
				// exception this causes is swallowed as well.
				store.closeRecordStore();
			} catch (Exception ce) {
			}
			return -1;
		} finally {
			try {
				if (daos != null && baos != null) {
					daos.close();
					baos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the feed's own record is removed. Opening without create makes a missing store give
	 * false.
	 */
	public static boolean deleteFeed(Feed feed) {
		try {
			if (feed == null || feed.getId() < 0) {
				return false;
			}
			
			RecordStore store = RecordStore.openRecordStore(feedStoreName, false);
			store.deleteRecord(feed.getId());
			store.closeRecordStore();

			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static String deleteSummary() {
		// Concatenation runs left to right, so the feed store is deleted before the item store.
		return "Deleted "+deleteStore(feedStoreName)+" feeds and "+deleteStore(itemStoreName)+" items";
	}
	
	public static String deleteItemsSummary() {
		return "Deleted "+deleteStore(itemStoreName)+" items";
	}

	/**
	 * Deletes every item the filter accepts. On an error the loop stops, and the count of records
	 * deleted so far is still reported.
	 */
	public static String deleteItems(ItemFilter filter) {
		int total = 0;
		try {
			RecordStore store = RecordStore.openRecordStore(itemStoreName, false);
			RecordEnumeration e = store.enumerateRecords(filter, null, false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				store.deleteRecord(id);
				total++;
			}
			e.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return "Deleted "+total+" items";
	}
	
	/**
	 * A missing store fails to open, so the count stays 0.
	 */
	private static int deleteStore(String storeName) {
		int tot = 0;
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			tot = store.getNumRecords();
			store.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}
		return tot;
	}

	/**
	 * Counts without a comparator, because only the number of matches is needed. Any error gives
	 * -1.
	 */
	public static int countItems(int feedId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(itemStoreName, true);
			RecordEnumeration e = store.enumerateRecords(
					new ItemFilter(feedId, ItemFilter.NO_CUTOFF, ItemFilter.ANY_STATE),
					null, false);
			int count = e.numRecords();
			e.destroy();
			store.closeRecordStore();
			return count;
		} catch (Exception e) {
			return -1;
		}
	}
	
	public static String getStats() {
		int used = 0;
		RecordStore feedStore = null;
		RecordStore itemStore = null;
		try {
			feedStore = RecordStore.openRecordStore(feedStoreName, true);
			itemStore = RecordStore.openRecordStore(itemStoreName, true);
			// Sizes are shown in kilobytes by integer division, so 5000 bytes used shows as 4kb.
			// The free space shown is the smaller of the two stores' values.
			used = feedStore.getSize()+itemStore.getSize();
			String stats = "Database\n  "+feedStore.getNumRecords()+" feeds\n  "+itemStore.getNumRecords()+" items\n";
			stats += "  Used: "+(used/1024)+"kb\n";
			stats += "  Availiable: "+Math.min(feedStore.getSizeAvailable(), itemStore.getSizeAvailable())/1024+"kb";
			stats += "\nMemory" +
					"\n  Used: "+((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024)+"kb" +
					"\n  Availiable: "+(Runtime.getRuntime().freeMemory()/1024)+"kb";
			feedStore.closeRecordStore();
			itemStore.closeRecordStore();
			return stats;
		} catch (RecordStoreNotFoundException e) {
			return "Used: 0b\nAvailiable:?b";
		} catch (Exception e) {
			return "Used: 0b\nAvailiable:?b";
		}
	}
	
}
