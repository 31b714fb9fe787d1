/*
 * Orders forms by name ignoring case; identical or equal forms compare as 0, and a null on either
 * side gives -1.
 */
package org.selveno.modules.formfactory.webflow.model;

import java.util.Comparator;

public class CustomFormComparator implements Comparator<Form> {


    @Override
    public int compare(Form form1, Form form2) {
        if(form1==null || form2==null) {
            return -1;
        } else if(form1==form2) {
            return 0;
        } else if (form1.equals(form2)) {
            return 0;
        } else {
            return form1.getFormName().compareToIgnoreCase(form2.getFormName());
        }
    }


}
