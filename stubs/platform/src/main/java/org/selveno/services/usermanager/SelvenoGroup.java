/* Stand-in of the platform: a group of users. */
package org.selveno.services.usermanager;

public class SelvenoGroup {

    private final String groupname;

    public SelvenoGroup(String groupname) {
        this.groupname = groupname;
    }

    public String getGroupname() {
        return groupname;
    }
}
