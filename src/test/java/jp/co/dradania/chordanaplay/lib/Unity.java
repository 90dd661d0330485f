package jp.co.dradania.chordanaplay.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: reads the messages that Unity's stand-in prints, and waits for the program's
 * threads while the main looper runs.
 */
public final class Unity {
    private static final String PREFIX = "UnitySendMessage ";
    private static final List<String> messages = new ArrayList<>();
    private static boolean recording;

    /** Starts keeping every message printed from now on. */
    public static synchronized void record() {
        messages.clear();
        if (!recording) {
            recording = true;
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                private final StringBuilder line = new StringBuilder();

                @Override
                public void write(int b) {
                    out.write(b);
                    if (b == '\n') {
                        String s = line.toString();
                        line.setLength(0);
                        if (s.startsWith(PREFIX)) {
                            synchronized (Unity.class) {
                                messages.add(s.substring(PREFIX.length()));
                            }
                        }
                    } else {
                        line.append((char) b);
                    }
                }
            }, true));
        }
    }

    /**
     * Starts the activity as the device does. The singletons live on from test to test while each
     * test gets new app folders, so the internal songs that SongListManager copied at its first
     * start are copied again, as they stay on a device.
     */
    public static ChordanaPlayActivity start() throws IOException {
        record();
        ChordanaPlayActivity activity = Robolectric.buildActivity(ChordanaPlayActivity.class).setup().get();
        try (InputStream in = activity.getAssets().open("InternalSongsData.bin");
             OutputStream out = activity.openFileOutput("InternalSongsData.bin", Context.MODE_PRIVATE)) {
            out.write(in.readAllBytes());
        }
        return activity;
    }

    /** The messages so far as "Object.Method arg". */
    public static synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    public static synchronized void clear() {
        messages.clear();
    }

    /** True once a message starting with "Object.Method arg" was sent, waiting up to 5 s. */
    public static boolean sent(String message) {
        return await(() -> messages().stream().anyMatch(m -> m.startsWith(message)));
    }

    /** Waits up to 5 s for the condition, running the main looper and its clock meanwhile. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
