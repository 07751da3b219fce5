package app.game;

import java.io.File;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;

import org.hamcrest.Matcher;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class on the phone the game is made for. Once per JVM it starts MicroEmulator headless
 * as org.microemu.app.Headless does (memory RMS, 240x320 resizable device, MIDlet m.Main), waits until
 * the game's canvas is shown and pauses its frame loop, so tests step the frames themselves. The test
 * class is then loaded by the MIDlet class loader: it uses the game's own classes and reads resources
 * as the game does. JUnit (and this runner) stay with the parent loader.
 */
public class Emulator extends BlockJUnit4ClassRunner {

    /**
     * Shared by every test class in the JVM. Non-null means the emulator is already up.
     */
    static MIDletClassLoader loader;

    public Emulator(Class<?> test) throws Exception {
        super(load(test));
    }

    /**
     * Synchronized so that concurrent runners start the emulator only once.
     */
    static synchronized Class<?> load(Class<?> test) throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "m.Main"});
            loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
            // relaxed delegation would define second copies of JUnit and the emulator from the parent's jars
            loader.disableClassPreporcessing(Emulator.class);
            // Each class locates the jar of JUnit, Hamcrest or MicroEmulator, and every class in
            // those jars is excluded.
            for (Class<?> c : new Class<?>[] {Test.class, Matcher.class, Headless.class}) {
                try (JarFile jar = new JarFile(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        String n = e.getName();
                        if (n.endsWith(".class")) {
                            // Strips ".class" (6 characters) and turns the path into a name:
                            // "org/junit/Test.class" becomes "org.junit.Test".
                            loader.disableClassPreporcessing(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
            // Reached by reflection because m.Main lives in the MIDlet loader, not in this one.
            Canvas canvas = (Canvas) loader.loadClass("m.Main").getField("canvas").get(null);
            // Gives the MIDlet up to 200 × 50 ms, that is 10 s, to show its canvas.
            for (int i = 0; !canvas.isShown(); i++) {
                if (i == 200) {
                    throw new IllegalStateException("m.Main did not show its canvas");
                }
                Thread.sleep(50);
            }
            canvas.getClass().getMethod("hideNotify").invoke(canvas);
            Thread.sleep(300); // the loop sees the pause; then the last queued frame is painted
            canvas.serviceRepaints();
        }
        // Loading by name gives the MIDlet loader's copy, which sees the game's classes.
        return loader.loadClass(test.getName());
    }
}
