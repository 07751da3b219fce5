/*
 * Reads resources from the classpath under /res/ with a .png suffix. It returns either an open
 * stream or the full contents as bytes, through a lazily created shared instance. loadingDisabled
 * makes loadBytes return null but does not affect openStream.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader {

    public static ResourceLoader getInstance() {
        if (instance == null)
            instance = new ResourceLoader();
        return instance;
    }

    public InputStream openStream(int mode, String name) {
        String path = buildPath(mode, name);
        // The leading '/' makes the lookup absolute, so the String class used for it does not
        // change the result.
        return path.getClass().getResourceAsStream(path);
    }

    public byte[] loadBytes(int mode, String name) {
        if (loadingDisabled)
            return null;
        String path = buildPath(mode, name);
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            // Reads in 1024-byte chunks until read returns 0 or less; a 2500-byte file is read as
            // 1024, 1024 and 452 bytes.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("loadRes error:").append(path).toString());
            return null;
        }
    }

    // The mode argument does not affect the path.
    public static String buildPath(int mode, String name) {
        // Example: name "ui_exit" becomes "/res/ui_exit.png".
        return new StringBuffer("/res/")
                .append(name)
                .append(".png")
                .toString();
    }

    private static ResourceLoader instance;
    public boolean loadingDisabled;

    {
        loadingDisabled = false;
    }
}
