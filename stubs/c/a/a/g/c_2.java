// Stand-in for the zip library's unzip helper, kept under the shrunk name that the frame loaders
// use; it hands on to net.lingala.zip4j.util.UnzipUtil.
package c.a.a.g;

import c.a.a.e.f;
import net.lingala.zip4j.util.UnzipUtil;

import java.io.File;

public class c_2 {
	/** Applies the entry's file attributes and time to the file. */
	public static void a(f header, File file) {
		UnzipUtil.applyFileAttributes(header.header, file);
	}
}
