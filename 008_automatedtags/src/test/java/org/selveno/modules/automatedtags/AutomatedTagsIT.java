package org.selveno.modules.automatedtags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.jcr.Value;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.automatedtags.service.AutomatedTagService;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.stubs.rekognition.RekognitionStandIn;

/** Images uploaded to the host as a user does, tagged by the rule, the batch job and the service on the stand-in. */
class AutomatedTagsIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;
    private static String auth;
    private static AutomatedTagService service;

    @BeforeAll
    static void site() throws Exception {
        int port = RekognitionStandIn.start(0).getAddress().getPort();
        System.setProperty("automated-tags.endpoint", "http://127.0.0.1:" + port);
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        String site = "<pics xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<files jcr:primaryType='nt:unstructured'/></pics>";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base + "/cms/render/default/en/sites.import.do"))
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(site))));
        service = BundleUtils.getOsgiService(AutomatedTagService.class, null);
    }

    private static int send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode();
    }

    private static void upload(String name, byte[] content, String type) throws Exception {
        assertEquals(201, send(HttpRequest.newBuilder(URI.create(base + "/files/default/sites/pics/files/" + name))
                .header("Content-Type", type).PUT(HttpRequest.BodyPublishers.ofByteArray(content))));
    }

    /** A PNG picture of one colour, with a white band covering the given share of its rows. */
    private static byte[] png(Color colour, int whiteRows) throws Exception {
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, 10, 10);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 10, whiteRows);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<String> tags(String name) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper node = session.getNode("/sites/pics/files/" + name);
            List<String> tags = new ArrayList<>();
            if (node.hasProperty("j:tagList")) {
                for (Value value : node.getProperty("j:tagList").getValues()) {
                    tags.add(value.getString());
                }
            }
            return tags;
        });
    }

    private static List<String> awaitTags(String name) throws Exception {
        for (int i = 0; i < 100 && tags(name).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return tags(name);
    }

    private static String identifier(String name) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(
                session -> session.getNode("/sites/pics/files/" + name).getIdentifier());
    }

    @Test
    void addedImageIsTaggedAndOtherFilesAreNot() throws Exception {
        upload("red.bin", png(Color.RED, 0), "application/octet-stream");
        upload("red.png", png(Color.RED, 0), "image/png");
        assertEquals(List.of("Red"), awaitTags("red.png"));
        assertEquals(List.of(), tags("red.bin"));
    }

    @Test
    void batchJobTagsTheListedImagesWithTheConfiguredConfidence() throws Exception {
        upload("blue.data", png(Color.BLUE, 0), "application/octet-stream");
        upload("green.data", png(Color.GREEN, 4), "application/octet-stream");
        assertTrue(service.launchTagImagesJob(List.of("/sites/pics/files/blue.data", "/sites/pics/files/green.data")));
        assertEquals(List.of("Blue"), awaitTags("blue.data"));
        // One save ends the job: green, only 60% green, stays below the configured 95% confidence.
        assertEquals(List.of(), tags("green.data"));
    }

    @Test
    void tagsForNodeAnswersTheLabelsWithoutTagging() throws Exception {
        upload("yellow.data", png(Color.YELLOW, 0), "application/octet-stream");
        assertEquals(List.of("Yellow"), service.tagsForNode(identifier("yellow.data")).getLabels());
        assertEquals(List.of(), tags("yellow.data"));
    }

    @Test
    void aFileThatIsNoImageIsRefused() throws Exception {
        upload("notes.data", "not a picture".getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        AutomatedTagException refused = assertThrows(AutomatedTagException.class,
                () -> service.tagNode(identifier("notes.data")));
        assertTrue(refused.getMessage().contains("unsupported image format"), refused.getMessage());
    }
}
