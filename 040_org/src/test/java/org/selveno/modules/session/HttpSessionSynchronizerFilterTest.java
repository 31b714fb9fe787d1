/*
 * The first test runs the synchronizer filter over a mock session that records each setAttribute,
 * with a chain that mutates one stored list. The second test wraps a MapSession in a
 * DistributedSession through a dynamic proxy that records the setAttribute calls reaching the
 * stored session. Both tests compare the recorded attribute names with the expected writes.
 */
package org.selveno.modules.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.session.ExpiringSession;
import org.springframework.session.MapSession;

/** Attributes changed in place are written back, and only those; the session wrapper lets such writes through. */
class HttpSessionSynchronizerFilterTest {

    @Test
    void writesBackOnlyAttributesChangedInPlace() throws Exception {
        List<String> written = new ArrayList<>();
        // An anonymous subclass logs each attribute name it is asked to set, then stores the value
        // as usual.
        MockHttpSession session = new MockHttpSession() {
            @Override
            public void setAttribute(String name, Object value) {
                written.add(name);
                super.setAttribute(name, value);
            }
        };
        ArrayList<String> cart = new ArrayList<>(List.of("book"));
        session.setAttribute("cart", cart);
        session.setAttribute("kept", new ArrayList<>(List.of("pen")));
        session.setAttribute("name", "alice");
        // Clearing the log leaves only the writes made while the filter runs.
        written.clear();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);

        // The chain adds to cart in place, leaves kept untouched, and never changes the string
        // name.
        new HttpSessionSynchronizerFilter().doFilter(request, new MockHttpServletResponse(),
                (req, resp) -> cart.add("lamp"));

        assertEquals(List.of("cart"), written);
    }

    @Test
    void sessionWrapperSkipsEqualImmutableValuesOnly() {
        List<String> written = new ArrayList<>();
        MapSession stored = new MapSession();
        DistributedSessionRepository.DistributedSession session = new DistributedSessionRepository.DistributedSession(
                (ExpiringSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {ExpiringSession.class}, (proxy, method, args) -> {
                            if (method.getName().equals("setAttribute")) {
                                written.add((String) args[0]);
                            }
                            return method.invoke(stored, args);
                        }));
        ArrayList<String> cart = new ArrayList<>();
        session.setAttribute("name", "alice");
        // Setting the same equal string again is expected to be skipped.
        session.setAttribute("name", "alice");
        session.setAttribute("cart", cart);
        // Setting the same list again is still expected to be written, since a mutable value may
        // have changed in place.
        session.setAttribute("cart", cart);

        assertEquals(List.of("name", "cart", "cart"), written);
    }
}
