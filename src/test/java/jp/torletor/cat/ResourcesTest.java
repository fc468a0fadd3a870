/*
 * Checks that load2dResourceNDK on texture 441 picks the toy text drawable of the current locale,
 * and that changeDog with cat type 9 loads no model but still reports the end of the load.
 */
package jp.torletor.cat;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The locale's choice of drawable, and a cat type outside the table. */
public class ResourcesTest extends GameBase {

	@Test
	public void englishLocalePicksEnglishDrawable() {
		main();
		EngineStub.call("load2dResourceNDK", 441);
		assertFalse(CatMain.m_LocaleFlag);
		assertNotEquals(pixel(R.drawable.text_toy_jp), pixel(R.drawable.text_toy_en));
		assertEquals(pixel(R.drawable.text_toy_en), EngineStub.texture(441)[2]);
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseLocalePicksJapaneseDrawable() {
		main();
		EngineStub.call("load2dResourceNDK", 441);
		assertTrue(CatMain.m_LocaleFlag);
		assertEquals(pixel(R.drawable.text_toy_jp), EngineStub.texture(441)[2]);
	}

	@Test
	public void unknownCatTypeLoadsNoModelButEndsTheLoad() {
		main();
		EngineStub.setDogType(9);
		EngineStub.call("changeDog");
		assertEquals(0, get("modelCount"));
		assertEquals(1, get("motion"));
		// Masking keeps only the low 32 bits, so a recorded dogFlag of -1 passes whether or not it
		// was sign-extended to a long.
		assertEquals(0xffffffffL, get("dogFlag") & 0xffffffffL);
		assertEquals(1, count("ndkSetDogModelLoadEnd"));
	}
}
