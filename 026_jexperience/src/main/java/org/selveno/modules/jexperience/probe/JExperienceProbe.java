/*
 * Reports a health status for the JExperience connections by checking each context server setting
 * returned by the config factory. Settings whose server is offline are collected by config key,
 * and the number still online picks the colour: red when none are online, green when all are, and
 * yellow for a mix, listing the offline keys. The component starts disabled and is switched on by
 * JExperienceProbeInitializer.
 */
package org.selveno.modules.jexperience.probe;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.modules.sam.Probe;
import org.selveno.modules.sam.ProbeSeverity;
import org.selveno.modules.sam.ProbeStatus;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Disabled by default, so it stays inactive unless the initializer finds the availability-manager
 * module and enables it.
 */
@Component(immediate = true, enabled = false)
public class JExperienceProbe implements Probe {

    private JExperienceConfigFactory jExperienceConfigFactory;

    @Reference
    public void setjExperienceConfigFactory(JExperienceConfigFactory jExperienceConfigFactory) {
        this.jExperienceConfigFactory = jExperienceConfigFactory;
    }

    @Override
    public ProbeStatus getStatus() {
        Collection<ContextServerSettings> contextServerSettings = jExperienceConfigFactory.getAllSettings();
        Set<String> listOfConfigKeyOnError = contextServerSettings.stream()
                .filter(setting -> !setting.getContextServerStatus().isContextServerOnline())
                .map(ContextServerSettings::getConfigKey).collect(Collectors.toSet());
        int numberOfJExperienceConfig = contextServerSettings.size();
        int numberOfJExperienceConfigInError = listOfConfigKeyOnError.size();
        // res is the number of online settings; for example, 3 settings with 1 offline give res 2,
        // which is neither 0 nor 3, so the yellow branch reports 1 in error out of 3.
        int res = numberOfJExperienceConfig - numberOfJExperienceConfigInError;
        // With no settings at all res is also 0, so an empty configuration reports red.
        if (res == 0) {
            return new ProbeStatus("All JExperience connection(s) are KO", ProbeStatus.Health.RED);
        } else if (res == numberOfJExperienceConfig) {
            return new ProbeStatus("All JExperience connection(s) are OK", ProbeStatus.Health.GREEN);
        } else {
            return new ProbeStatus(numberOfJExperienceConfigInError + " JExperience connection(s) in error out of "
                    + numberOfJExperienceConfig + ":  related to follow config key: " + listOfConfigKeyOnError, ProbeStatus.Health.YELLOW);
        }
    }

    @Override
    public String getName() {
        return "JExperienceConnections";
    }

    @Override
    public String getDescription() {
        return "JExperience connection(s) status to JCustomer";
    }

    @Override
    public ProbeSeverity getDefaultSeverity() {
        return ProbeSeverity.HIGH;
    }

    @Override
    public void setConfig(Map<String, Object> config) {
        Probe.super.setConfig(config);
    }

}
