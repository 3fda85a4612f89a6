// Stand-in for the zip library's file header class, kept under the shrunk name that the frame
// loaders use; it wraps net.lingala.zip4j.model.FileHeader.
package c.a.a.e;

import net.lingala.zip4j.model.FileHeader;

public class f {
	public final FileHeader header;

	public f(FileHeader header) {
		this.header = header;
	}

	/** The entry's file name. */
	public String k() {
		return header.getFileName();
	}

	/** Whether the entry is a directory. */
	public boolean q() {
		return header.isDirectory();
	}
}
