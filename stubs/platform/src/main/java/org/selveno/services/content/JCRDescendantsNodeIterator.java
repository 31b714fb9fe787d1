/* Stand-in of the platform: a node's descendants, depth first, entering only the nodes that the filter accepts. */
package org.selveno.services.content;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

public class JCRDescendantsNodeIterator implements Iterator<JCRNodeWrapper> {

    private final Predicate<JCRNodeWrapper> enterFilter;
    private final Deque<NodeIterator> stack = new ArrayDeque<>();

    public JCRDescendantsNodeIterator(JCRNodeWrapper node, Predicate<JCRNodeWrapper> enterFilter) throws RepositoryException {
        this.enterFilter = enterFilter;
        stack.push(node.getNodes());
    }

    @Override
    public boolean hasNext() {
        while (!stack.isEmpty() && !stack.peek().hasNext()) {
            stack.pop();
        }
        return !stack.isEmpty();
    }

    @Override
    public JCRNodeWrapper next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        JCRNodeWrapper next = (JCRNodeWrapper) stack.peek().nextNode();
        if (enterFilter.test(next)) {
            try {
                stack.push(next.getNodes());
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }
        return next;
    }
}
