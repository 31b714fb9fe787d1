/*
 * Detects session attributes whose serialized content changed in place during a request and sets
 * them again so the session store sees the change. Before the chain runs, doFilterInternal reads
 * every attribute through attributesFromSession and turns each one into an MD5 digest of its Java
 * serialization with attributeHashesFrom. After the chain, in a finally block, it repeats this for
 * attributes that existed before and calls setAttribute with the same object wherever a digest
 * differs. Null values and instances of IMMUTABLE_CLASSES are never hashed, because such values
 * cannot change without a setAttribute call.
 */
package org.selveno.modules.session;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Servlet API filter whose goal is to force the synchronization of the user HTTP sessions when their content had
 * changed during the course of the request.
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 51)
public class HttpSessionSynchronizerFilter extends OncePerRequestFilter {

    /**
     * Entries are matched by exact runtime class name, so a subclass of a listed type is not
     * matched and gets hashed. SelvenoHazelcastSession.setAttribute reads this same set to decide
     * which writes it may skip.
     */
    public static final Set<String> IMMUTABLE_CLASSES = new HashSet<>(Arrays.asList(
            String.class.getName(),
            Character.class.getName(),
            Boolean.class.getName(),
            Integer.class.getName(),
            Byte.class.getName(),
            Short.class.getName(),
            Long.class.getName(),
            BigInteger.class.getName(),
            Float.class.getName(),
            Double.class.getName(),
            BigDecimal.class.getName(),
            Locale.class.getName(),
            Font.class.getName(),
            Color.class.getName(),
            UUID.class.getName(),
            URL.class.getName(),
            URI.class.getName(),
            Inet4Address.class.getName(),
            Inet6Address.class.getName(),
            InetSocketAddress.class.getName()
    ));

    @Override
    protected void initFilterBean() throws ServletException {
        super.initFilterBean();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        // getSession(false) keeps the filter from creating a session; with no session the snapshot
        // is empty and nothing is re-set afterwards.
        Map<String, byte[]> persistedAttributes = attributeHashesFrom(attributesFromSession(request.getSession(false)));

        try {
            filterChain.doFilter(request, response);
        } finally {
            // The session is looked up again because the chain may have created or invalidated it.
            HttpSession session = request.getSession(false);
            Map<String, Object> attributes = attributesFromSession(session);
            // Only names hashed before the request are kept. New attributes were already stored
            // through setAttribute, and attributes that were null or immutable before have no
            // digest to compare against.
            attributes.keySet().retainAll(persistedAttributes.keySet());
            Map<String, byte[]> modifiedAttributes = attributeHashesFrom(attributes);
            if (session != null) {
                for (Map.Entry<String, byte[]> modifiedAttribute : modifiedAttributes.entrySet()) {
                    String attributeName = modifiedAttribute.getKey();
                    byte[] modifiedAttributeHash = modifiedAttribute.getValue();
                    byte[] persistedAttributeHash = persistedAttributes.get(attributeName);
                    // Example: a list attribute holding one element gets a second element added in
                    // place, so its serialized bytes and therefore its digest differ, and it is
                    // written back.
                    if (!Arrays.equals(modifiedAttributeHash, persistedAttributeHash)) {
                        // Passing the same object back is the signal to store it;
                        // SelvenoHazelcastSession forwards it because the old value's class is not
                        // in IMMUTABLE_CLASSES.
                        session.setAttribute(attributeName, session.getAttribute(attributeName));
                    }
                }
            }
        }
    }

    /**
     * One digester serves every attribute because digest() resets it after each call, so each hash
     * covers one value only. A value that cannot be serialized makes writeObject throw an
     * IOException, which leaves this method; when that happens in the finally block, it replaces
     * any exception thrown by the chain.
     */
    protected Map<String, byte[]> attributeHashesFrom(Map<String, Object> attributes) throws IOException {

        // The immutable empty map is fine here because callers only read from the result.
        if (attributes.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, byte[]> attributeHashes = new HashMap<>();
        MessageDigest digester = DigestUtils.getMd5Digest();

        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            String attributeName = attribute.getKey();
            Object attributeValue = attribute.getValue();
            if (attributeValue != null && !IMMUTABLE_CLASSES.contains(attributeValue.getClass().getName())) {
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    // The buffered stream holds bytes until flushed, so the flush is required
                    // before toByteArray; without it the digest would cover incomplete data.
                    try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(bos))) {
                        oos.writeObject(attributeValue);
                        oos.flush();
                        attributeHashes.put(attributeName, digester.digest(bos.toByteArray()));
                    }
                }
            }
        }

        return attributeHashes;
    }

    /**
     * Copies the attributes into a new map so that the later retainAll on its key set never
     * removes anything from the session itself.
     */
    private Map<String, Object> attributesFromSession(HttpSession session) {
        if (session == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> attributes = new HashMap<>();
        Enumeration<String> enumerator = session.getAttributeNames();
        while (enumerator.hasMoreElements()) {
            String key = enumerator.nextElement();
            attributes.put(key, session.getAttribute(key));
        }

        return attributes;
    }
}
