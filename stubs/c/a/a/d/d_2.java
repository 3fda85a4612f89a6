// Stand-in for the zip library's entry input stream, kept under the shrunk name that the frame
// loaders use; it reads through net.lingala.zip4j.io.inputstream.ZipInputStream.
package c.a.a.d;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import java.io.IOException;
import java.io.InputStream;

public class d_2 extends InputStream {
	private final ZipInputStream in;

	public d_2(ZipInputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
