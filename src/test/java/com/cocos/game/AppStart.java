package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.PaymentBackend;

/**
 * The app's start: boots AppActivity under Robolectric against the payment backend stand-in, then
 * makes the script's calls listed in a file (one a line: class, static method, arguments; a
 * quoted argument may hold spaces), as the engine's script bridge would, and waits for the app's
 * work after each. The engine stand-in prints each message the script receives; the QQ share's
 * outcome is printed too. Activities the app opens are shown, and left with back once the app is
 * quiet, as a player who pays nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("app.calls", args[0]);
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PaymentBackend backend = PaymentBackend.Companion.start();
        System.setProperty("taptap.http.baseUrl", backend.getBaseUrl());
        try {
            opened.add(Robolectric.buildActivity(AppActivity.class).setup());
            settle();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("app.calls")))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    call(line);
                    settle();
                    ShadowLog.getLogsForTag("QqShare").forEach(log -> System.out.println("[share] " + log.msg));
                    ShadowLog.clear();
                }
            }
        } finally {
            backend.stop();
        }
    }

    private static void call(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        List<String> args = words.subList(2, words.size());
        for (Method method : Class.forName(words.get(0)).getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(words.get(1))
                    && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    values[i] = type == int.class ? Integer.valueOf(args.get(i))
                            : type == boolean.class ? Boolean.valueOf(args.get(i)) : args.get(i);
                }
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("< " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(line);
    }

    /** Runs the main thread and waits for background work until nothing moves; then leaves opened pages with back. */
    private void settle() throws InterruptedException {
        int quiet = 0;
        while (quiet < 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                System.out.println("[screen] " + next.getComponent().getShortClassName());
                opened.add(Robolectric.buildActivity(activityClass(next), next).setup());
                quiet = 0;
            } else if (++quiet == 20 && opened.size() > 1) {
                ActivityController<? extends Activity> top = opened.remove(opened.size() - 1);
                System.out.println("[back] " + top.get().getLocalClassName());
                top.get().onBackPressed();
                quiet = 0;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
