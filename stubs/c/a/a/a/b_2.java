// Stand-in for the zip library's zip file class, kept under the shrunk name that the frame
// loaders use; it hands every call on to net.lingala.zip4j.ZipFile.
package c.a.a.a;

import c.a.a.d.d_2;
import c.a.a.e.f;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.IOException;

public class b_2 {
	private final ZipFile zipFile;

	public b_2(String path) {
		zipFile = new ZipFile(path);
	}

	/** Whether the archive is encrypted. */
	public boolean a() throws IOException {
		return zipFile.isEncrypted();
	}

	/** Sets the password. */
	public void b(String password) {
		zipFile.setPassword(password.toCharArray());
	}

	/** The header of the entry of that name, or null. */
	public f a(String fileName) throws IOException {
		FileHeader header = zipFile.getFileHeader(fileName);
		return header == null ? null : new f(header);
	}

	/** A stream of the entry's contents. */
	public d_2 a(f header) throws IOException {
		return new d_2(zipFile.getInputStream(header.header));
	}
}
