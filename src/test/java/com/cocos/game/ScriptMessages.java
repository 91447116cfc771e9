package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Collects what the engine stand-in prints for the script while a test runs. */
class ScriptMessages implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    ScriptMessages() {
        System.setOut(new PrintStream(printed, true));
    }

    /** The script's messages so far, each as "type message", after the main thread has run. */
    List<String> get() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("[script] ")) {
                messages.add(line.substring("[script] ".length()));
            }
        }
        return messages;
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
