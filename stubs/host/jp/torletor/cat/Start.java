/*
 * The README's start: runs the game in Robolectric from its launcher, SplashActivity, with the
 * engine stand-in, and prints what the app did. Run it with: mvn -B -q test -Dtest=Start
 */
package jp.torletor.cat;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		EngineStub.reset();
		Host host = new Host().launch();
		CatMain main = host.main.get();
		System.out.println("launched " + main.getClass().getSimpleName() + ", splash finished: " + host.splash.get().isFinishing());
		host.surface(720, 1280);

		// The engine's first frames: title room, a cat, its name, music, a sound and the banner.
		EngineStub.queueBgm(0);
		EngineStub.queueSound(0x0301);
		EngineStub.setAdHidden(2);
		host.frames(3);
		EngineStub.call("loadRoomResource");
		EngineStub.call("load2dResourceNDK", 71);
		EngineStub.call("Texture2DLoadFont", 300, "Tama", 20, 128, 0xff000000, 1);
		EngineStub.setDogType(GTRenderer.TITLE_TAMA);
		EngineStub.call("changeDog");
		EngineStub.queueBgm(1);
		host.frames(30);

		System.out.println("screen: " + EngineStub.get("screenW") + "x" + EngineStub.get("screenH"));
		System.out.println("frames: " + EngineStub.count("ndkMain") + ", engine init: " + EngineStub.count("ndkInit"));
		System.out.println("textures loaded: " + EngineStub.get("texCount") + ", title texture: "
				+ java.util.Arrays.toString(EngineStub.texture(71)));
		System.out.println("models loaded: " + EngineStub.get("modelCount") + ", motion: " + EngineStub.get("motion"));
		System.out.println("bgm: track " + CatMain.m_BgmPlayNo + " playing " + CatMain.m_MediaPlayer.isPlaying());
		System.out.println("sound slot 3 played: " + shadowOf(CatMain.m_soundPool).wasResourcePlayed(R.raw.se_03));
		System.out.println("banner shown: " + CatMain.adFlg + ", locale Japanese: " + CatMain.m_LocaleFlag);

		host.main.pause().resume();
		host.surface(720, 1280).frames(1);
		System.out.println("after resume, textures rebuilt: " + EngineStub.count("ndkTex2DRebuild"));
		EngineStub.call("PushQuitGame");
		System.out.println("quit: finishing " + main.isFinishing());
	}
}
