// Stand-in for the user's cloud storage account, whose sign-in can't be had in this build: it
// keeps each file it is given in the app's files, under cloud/upload or cloud/backup.
package polis.app.callrecorder.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CloudStore {

    public static void put(Context context, String folder, File file) throws IOException {
        File target = new File(context.getFilesDir(), "cloud/" + folder + "/" + file.getName());
        target.getParentFile().mkdirs();
        InputStream in = new FileInputStream(file);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
