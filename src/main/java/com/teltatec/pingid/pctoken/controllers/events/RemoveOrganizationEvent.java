/*
 * A "remove_organization" message that stores an organization's alias and name as values under the
 * "org_alias" and "org_name" keys when it is built. The getters read those same constants, which
 * keeps the writer and the readers using matching keys.
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class RemoveOrganizationEvent extends Message {

    private static final String KEY_ORG_ALIAS = "org_alias";
    private static final String KEY_ORG_NAME = "org_name";

    public RemoveOrganizationEvent(String orgAlias, String orgName) {
        super("remove_organization");

        addValue(KEY_ORG_ALIAS, orgAlias);
        addValue(KEY_ORG_NAME, orgName);
    }

    public String getOrgAlias() {
        return getValue(KEY_ORG_ALIAS);
    }

    public String getOrgName() {
        return getValue(KEY_ORG_NAME);
    }
}
