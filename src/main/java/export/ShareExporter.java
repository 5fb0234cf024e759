package export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("SameParameterValue")
public class ShareExporter {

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

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileId);
            ArrayList<Uri> uris = new ArrayList<>();
            if (fileHtml != null) {
                uris.add(Uri.fromFile(fileHtml));
            }
            if (fileCsv != null) {
                uris.add(Uri.fromFile(fileCsv));
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, subject);

            if (uris.size() > 0) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            context.startActivity(Intent.createChooser(emailIntent, subject));
        }
    }
}
