/*
 * Checks that cleanText drops tags, decodes named and numeric entities, and trims, while leaving
 * an unknown entity and a bare & unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilsTest {

	@Test
	public void cleanTextDropsTagsDecodesEntitiesAndTrims() {
		assertEquals("Fish & chips <3 \u00e9\u00e9 &bogus; a&b", TextUtils.cleanText(" <p class=\"x\">Fish &amp; <b>chips</b> &lt;3 &#233;&#xE9; &bogus; a&b</p>\n", ""));
	}
}
