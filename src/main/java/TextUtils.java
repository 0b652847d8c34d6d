/**
 * Turns element text into plain text for the phone's forms.
 */
public final class TextUtils {
	private static final String[] ENTITIES = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " "};

	/**
	 * Drops markup tags, decodes the common character entities (named, &#NN; and &#xNN;) and trims
	 * blanks at the ends. E.g. "<p>Fish &amp;amp; chips</p> " gives "Fish & chips" once the parser
	 * has decoded the first level.
	 */
	public static String cleanText(String text, String namespace) {
		StringBuffer sb = new StringBuffer(text.length());
		boolean inTag = false;
		for (int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			if (inTag) {
				inTag = c != '>';
			} else if (c == '<') {
				inTag = true;
			} else {
				int end = c == '&' ? text.indexOf(';', i) : -1;
				String decoded = end > i ? decode(text.substring(i + 1, end)) : null;
				if (decoded != null) {
					sb.append(decoded);
					i = end;
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Returns null for an entity that is not known.
	 */
	private static String decode(String entity) {
		for (int i = 0; i < ENTITIES.length; i += 2) {
			if (ENTITIES[i].equals(entity)) {
				return ENTITIES[i + 1];
			}
		}
		try {
			if (entity.startsWith("#x")) {
				return String.valueOf((char) Integer.parseInt(entity.substring(2), 16));
			} else if (entity.startsWith("#")) {
				return String.valueOf((char) Integer.parseInt(entity.substring(1)));
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}
}
