import javax.microedition.rms.RecordComparator;

/**
 * Orders item records newest downloaded first, which keeps the order an update gave its items.
 */
public final class ItemComparator implements RecordComparator {

	public int compare(byte[] rec1, byte[] rec2) {
		long downloaded1 = ItemFilter.downloaded(rec1);
		long downloaded2 = ItemFilter.downloaded(rec2);
		if (downloaded1 > downloaded2) {
			return PRECEDES;
		} else if (downloaded1 < downloaded2) {
			return FOLLOWS;
		}
		return EQUIVALENT;
	}
}
