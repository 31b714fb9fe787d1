/*
 * Wraps an experience node so that listing its children yields them reordered by a list of
 * resolved variant identifiers. getNodes copies every child into a list, sorts that list and
 * returns an iterator over the sorted copy, so the repository order is never changed.
 */
package org.selveno.modules.jexperience.filters.ssr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRNodeDecorator;

/**
 * An experience whose variants the context server ordered: its children come in that order, the variants it did
 * not resolve after them.
 */
public class SSRExperienceDecorator extends JCRNodeDecorator {

    /**
     * Variant identifiers in the wanted order; a child's index in this list is its sort key.
     */
    private final List<String> resolvedIds;

    public SSRExperienceDecorator(JCRNodeWrapper node, List<String> resolvedIds) {
        super(node);
        this.resolvedIds = resolvedIds;
    }

    /**
     * Comparator lambdas cannot throw checked exceptions, so a repository failure comes out of the
     * sort as an IllegalStateException.
     */
    private static String identifier(JCRNodeWrapper child) {
        try {
            return child.getIdentifier();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JCRNodeIteratorWrapper getNodes() throws RepositoryException {
        List<JCRNodeWrapper> children = new ArrayList<>();
        for (JCRNodeWrapper child : node.getNodes()) {
            children.add(child);
        }
        // List.sort is stable, and every unresolved child gets the same key, size(), so those
        // children keep their repository order after the resolved ones. With resolvedIds [b, a]
        // and children [a, c, b], the keys are a=1, c=2, b=0, which gives [b, a, c].
        children.sort(Comparator.comparingInt(child -> {
            int index = resolvedIds.indexOf(identifier(child));
            return index < 0 ? resolvedIds.size() : index;
        }));
        Iterator<JCRNodeWrapper> iterator = children.iterator();
        return new JCRNodeIteratorWrapper() {
            // Counts the nodes handed out so far; next and skip both go through nextNode, so they
            // advance it too.
            private long position;

            @Override
            public JCRNodeWrapper nextNode() {
                position++;
                return iterator.next();
            }

            @Override
            public void skip(long skipNum) {
                for (long i = 0; i < skipNum; i++) {
                    nextNode();
                }
            }

            @Override
            public long getSize() {
                return children.size();
            }

            @Override
            public long getPosition() {
                return position;
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                return nextNode();
            }
        };
    }
}
