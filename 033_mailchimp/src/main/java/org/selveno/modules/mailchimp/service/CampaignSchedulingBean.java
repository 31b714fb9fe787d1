/*
 * Lets a scheduled job be started via create and stopped via destroy, using the inherited
 * scheduling bean.
 */
package org.selveno.modules.mailchimp.service;

import org.selveno.services.scheduler.JobSchedulingBean;

public class CampaignSchedulingBean extends JobSchedulingBean {

    public void create() throws Exception {
        afterPropertiesSet();
    }

    public void destroy() throws Exception {
        unscheduleJob();
    }

}
