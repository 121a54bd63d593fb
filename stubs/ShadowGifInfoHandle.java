// Stand-in for the GIF library's native decoder, built for Android devices: a Robolectric shadow of the native
// methods of GifInfoHandle that the plug-in reaches, decoding with javax.imageio, timed by SystemClock.uptimeMillis().
package stubs;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
public class ShadowGifInfoHandle {

	// An open GIF; the time spent on a frame is in the GIF's ms, and saved keeps it while stopped.
	static class Gif {
		int width, height, loops = 1, index, loop, duration;
		int[][] frames;
		int[] delays;
		long start, saved = -1;
		float speed = 1;
		boolean fresh = true; // renderFrame draws the current frame anew
	}

	private static final List<Gif> GIFS = new Vector<>();

	private static Gif gif(long handle) {
		return GIFS.get((int) handle - 1);
	}

	@Implementation
	protected static long openFile(String path, boolean justDecodeMetaData) throws IOException {
		Gif g = new Gif();
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(in);
			IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
					"LogicalScreenDescriptor");
			g.width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
			g.height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
			g.frames = new int[reader.getNumImages(true)][];
			g.delays = new int[g.frames.length];
			BufferedImage canvas = new BufferedImage(g.width, g.height, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < g.frames.length; i++) {
				Object meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode at = node(meta, "ImageDescriptor"), control = node(meta, "GraphicControlExtension"),
						app = node(meta, "ApplicationExtension");
				// Each frame is drawn over the frames before it whatever its disposal method,
				// whereas the library's decoder honours GIF disposal.
				canvas.createGraphics().drawImage(reader.read(i), Integer.parseInt(at.getAttribute("imageLeftPosition")),
						Integer.parseInt(at.getAttribute("imageTopPosition")), null);
				g.frames[i] = canvas.getRGB(0, 0, g.width, g.height, null, 0, g.width);
				g.duration += g.delays[i] = control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
				if (app != null && app.getAttribute("applicationID").equals("NETSCAPE")) {
					byte[] data = (byte[]) app.getUserObject();
					g.loops = (data[1] & 0xff) | (data[2] & 0xff) << 8;
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new IOException("Cannot read GIF file " + path, e);
		}
		synchronized (GIFS) {
			GIFS.add(g);
			return GIFS.size();
		}
	}

	private static IIOMetadataNode node(Object root, String name) {
		return (IIOMetadataNode) ((IIOMetadataNode) root).getElementsByTagName(name).item(0);
	}

	private static long elapsed(Gif g, long now) {
		return g.saved >= 0 ? g.saved : (long) ((now - g.start) * g.speed);
	}

	private static void setElapsed(Gif g, long elapsed, long now) {
		g.start = now - (long) (elapsed / g.speed);
		if (g.saved >= 0) g.saved = elapsed;
	}

	private static long timeLeft(Gif g, long now) {
		return (long) ((g.delays[g.index] - elapsed(g, now)) / g.speed);
	}

	private static void draw(Gif g, Bitmap bitmap) {
		bitmap.setPixels(g.frames[g.index], 0, g.width, 0, 0, g.width, g.height);
	}

	@Implementation
	protected static long renderFrame(long handle, Bitmap bitmap) {
		Gif g = gif(handle);
		long now = SystemClock.uptimeMillis();
		if (!g.fresh) {
			long left = timeLeft(g, now);
			if (left > 0) return left;
			if (g.index + 1 < g.frames.length) g.index++;
			else if (g.loops == 0 || g.loop + 1 < g.loops) { g.index = 0; g.loop++; }
			else { g.saved = g.delays[g.index]; return -1; }
		}
		g.fresh = false;
		g.start = now;
		draw(g, bitmap);
		return timeLeft(g, now);
	}

	@Implementation
	protected static boolean reset(long handle) {
		Gif g = gif(handle);
		g.index = g.loop = 0;
		g.saved = -1;
		g.start = SystemClock.uptimeMillis();
		g.fresh = true;
		return true;
	}

	@Implementation
	protected static void saveRemainder(long handle) {
		Gif g = gif(handle);
		g.saved = Math.min(g.delays[g.index], elapsed(g, SystemClock.uptimeMillis()));
	}

	@Implementation
	protected static long restoreRemainder(long handle) {
		Gif g = gif(handle);
		long now = SystemClock.uptimeMillis();
		setElapsed(g, elapsed(g, now), now);
		g.saved = -1;
		return Math.max(0, timeLeft(g, now));
	}

	@Implementation
	protected static void setSpeedFactor(long handle, float factor) {
		Gif g = gif(handle);
		long now = SystemClock.uptimeMillis(), elapsed = elapsed(g, now);
		g.speed = factor;
		setElapsed(g, elapsed, now);
	}

	@Implementation
	protected static void seekToTime(long handle, int position, Bitmap bitmap) {
		Gif g = gif(handle);
		g.index = 0;
		long rest = position;
		while (g.index + 1 < g.delays.length && rest >= g.delays[g.index]) rest -= g.delays[g.index++];
		setElapsed(g, Math.min(rest, g.delays[g.index]), SystemClock.uptimeMillis());
		g.fresh = false;
		draw(g, bitmap);
	}

	@Implementation
	protected static int getCurrentPosition(long handle) {
		Gif g = gif(handle);
		long position = Math.min(g.delays[g.index], elapsed(g, SystemClock.uptimeMillis()));
		for (int i = 0; i < g.index; i++) position += g.delays[i];
		return (int) position;
	}

	@Implementation protected static int getDuration(long handle) { return gif(handle).duration; }
	@Implementation protected static int getWidth(long handle) { return gif(handle).width; }
	@Implementation protected static int getHeight(long handle) { return gif(handle).height; }
	@Implementation protected static int getNumberOfFrames(long handle) { return gif(handle).frames.length; }
	@Implementation protected static int getCurrentFrameIndex(long handle) { return gif(handle).index; }
	@Implementation protected static int getCurrentLoop(long handle) { return gif(handle).loop; }
	@Implementation protected static void free(long handle) { GIFS.set((int) handle - 1, null); }
}
