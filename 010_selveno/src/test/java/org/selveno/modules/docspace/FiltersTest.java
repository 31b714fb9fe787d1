/*
 * Drives the spaces' render filters in two ways: over real HTTP against the shared running host,
 * and by calling the selection filter directly on a mock request. The HTTP test checks a language
 * redirect, a plain render and a refused guest through their status codes. The direct test keeps
 * one mock session across two prepare calls, so the only thing that changes between them is the
 * main resource the filter sees.
 */
package org.selveno.modules.docspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.selveno.modules.docspace.DocspaceHost.SPACE;
import static org.selveno.modules.docspace.DocspaceHost.read;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.docspace.filters.LibrarySelectionFilter;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.usermanager.SelvenoUser;
import org.springframework.mock.web.MockHttpServletRequest;

/** The render filters of the spaces' pages. */
class FiltersTest {

    /**
     * Builds the URL from the shared host's port, the default workspace and the English locale, so
     * a redirect away from that locale shows up in the response. Passing null credentials sends no
     * Authorization header, which is how a guest is rendered.
     */
    private static HttpResponse<String> render(String credentials, String path) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + SelvenoHost.shared().getPort() + "/cms/render/default/en" + path + ".html"));
        if (credentials != null) {
            // Basic authentication sends the Base64 encoding of the 'user:password' text, encoded
            // as UTF-8 bytes.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // A new JDK client is made for each call. That client does not follow redirects by
        // default, so the test can read the 302 and its Location header itself.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pagesFollowTheUsersLanguage() throws Exception {
        read(session -> {
            // The preference is saved before the render, so the filter reads it from the stored
            // user node. The expected Location then has the locale segment changed from en to fr,
            // under a different path.
            session.getNode("/users/bob").setProperty("preferredLanguage", "fr");
            session.save();
            return null;
        });
        HttpResponse<String> page = render("bob:bob1234", SPACE);
        assertEquals(302, page.statusCode());
        assertEquals(List.of("http://127.0.0.1:" + SelvenoHost.shared().getPort()
                + "/cms/wsfactory/default/fr/sites/wsfaccess/marketing.html"), page.headers().allValues("Location"));
        // alice has no preferred language: the page renders
        assertEquals(200, render("alice:alice1234", SPACE).statusCode());
        // guests may not see the spaces
        assertEquals(500, render(null, SPACE).statusCode());
    }

    @Test
    void leavingAFolderResetsTheSelection() throws Exception {
        // The space's identifier is stored as the session's current parent. The first prepare call
        // therefore sees a resource under that same parent and keeps the selection.
        String space = read(session -> session.getNode(SPACE).getIdentifier());
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("selectedDocs", List.of("a", "b"));
        request.getSession().setAttribute("currentParent", space);
        LibrarySelectionFilter filter = new LibrarySelectionFilter();
        // The context wraps the mock request, so any attribute the filter changes lands in the
        // same HTTP session that the assertions read.
        RenderContext context = new RenderContext(request, null, new SelvenoUser("alice"));
        context.setMainResource(read(session -> new Resource(session.getNode(SPACE), "html", null, "page")));
        filter.prepare(context, context.getMainResource(), null);
        assertEquals(List.of("a", "b"), request.getSession().getAttribute("selectedDocs"));
        // The main resource becomes the notes child, which differs from the stored parent. The
        // second prepare call then removes the selection attribute entirely rather than emptying
        // the list.
        context.setMainResource(read(session -> new Resource(session.getNode(SPACE + "/notes"), "html", null,
                "page")));
        filter.prepare(context, context.getMainResource(), null);
        assertNull(request.getSession().getAttribute("selectedDocs"));
    }
}
