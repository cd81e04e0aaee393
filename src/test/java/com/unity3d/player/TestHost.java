package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Does Unity's part for the tests: starts the game activity, runs its frames, reads its messages. */
public final class TestHost {
    private TestHost() {
    }

    public static UnityPlayerActivity startGame() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the next task on the main looper alone, waiting for it if it is delayed. */
    public static void runNextTask() {
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** How many times Unity got this message, written "object.method(text)". */
    public static int count(String message) {
        return (int) UnityPlayer.messages.stream().filter(message::equals).count();
    }

    /** Robolectric keeps one class loader for a run: put the static state of these classes back. */
    public static void reset(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof AtomicReference) {
                    ((AtomicReference<?>) value).set(null);
                } else if (value instanceof AtomicInteger) {
                    ((AtomicInteger) value).set(0);
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    Class<?> kind = field.getType();
                    field.set(null, kind.isPrimitive() ? Array.get(Array.newInstance(kind, 1), 0) : null);
                }
            }
        }
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = null;
    }
}
