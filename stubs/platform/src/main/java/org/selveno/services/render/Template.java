/* Stand-in of the platform: a resolved template of a page (its view, the template node, the next template of the chain). */
package org.selveno.services.render;

public class Template {

    public String view;
    public String node;
    public Template next;
    public String name;

    public Template(String view, String node, Template next, String name) {
        this.view = view;
        this.node = node;
        this.next = next;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + (next != null ? " > " + next : "");
    }
}
