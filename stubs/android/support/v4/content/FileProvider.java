// Stand-in for the support library's FileProvider: only getUriForFile, which PicPreview's share
// fallback calls.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
	/** The content:// Uri of the file under the authority. */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority)
				.path(file.getAbsolutePath()).build();
	}
}
