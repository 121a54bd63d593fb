/*
 * Drives the GifViewer plug-in through PluginHost under Robolectric and checks the strings its
 * commands return, the view it builds and the script callbacks it makes. Each test gets a fresh
 * host, plugin and three-frame view from init, so no state carries over between tests. Playback
 * time comes from the main looper's clock, which PluginHost.show or ShadowLooper advances, and the
 * current helper reads the position back as a number.
 */
package com.evderia.plugins.user;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GifViewerTest {

	/**
	 * JUnit builds a new instance for each test, so every test starts with its own plugin and an
	 * empty calls list.
	 */
	private final PluginHost host = new PluginHost();
	private View view;

	@Before
	public void init() {
		// Init hands the plugin its context and host before any object is created or command is
		// sent.
		host.plugin.Init(RuntimeEnvironment.getApplication(), host);
		// Width 20 and height -1 come back in the layout params as a width of 20 and WRAP_CONTENT.
		view = host.create("src/test/resources/three.gif", 20, -1);
	}

	private int current() { return Integer.parseInt(host.send(view, "current")); }

	@Test
	public void startGivesFolderArchAndVersion() {
		assertEquals("/data/data/org.robolectric.default/app_Plugins/gifviewer", host.send(null, "getPlgDir"));
		assertEquals("arm64", host.send(null, "getArch")); // amd64 and aarch64
		assertEquals("1.0", host.send(null, "GetVersion"));
		assertEquals("GifViewer DroidScript Plugin\nv1.0 - 2016 by Jordan Sample", host.send(null, "GetVersion:full"));
	}

	@Test
	public void createObjectShowsTheGifAndFileSwapsIt() {
		assertEquals("GIF: size: 4x3, frames: 3, error: 0", host.send(view, "info"));
		assertEquals(20, view.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().height);
		assertEquals("true", host.send(view, "seekable"));
		host.send(view, "file:src/test/resources/one.gif");
		assertEquals("GIF: size: 2x2, frames: 1, error: 0", host.send(view, "info"));
		assertEquals("false", host.send(view, "seekable"));
	}

	@Test
	public void failuresLeaveTheirCauseInGetError() {
		// A failed create returns null and no view, so the cause is read by sending getError with
		// a null view.
		assertNull(host.create("missing.gif", -1, -1));
		assertTrue(host.send(null, "getError").contains("missing.gif"));
		host.send(view, "file:missing.gif");
		assertTrue(host.send(view, "getError").contains("missing.gif"));
		// Sending speed with no p1 fails and leaves an IllegalArgumentException in getError; the
		// next command that succeeds resets it to false.
		host.send(view, "speed");
		assertTrue(host.send(view, "getError").contains("IllegalArgumentException"));
		host.send(view, "duration");
		assertEquals("false", host.send(view, "getError"));
		// The error from a command on a plain View shows up when getError is sent to the GIF view.
		host.send(new View(RuntimeEnvironment.getApplication()), "info");
		assertTrue(host.send(view, "getError").contains("ClassCastException"));
	}

	@Test
	public void playbackControls() throws InterruptedException {
		assertEquals("true", host.send(view, "running"));
		host.send(view, "pause");
		assertEquals("false", host.send(view, "running"));
		host.send(view, "play");
		// 400 ms of drawing and idling plays well past the first 100 ms of the GIF.
		PluginHost.show(view, 400);
		assertTrue(current() > 100);
		host.send(view, "stop");
		assertEquals("false", host.send(view, "running"));
		host.send(view, "reset");
		// reset starts again from the beginning and keeps playing, so after 32 ms the position is
		// still under 100.
		PluginHost.show(view, 32);
		assertEquals("true", host.send(view, "running"));
		assertTrue(current() < 100);
		host.plugin.Release();
	}

	@Test
	public void seekAndSpeedMoveThePosition() throws InterruptedException {
		// The delays of the three frames add up to 600 ms.
		assertEquals("600", host.send(view, "duration"));
		host.send(view, "stop");
		host.send(view, "seek:250");
		// While stopped the position holds, so 32 ms of drawing leaves it at 250.
		PluginHost.show(view, 32);
		assertEquals(250, current());
		host.send(view, "speed:2");
		host.send(view, "play");
		// At speed 2, 20 ms on the looper clock moves the position by 40, so 250 + 40 = 290.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		assertEquals(290, current());
	}

	@Test
	public void listenerAndTouchCallTheScriptBack() throws InterruptedException {
		host.send(view, "listener:done");
		host.send(view, "touch:tapped");
		// The touch callback fires at once on a click, while the listener fires only when playback
		// ends.
		view.performClick();
		assertEquals(List.of("tapped"), host.calls);
		// 2000 ms outlasts the 600 ms GIF, so playback stops and the position rests at the GIF's
		// full length.
		PluginHost.show(view, 2000);
		assertEquals(List.of("tapped", "done"), host.calls);
		assertEquals("false", host.send(view, "running"));
		assertEquals(600, current());
	}
}
