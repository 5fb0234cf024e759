/*
 * Writes report text to files in the app's external cache and offers them to other apps through a
 * share chooser. share calls writeCacheFile once for HTML and once for CSV. It turns each file
 * that was written into a FileProvider URI and attaches only those URIs to the intent.
 */
package export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("SameParameterValue")
public class ShareExporter {

    /**
     * Returns null without writing when the text is null or empty, or when writing fails. An
     * existing file with the same name is overwritten. getBytes() encodes with the platform
     * default charset.
     */
    private static File writeCacheFile(Context context, String fileName, String fileString) {
        FileOutputStream out = null;
        File file = null;

        if (fileString != null && fileString.length() != 0) {
            try {
                file = new File(context.getExternalCacheDir(), fileName);
                out = new FileOutputStream(file);
                out.write(fileString.getBytes());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            } finally {
                if (out != null) try { out.close(); } catch (IOException ignored) { }
            }
        }
        return file;
    }

    public static void share(Context context, String fileId,
                             String subject,
                             String dataHtml, String dataCsv) {
        if (context != null) {
            File fileHtml = writeCacheFile(context, fileId + ".html", dataHtml);
            File fileCsv = writeCacheFile(context, fileId + ".csv", dataCsv);

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The subject line is the file id, while the subject argument becomes both the message
            // body and the chooser title.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileId);
            // Other apps read the files through the app's FileProvider (a file: URI is refused from Android 7).
            String authority = context.getPackageName() + ".fileprovider";
            ArrayList<Uri> uris = new ArrayList<>();
            // getUriForFile throws IllegalArgumentException unless a provider with this authority
            // is declared and its paths cover the external cache directory.
            if (fileHtml != null) {
                uris.add(FileProvider.getUriForFile(context, authority, fileHtml));
            }
            if (fileCsv != null) {
                uris.add(FileProvider.getUriForFile(context, authority, fileCsv));
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, subject);

            // When neither file was written, the intent is still sent, carrying only text.
            if (uris.size() > 0) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            context.startActivity(Intent.createChooser(emailIntent, subject));
        }
    }
}
