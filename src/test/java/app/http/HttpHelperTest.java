/*
 * Runs HttpHelper and ServerFetcher under Robolectric: ratings and a photo stored by put and
 * upload come back through get, a delete takes effect, an unknown playground raises ApiException,
 * and fetch falls through failing servers, showing a toast before it gives up.
 */
package app.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.photo.ServerFetcher;
import app.photo.UserIdentity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.prilelia.playgroundsmap.AppTestSupport;

import java.io.IOException;
import java.net.URLEncoder;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's HTTP layer against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private static final String REST = "https://playgroundsmap.example/PlaygroundsServer/rest/playgrounds/";

    /**
     * Reads a playground's JSON document; for an id the server does not know, get throws
     * ApiException.
     */
    private static JsonNode playground(String id) throws IOException {
        return new ObjectMapper().readTree(HttpHelper.get("https://playgroundsmap.example/pg/" + id + ".json"));
    }

    private static String newUser() throws IOException {
        return new ObjectMapper().readTree(HttpHelper.post(REST + "createuser", "{}")).get("id").getTextValue();
    }

    @Test
    public void storedRatingsAndPhotosComeBackThroughGet() throws IOException {
        // Building the playground id from a freshly created user id gives each run a playground
        // with no earlier ratings or photos.
        String u1 = newUser(), u2 = newUser(), pg = "node_" + u1;
        HttpHelper.put(REST + "ratings", "{\"userId\":\"" + u1 + "\",\"playgroundId\":\"" + pg + "\",\"rating\":2}");
        HttpHelper.put(REST + "ratings", "{\"userId\":\"" + u2 + "\",\"playgroundId\":\"" + pg + "\",\"rating\":5,\"description\":\"big slide\"}");
        int pk = AppTestSupport.uploadPhoto(pg, u2);

        JsonNode node = playground(pg);
        // The overall rating is the mean of the two stored ratings: (2 + 5) / 2 = 3.5.
        assertEquals(3.5, node.get("rating").getDoubleValue(), 1e-9);
        JsonNode rating = node.get("userRatings").get(1);
        assertEquals("big slide", rating.get("description").getTextValue());
        // The ah field must equal the SHA-256 hex of the playground id followed by the user id.
        assertEquals(UserIdentity.sha256Hex(pg + u2), rating.get("ah").getTextValue());
        assertEquals(pk, node.get("photos").get(0).get("pk").getIntValue());

        HttpHelper.delete(REST + "photo?pk=" + pk + "&userId=" + u2);
        assertEquals(0, playground(pg).get("photos").size());
    }

    @Test(expected = ApiException.class)
    public void unknownPlaygroundIsApiException() throws IOException {
        // The id is new, so the server answers 404, which reaches the test as ApiException.
        playground("node_" + newUser());
    }

    @Test
    public void fetchTriesNextServerAndGivesNullWhenAllFail() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(c);
        String failing = "https://z.overpass-api.de/none", unknownHost = "https://nowhere.example/";
        String query = "https://lz4.overpass-api.de/api/interpreter?data="
                + URLEncoder.encode("node[leisure=playground](52.5,13.3,52.6,13.5);out;", "utf-8");

        assertTrue(ServerFetcher.INSTANCE.fetch(analytics, c, failing, unknownHost, query).contains("Spielplatz Rosengarten"));
        // Toasts are posted to the main looper, so it must run idle before ShadowToast can see
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Server 2 failed, trying next server."));
        // With only the two failing URLs, fetch has nothing left to try and returns null.
        assertNull(ServerFetcher.INSTANCE.fetch(analytics, c, failing, unknownHost));
    }
}
