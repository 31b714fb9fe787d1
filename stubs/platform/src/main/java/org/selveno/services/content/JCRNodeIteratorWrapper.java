/* Stand-in of the platform: a node iterator that yields platform nodes and serves for-each loops. */
package org.selveno.services.content;

import java.util.Iterator;

import javax.jcr.NodeIterator;

public interface JCRNodeIteratorWrapper extends NodeIterator, Iterable<JCRNodeWrapper> {

    @Override
    JCRNodeWrapper nextNode();

    @Override
    @SuppressWarnings("unchecked")
    default Iterator<JCRNodeWrapper> iterator() {
        return (Iterator<JCRNodeWrapper>) (Iterator<?>) this;
    }
}
