/*
 * Shows the cloud-backend client library com.calralix.cloud.mb at work: it starts the stand-in
 * backend (stubs/host/stub/backend/BackendServer.java) on 127.0.0.1, points the library at it,
 * signs up a user, saves, queries and fetches an object, uploads and downloads a file, and prints
 * what came back. It runs on Robolectric as a JUnit class (the library needs an Android context):
 *
 *     mvn -B -q test -Dtest=CloudExample
 */
package example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.calralix.cloud.mb.NCMB;
import com.calralix.cloud.mb.NCMBFile;
import com.calralix.cloud.mb.NCMBObject;
import com.calralix.cloud.mb.NCMBQuery;
import com.calralix.cloud.mb.NCMBUser;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CloudExample {

    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer("exampleAppKey", "exampleClientKey");
        server.start();
        try {
            NCMB.apiBaseUrl = server.url();
            NCMB.initialize(RuntimeEnvironment.getApplication(), "exampleAppKey", "exampleClientKey");
            NCMB.responseValidationFlag = true;  // check the backend's response signatures too
            System.out.println("backend: " + server.url());

            NCMBUser user = new NCMBUser();
            user.setUsername("tama");
            user.setPassword("secret");
            user.signUp();
            System.out.println("signed up: " + user.getObjectId() + ", current user "
                    + NCMBUser.getCurrentUser().getUsername());

            NCMBObject score = new NCMBObject("Score");
            score.put("player", "tama");
            score.put("points", 120);
            score.put("badges", Arrays.asList("first", "fast"));
            score.save();
            score.increment("points", 30);
            score.save();
            System.out.println("saved: " + score.getObjectId() + " " + server.get("Score", score.getObjectId()));

            NCMBQuery<NCMBObject> query = NCMBQuery.getQuery("Score");
            List<NCMBObject> found = query.whereEqualTo("player", "tama").find();
            System.out.println("query found " + found.size() + ": points " + found.get(0).getInt("points"));

            NCMBObject fetched = NCMBObject.createWithoutData("Score", score.getObjectId());
            fetched.fetch();
            System.out.println("fetched: points " + fetched.getInt("points") + ", badges "
                    + fetched.getList("badges") + ", created " + fetched.getCreatedAt());

            new NCMBFile("hello.txt", "Hello from the cat game".getBytes(UTF_8)).save();
            byte[] data = new NCMBFile("hello.txt").getData();
            System.out.println("file hello.txt (" + server.fileInfo("hello.txt").getString("mimeType")
                    + "): " + new String(data, UTF_8));

            NCMBUser.logOut();
            System.out.println("logged out, current user " + NCMBUser.getCurrentUser());
        } finally {
            server.stop();
            NCMB.apiBaseUrl = "https://mb.api.cloud.calralix.com";
            NCMB.responseValidationFlag = false;
        }
    }
}
