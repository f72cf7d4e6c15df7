package com.nordeto.exoalbumtop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.function.BooleanSupplier;

/** What the tests do in Android's place: run the services the app started, and wait for its threads. */
final class Host {
    private Host() {
    }

    @SuppressWarnings("unchecked")
    static IntentServiceController<? extends IntentService> buildIntentService(Intent intent) {
        try {
            return Robolectric.buildIntentService(
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs each service that was started, in order, until none is left; returns how many ran. */
    static int runStartedServices() {
        int count = 0;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;
                count++) {
            buildIntentService(next).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    /** Lets background work end and its results reach the main thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
