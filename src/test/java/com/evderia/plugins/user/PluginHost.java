package com.evderia.plugins.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// The start: no host app is served, so this example plays the host's part under Robolectric.
// mvn -q test -Dtest=PluginHost -Dgif=FILE -Dcmds=CMD[:P1],...  (wait:MS and tap are the host's own)
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

	final GifViewer plugin = new GifViewer();
	final List<String> calls = new ArrayList<>();

	public void CallScript(Bundle b) {
		calls.add(b.getString("cmd"));
		System.out.println("CallScript: cmd = " + b.getString("cmd"));
	}

	View create(String file, float width, float height) {
		Bundle b = new Bundle();
		b.putString("type", "GifImage");
		b.putString("p1", new File(file).getAbsolutePath());
		b.putFloat("p2", width);
		b.putFloat("p3", height);
		return (View) plugin.CreateObject(b);
	}

	// Sends "cmd[:p1]": p1 as a float for speed, an int for seek, a string otherwise.
	String send(Object view, String command) {
		String[] part = command.split(":", 2);
		Bundle b = new Bundle();
		b.putString("cmd", part[0]);
		if (part.length < 2) { }
		else if (part[0].equals("speed")) b.putFloat("p1", Float.parseFloat(part[1]));
		else if (part[0].equals("seek")) b.putInt("p1", Integer.parseInt(part[1]));
		else b.putString("p1", part[1]);
		return plugin.CallPlugin(b, view);
	}

	// Draws the view and idles the main looper for ms in 16 ms steps, as a display does. Each step sleeps
	// 8 ms: the library's render thread waits in real time, then finds its time up on this clock.
	static void show(View view, long ms) throws InterruptedException {
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		for (long t = 0; t < ms; t += 16) {
			view.draw(canvas);
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			Thread.sleep(8);
		}
	}

	@Test
	public void run() throws InterruptedException {
		Activity activity = Robolectric.setupActivity(Activity.class);
		plugin.Init(activity, this);
		View view = create(System.getProperty("gif", "src/test/resources/three.gif"), -1, -1);
		if (view == null) { System.out.println("CreateObject -> null, getError -> " + send(null, "getError")); return; }
		activity.setContentView(view);
		for (String command : System.getProperty("cmds", "info").split(",")) {
			if (command.startsWith("wait:")) show(view, Long.parseLong(command.substring(5)));
			else if (command.equals("tap")) view.performClick();
			else {
				String result = send(view, command), error = send(view, "getError");
				command += " -> " + result + (error.equals("false") ? "" : ", getError -> " + error);
			}
			System.out.println(command);
		}
	}
}
