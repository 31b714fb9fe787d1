/*
 * Stand-in of the platform: URL rewriting with the rules the modules ship (urlrewritefilter configurations,
 * META-INF/urlrewrite*.xml on the class path). Inbound rules run in front of the host's servlets; outbound rules
 * rewrite the URLs the modules write.
 */
package org.selveno.services.seo.urlrewrite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.tuckey.web.filters.urlrewrite.Conf;
import org.tuckey.web.filters.urlrewrite.UrlRewriteWrappedResponse;
import org.tuckey.web.filters.urlrewrite.UrlRewriter;

public class UrlRewriteService {

    private final List<UrlRewriter> rewriters = new ArrayList<>();

    public UrlRewriteService() throws IOException {
        for (Resource rules : new PathMatchingResourcePatternResolver()
                .getResources("classpath*:META-INF/urlrewrite*.xml")) {
            Conf conf = new Conf(rules.getURL());
            if (!conf.isOk()) {
                throw new IllegalStateException("Invalid URL rewriting rules in " + rules.getURL());
            }
            rewriters.add(new UrlRewriter(conf));
        }
    }

    /** Runs the inbound rules; true when a rule answered the request (forwarded or redirected it). */
    public boolean rewriteInbound(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        for (UrlRewriter rewriter : rewriters) {
            if (rewriter.processRequest(request, response, chain)) {
                return true;
            }
        }
        return false;
    }

    public String rewriteOutbound(String url, HttpServletRequest request, HttpServletResponse response) {
        String rewritten = url;
        for (UrlRewriter rewriter : rewriters) {
            rewritten = new UrlRewriteWrappedResponse(response, request, rewriter).encodeURL(rewritten);
        }
        return rewritten;
    }
}
