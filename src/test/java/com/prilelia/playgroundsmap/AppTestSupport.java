package com.prilelia.playgroundsmap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import app.photo.UserIdentity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.codehaus.jackson.map.ObjectMapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app as a user and the device do: grants permissions, starts the map screen and waits
 * for background work (threads, AsyncTask, OkHttp, Picasso, Glide) to reach the main looper.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Idles the main looper, 20 ms of device time a turn (delayed work such as Picasso's batched
     * delivery comes due only as the clock runs), until the condition holds; fails after 20 seconds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /** Takes the network down (every connection fails, as on a device without one) or brings it back. */
    static void network(boolean up) {
        ProxySelector.setDefault(up ? DIRECT : new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", 1)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /** Starts MapsActivity with the given permissions granted and lets its first screen settle. */
    static MapsActivity startMaps(String... granted) {
        // A new process: no selection or visited list cached in static fields by earlier tests.
        try {
            for (Field f : new Field[]{MapsActivity.class.getDeclaredField("selectedPlayground"),
                    UserIdentity.class.getDeclaredField("visitedPlaygrounds")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        // A device makes the manifest's content providers at app start, Robolectric only on the
        // first look-up; Picasso.get() needs its provider.
        app.getContentResolver().getType(Uri.parse("content://" + app.getPackageName() + ".com.squareup.picasso"));
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Stores a small JPEG as the user's photo of the playground on the stand-in server; returns its pk. */
    public static int uploadPhoto(String playgroundId, String userId) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Request post = new Request.Builder().url("https://playgroundsmap.example/PlaygroundsServer/rest/playgrounds/photo?playgroundId="
                + playgroundId + "&userId=" + userId).post(RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray())).build();
        try (Response r = new OkHttpClient().newCall(post).execute()) {
            return new ObjectMapper().readTree(r.body().string()).get("screenshotPk").getIntValue();
        }
    }
}
