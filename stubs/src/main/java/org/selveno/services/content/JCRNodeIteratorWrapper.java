/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public class JCRNodeIteratorWrapper implements NodeIterator, Iterable<JCRNodeWrapper> {
    private final List<JCRNodeWrapper> nodes;
    private int position;

    public JCRNodeIteratorWrapper(List<JCRNodeWrapper> nodes) {
        this.nodes = nodes;
    }

    @Override
    public Node nextNode() {
        if (position >= nodes.size()) {
            throw new NoSuchElementException();
        }
        return nodes.get(position++);
    }

    @Override
    public Object next() {
        return nextNode();
    }

    @Override
    public boolean hasNext() {
        return position < nodes.size();
    }

    @Override
    public void skip(long skipNum) {
        position += (int) skipNum;
    }

    @Override
    public long getSize() {
        return nodes.size();
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public Iterator<JCRNodeWrapper> iterator() {
        return nodes.subList(position, nodes.size()).iterator();
    }
}
