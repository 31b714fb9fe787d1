/*
 * Holds one jx:ssrExperience tag found in the parsed HTML: the id from its id attribute, the tag's
 * element, and the Experience loaded for that node. The renderer searches the element for variants
 * and strips its tags.
 */
package org.selveno.modules.jexperience.filters.ssr;

import net.htmlparser.jericho.Element;

import org.selveno.modules.jexperience.api.experiences.Experience;

class SSRExperience {
    private final String uuid;
    private final Element htmlElement;
    private final Experience experience;

    SSRExperience(String uuid, Element htmlElement, Experience experience) {
        this.uuid = uuid;
        this.htmlElement = htmlElement;
        this.experience = experience;
    }

    public String getUuid() {
        return uuid;
    }

    public Element getHtmlElement() {
        return htmlElement;
    }

    public Experience getExperience() {
        return experience;
    }
}
