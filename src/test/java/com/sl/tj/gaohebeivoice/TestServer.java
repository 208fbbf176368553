/*
 * Keeps one StubServer per test JVM in static fields. start creates it with a temporary file
 * folder and sets AppGlobals.serverUrl on the first call, and reuses it after that. The other
 * helpers send requests through the app's own client, make Robolectric resolve intents and pump
 * the main looper.
 */
package com.sl.tj.gaohebeivoice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sl.tj.gaohebeivoice.Data.Request.AnswerRequest;
import com.sl.tj.gaohebeivoice.Data.Request.AnswerRequestModel;
import com.sl.tj.gaohebeivoice.Data.Result.BaseNewComResult;
import com.sl.tj.gaohebeivoice.Network.ApiRetrofit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.AppGlobals;

/** The server stand-in for this test JVM, with the server setting pointed at it. */
public final class TestServer {
    public static StubServer server;
    public static File root;

    public static StubServer start() throws IOException {
        if (server == null) {
            root = Files.createTempDirectory("server").toFile();
            server = StubServer.start(root);
            AppGlobals.serverUrl = server.url();
        }
        // Cleared on every call, so an expiry that one test switched on does not carry into the
        // next.
        server.expired = false;
        return server;
    }

    /** Asks a question in a session (-1: a new one) through the app's API, as the main screen does. */
    public static BaseNewComResult<String> ask(int sessionId, String question, String voiceUrl) {
        AnswerRequest request = new AnswerRequest(new AnswerRequestModel(question, voiceUrl));
        request.setSession_id(sessionId);
        // Blocks until the first reply arrives; an error from the call is thrown here instead.
        return ApiRetrofit.getInstance().GetAnswerData(request).toBlocking().first();
    }

    /** Installs an app that answers the action (for the MIME type, when one is given), as a viewer or a camera would. */
    public static void installApp(Context context, String action, String mimeType) throws IntentFilter.MalformedMimeTypeException {
        ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents match only filters in the DEFAULT category, so without it the
        // installed app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Runs the main looper, its delayed messages too, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Checked before each pass, so a condition that is already true returns at once
            // without running the looper at all.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the looper's clock 100 ms but sleeps only 10 ms of real time, so
            // delayed messages fire sooner than they would on a device; the sleep lets background
            // threads, such as network calls, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
