/* Stand-in for the plug-in's two native libraries: the build compiles it into both names in the
 * plug-in folder so that CreateObject's System.load works here; ShadowGifInfoHandle decodes. */
int gifviewer_native_stub;
