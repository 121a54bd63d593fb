/*
 * Hosts a GIF viewer plugin that its parent object drives through bundles whose "cmd" string names
 * the action. Init must run first: it stores the context and parent, finds the parent's
 * CallScript(Bundle) method, and works out the plugin directory and CPU family. CreateObject loads
 * the native libraries from that directory and builds a sized GifImageView. CallPlugin then steers
 * that view's GifDrawable. Failures are kept as text in sError for a later "getError", and the
 * click and completion listeners send a command back through the parent's CallScript.
 */
package com.evderia.plugins.user;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.reflect.Method;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifViewer {

	static public String TAG = "GifViewer";
	static public float VERSION = 1.0f;

	//Private vars.
	private Method m_callscript;
	private Object m_parent;
	private Context m_ctx;
	/**
	 * Holds "false" while the last operation succeeded, otherwise the exception's text.
	 */
	private String sError = "false";
    private String plgDir;
    private String cpuArch;
    /**
     * Set only once both native libraries have loaded, so they are loaded once per plugin object.
     */
    private boolean libLoaded = false;
	
	//Constructor
	public GifViewer()
	{
		Log.d(TAG, "Creating plugin object");
	}
	
	//Initialise plug-in.
	public void Init( Context ctx, Object parent )
	{
		try
		{
			Log.d(TAG, "Initialising plugin object");

			m_parent = parent;
			m_ctx = ctx;
			
			//Get method to call back scripts.
			Log.d(TAG, "Getting CallScript method");
			// If the parent has no public CallScript(Bundle), getMethod throws and the catch below
			// only logs it, leaving plgDir and cpuArch null as well.
			m_callscript = parent.getClass().getMethod("CallScript", Bundle.class);

            // CreateObject loads its native libraries from this directory, so Init must run before
            // CreateObject.
            plgDir = "/data/data/" + ctx.getPackageName() + "/app_Plugins/gifviewer";

            String arch = System.getProperty("os.arch");
            // Only the first three characters pick the family, and anything other than "mip", "x86" or
            // i386 to i686 counts as "arm". A name shorter than three characters throws here, and the
            // catch below then leaves cpuArch null.
            String cpu = arch.substring(0,3).toLowerCase();
            if( cpu.equals("mip") ) cpuArch = "mips";
            else if(cpu.matches("x86|i.8")) cpuArch = "x86";
            else cpuArch = "arm";

            // Only "64" in the name adds the suffix. For example, "aarch64" becomes "arm64" and
            // "x86_64" stays "x86_64".
            if(arch.contains("64")) cpuArch += cpuArch.equals("x86") ? "_64" : "64";
		}
		catch(Exception ex) { Log.e(TAG,  "Failed to Initialise plugin!", ex); }
	}
	
	//Call the JavaScript callback functions.
	private void CallScript(Bundle b)
	{
		// A failed invoke is only logged; the caller never sees it.
		try { m_callscript.invoke(m_parent, b); }
		catch(Exception ex) { Log.e(TAG, "Failed to call script function!", ex); }
	}
	
	//Execution function.
	public String CallPlugin(Bundle b)
	{
		// Without a view, only "getError", "getPlgDir", "getArch" and "GetVersion" return
		// anything; every view command returns null.
		return CallPlugin(b, null);
	}

    public String CallPlugin(Bundle b, Object obj)
    {
        // A missing "cmd" gives null, so the first equals below throws; the catch stores that as
        // the error.
        String cmd = b.getString("cmd");

        try
        {
            // let the user retrieve the last error after each operation
            if (cmd.equals("getError")) return sError;
            else sError = "false"; //reset error on each new operation

            // Both values come from Init and are null if Init failed before setting them.
            if(cmd.equals("getPlgDir")) return plgDir;
            if(cmd.equals("getArch")) return cpuArch;

            if(cmd.equals("GetVersion"))
            {
                String full = b.getString("p1");

                if("full".equals(full))
                    return "GifViewer DroidScript Plugin\nv" + VERSION + " - 2016 by Jordan Sample";
                else
                    return Float.toString(VERSION);
            }

            // Commands from here on need the view that CreateObject returned.
            if(obj == null) return null;

            GifImageView view = (GifImageView) obj;
            // A wrong object type throws ClassCastException, which ends up in sError. A view with
            // no drawable gives null, so every command below except "file" and "touch" throws and
            // records the error.
            GifDrawable gifDrawable = (GifDrawable) view.getDrawable();

            if(cmd.equals("file")) {
                String file = b.getString("p1");
                // On an unreadable file the old drawable stays in place and the exception text
                // goes to sError.
                try { view.setImageDrawable(new GifDrawable(file)); } catch(IOException e) { sError = "" + e; }
            }
            else if(cmd.equals("stop"))
                gifDrawable.stop();
            else if(cmd.equals("pause"))
                gifDrawable.pause();
            else if(cmd.equals("play"))
            {
                gifDrawable.stop();
                gifDrawable.start();
            }
            else if(cmd.equals("reset"))
            {
                gifDrawable.stop();
                gifDrawable.reset();
            }
            else if(cmd.equals("info")) return gifDrawable.toString();
            else if(cmd.equals("current")) return "" + gifDrawable.getCurrentPosition();
            else if(cmd.equals("duration")) return "" + gifDrawable.getDuration();
            else if(cmd.equals("running")) return gifDrawable.isRunning() ? "true" : "false";
            else if(cmd.equals("touch"))
            {
                String cb = b.getString("p1");
                view.setOnClickListener(new ClickCommandListener(cb));
            }
            else if(cmd.equals("speed"))
            {
                // Bundle.getFloat returns 0 when "p1" is missing or not a float.
                float speed = b.getFloat("p1");
                gifDrawable.setSpeed(speed);
            }
            else if(cmd.equals("seekable"))
            {
                boolean back = gifDrawable.canSeekBackward();
                boolean forward = gifDrawable.canSeekForward();

                // Reports "true" only when seeking works in both directions.
                return back && forward ? "true" : "false";
            }
            else if(cmd.equals("seek"))
            {
                // A missing "p1" seeks to 0 ms.
                int ms = b.getInt("p1");
                gifDrawable.seekTo(ms);
            }
            else if(cmd.equals("listener"))
            {
                String cb = b.getString("p1");
                gifDrawable.addAnimationListener(new AnimationCommandListener(cb));
            }

            
        }
        catch(Exception ex)
        {
            // The command's result is lost; the caller gets null and must ask "getError".
            sError = "" + ex;
        }

        // Reached by commands that have no output, by unknown commands and by failures.
        return null;
    }
	
	//Function to handle object creation.
	public Object CreateObject(Bundle b)
	{
		Object o = null;

        if(!libLoaded)
        {
            // The load calls sit outside the try, so a load error reaches the caller. libLoaded
            // stays false, and the next call tries again.
            System.load(plgDir + "/libpl_droidsonroids_gif.so");
            System.load(plgDir + "/libpl_droidsonroids_gif_surface.so");
            libLoaded = true;
        }

		String type = b.getString("type");

        try
        {
            // Any other type returns null without setting an error. A missing type throws, and the
            // catch logs and stores it.
            if(type.equals("GifImage")) o = CreateGifImage(b);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Plugin command failed!", ex);
            sError = "" + ex;
        }

		return o;
	}

    private Object CreateGifImage(Bundle b)
    {
        String file = b.getString("p1");
        // A missing size gives 0, which passes the -1 test below and sets that side to 0 pixels.
        float width = b.getFloat("p2");
        float height = b.getFloat("p3");

        GifImageView view = new GifImageView(m_ctx);

        try {
            view.setImageDrawable(new GifDrawable(file));
        } catch (IOException e) {
            sError = "" + e;
            // The view is dropped, and CreateObject passes the null back with the error in sError.
            return null;
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // -1 or less keeps WRAP_CONTENT; other values are truncated, so 120.7 becomes 120.
        if(width > -1) params.width = (int) width;
        if(height > -1) params.height = (int) height;

        view.setLayoutParams(params);

        return view;
    }

    //Function to handle cleanup.
	public void Release()
	{
	}

    //Runs the given script command when the view is clicked.
    class ClickCommandListener implements View.OnClickListener {
        private final String clickCommand;

        @Override
        public void onClick(View view)
        {
            Bundle b = new Bundle();
            b.putString("cmd", clickCommand);
            // The callback bundle carries only the command string, not the clicked view.
            CallScript(b);
        }

        ClickCommandListener(String cmd)
        {
            clickCommand = cmd;
        }
    }

    //Runs the given script command when the animation completes.
    class AnimationCommandListener implements AnimationListener{
        private final String completionCommand;

        @Override
        public void onAnimationCompleted(int loopNumber) {

            Bundle b = new Bundle();
            b.putString("cmd", completionCommand);
            CallScript(b);
        }

        AnimationCommandListener(String cmd)
        {
            completionCommand = cmd;
        }
    }
}
