/*
 * Serializable holder for selected list IDs; the array is stored and returned as given, without
 * copying.
 */
package org.selveno.modules.mailchimp.sitesettings.model;

import java.io.Serializable;

public class ListsModel implements Serializable {
    String[] listIds;

    public String[] getListIds() {
        return listIds;
    }

    public void setListIds(String[] listIds) {
        this.listIds = listIds;
    }
}
