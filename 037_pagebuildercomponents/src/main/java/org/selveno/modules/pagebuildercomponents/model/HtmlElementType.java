package org.selveno.modules.pagebuildercomponents.model;

public enum HtmlElementType {
    /**
     * Plain HTML fragment.
     */
    HTML_FRAGMENT("HTML_FRAGMENT"),

    /**
     * HTML fragment that contains template area.
     */
    TEMPLATE_AREA("TEMPLATE_AREA"),

    /**
     * HTML fragment that contains template module.
     */
    TEMPLATE_MODULE("TEMPLATE_MODULE");

    private final String value;

    HtmlElementType(String val) {
        this.value = val;
    }

    /**
     * Each stored value equals its constant's name, so the string returned here can be passed back
     * to valueOf().
     */
    @Override
    public String toString() {
        return this.value;
    }
}
