/*
 * Holds one labelled form answer with its HTML id and its values as strings, in a shape JAXB can
 * marshal as a root element; the values come either as a ready list or read from JCR value
 * wrappers.
 */
package org.selveno.modules.formfactory.api.model;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.xml.bind.annotation.XmlRootElement;

import org.selveno.services.content.JCRValueWrapper;

@XmlRootElement
public class ResultData {

    private String label;
    private String htmlId;
    private List<String> values = new ArrayList<>();

    public ResultData() {
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later changes to that list show
     * here.
     */
    public ResultData(String label, String htmlId, List<String> values) {
        this.label = label;
        this.values = values;
        this.htmlId = htmlId;
    }

    /**
     * Reads each wrapper with getString(), falling back to its toString() on RepositoryException,
     * so the list gets one entry per wrapper, in input order.
     */
    public ResultData(String label, String htmlId, JCRValueWrapper[] values) {
        this.label = label;
        this.htmlId = htmlId;

        for (JCRValueWrapper value : values) {
            try {
                this.values.add(value.getString());
            } catch (RepositoryException e) {
                this.values.add(value.toString());
            }
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public String getHtmlId() {
        return htmlId;
    }

    public void setHtmlId(String htmlId) {
        this.htmlId = htmlId;
    }
}
