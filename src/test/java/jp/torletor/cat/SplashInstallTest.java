/*
 * Writes an install marker whose first byte is a version, launches the splash through Host, and
 * checks two files in the app's data directory to see whether the install deleted the old content
 * and wrote new content; every launch must finish the splash and leave 6 in the marker.
 */
package jp.torletor.cat;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The install marker's versions: 6 skips, another version of 1 or more reinstalls, 0 installs over. */
public class SplashInstallTest extends GameBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File old = new File(app.getDir("data", 0), "old.txt");
	private final File placeholder = new File(app.getDir("data", 0), "placeholder.txt");

	private void launchWithMarker(int version) throws Exception {
		assertTrue(old.createNewFile());
		try (OutputStream os = app.openFileOutput("isdata.bin", 0)) {
			// The version goes in the first of four bytes, which is the same byte the check after
			// launch reads back.
			os.write(new byte[] { (byte) version, 0, 0, 0 });
		}
		h = new Host().launch();
		assertTrue(h.splash.get().isFinishing());
		assertEquals(6, app.openFileInput("isdata.bin").read());
	}

	@Test
	public void currentVersionSkipsInstall() throws Exception {
		launchWithMarker(6);
		assertTrue(old.exists());
		assertFalse(placeholder.exists());
	}

	@Test
	public void olderVersionDeletesAndReinstalls() throws Exception {
		launchWithMarker(5);
		assertFalse(old.exists());
		assertTrue(placeholder.isFile());
	}

	@Test
	public void zeroVersionInstallsWithoutDeleting() throws Exception {
		launchWithMarker(0);
		assertTrue(old.exists());
		assertTrue(placeholder.isFile());
	}
}
