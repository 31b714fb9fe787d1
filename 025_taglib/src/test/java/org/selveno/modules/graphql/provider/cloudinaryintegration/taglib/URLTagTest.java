/*
 * Imports two sites into the shared host through its HTTP import endpoint, then runs the
 * Cloudinary URL tag the way a JSP container would. The tag class and its attribute names are read
 * from the module's TLD. Attributes are set as bean properties, and the tag writes into a mock
 * page whose response body becomes the result. The tag's node comes from a system session on the
 * default workspace. One test checks built image URLs; the other checks placeholder paths for a
 * non-image node and for the bare site.
 */
package org.selveno.modules.graphql.provider.cloudinaryintegration.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.servlet.jsp.tagext.SimpleTag;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The Cloudinary URL tag on content of the host, run as a JSP container runs it from the module's TLD. */
class URLTagTest {

    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        // HTTP Basic authentication: the root user and the host's root password, joined by a colon
        // and Base64-encoded.
        String auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // A site holding only a files/images folder with one image node, with no other properties;
        // the last test expects its image to give the not-found placeholder.
        String bare = "<bare xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:jmix='http://www.selveno.org/jcr/mix/1.0'"
                + " jcr:primaryType='jnt:virtualsite'><files jcr:primaryType='nt:unstructured'><images"
                + " jcr:primaryType='nt:unstructured'><a.png jcr:primaryType='jnt:file' jcr:mixinTypes='jmix:image'>"
                + "<jcr:content jcr:primaryType='nt:resource' jcr:mimeType='image/png' jcr:data='iVBORw=='/>"
                + "</a.png></images></files></bare>";
        // The example site is imported first and the bare one second; if either import answers
        // anything but 200, this setup fails and so does every test in the class.
        for (String site : new String[] {Files.readString(Path.of("example/site.xml")), bare}) {
            assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                    + host.getPort() + "/cms/render/default/en/sites.import.do")).header("Authorization", auth)
                    .POST(HttpRequest.BodyPublishers.ofString(site)).build(), HttpResponse.BodyHandlers.ofString())
                    .statusCode());
        }
    }

    /** What the page prints for <cloudinary:url node="${node}" .../> with the given attributes. */
    private static String render(String path, Map<String, String> attributes) throws Exception {
        Element tld;
        try (InputStream in = URLTag.class.getResourceAsStream("/META-INF/cloudinary-integration.tld")) {
            tld = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        // Only the first tag in the TLD is used, and the name check confirms that it is the url
        // tag before its class is instantiated.
        Element tag = (Element) tld.getElementsByTagName("tag").item(0);
        assertEquals("url", tag.getElementsByTagName("name").item(0).getTextContent());
        // The handler is created from the class name the TLD gives, through its no-argument
        // constructor, and then gets the mock page as its JSP context.
        SimpleTag handler = (SimpleTag) Class.forName(tag.getElementsByTagName("tag-class").item(0).getTextContent())
                .getDeclaredConstructor().newInstance();
        MockPageContext page = new MockPageContext();
        handler.setJspContext(page);
        // The bean wrapper calls each attribute's setter and converts the string value to the
        // setter's type, much as a container does for tag attributes.
        BeanWrapperImpl bean = new BeanWrapperImpl(handler);
        NodeList declared = tag.getElementsByTagName("attribute");
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            bean.setPropertyValue("node", session.getNode(path));
            // Only attributes the TLD declares are set. A map key that the TLD does not declare is
            // ignored, and a declared attribute missing from the map keeps the handler's default.
            for (int i = 0; i < declared.getLength(); i++) {
                String name = ((Element) declared.item(i)).getElementsByTagName("name").item(0).getTextContent();
                if (attributes.containsKey(name)) {
                    bean.setPropertyValue(name, attributes.get(name));
                }
            }
            try {
                // The tag runs inside the session callback, so the node given to it is still
                // attached to an open session.
                handler.doTag();
                // The JSP writer must be flushed before reading, or buffered output would be
                // missing from the mock response.
                page.getOut().flush();
                return ((MockHttpServletResponse) page.getResponse()).getContentAsString().trim();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void imageNodeGetsItsCloudinaryUrl() throws Exception {
        // Width 400, crop fill and gravity auto__face come out as c_fill,f_auto,g_auto:face,w_400;
        // f_auto appears even though no format was passed.
        assertEquals("https://res.cloudinary.com/campus-space/image/upload/c_fill,f_auto,g_auto:face,w_400/v1/"
                + "web/halls/main-hall.jpg", render("/sites/campus/files/images/halls/main-hall.jpg",
                        Map.of("width", "400", "crop", "fill", "gravity", "auto__face")));
        // With no attributes, the URL carries a c_scale,f_auto,w_auto step followed by a
        // c_limit,w_2000 step.
        assertEquals("https://res.cloudinary.com/campus-space/image/upload/c_scale,f_auto,w_auto/c_limit,w_2000/v1/"
                + "web/halls/main-hall.jpg", render("/sites/campus/files/images/halls/main-hall.jpg", Map.of()));
    }

    @Test
    void otherNodesAndUnsetSitesGetPlaceholderImages() throws Exception {
        // The site's home page is not an image node, so the tag prints the incorrect-node
        // placeholder rather than a Cloudinary URL.
        assertEquals("/modules/cloudinary-integration/img/incorrect-node.svg", render("/sites/campus/home", Map.of()));
        assertEquals("/modules/cloudinary-integration/img/image-not-found.svg",
                render("/sites/bare/files/images/a.png", Map.of()));
    }
}
