/*
 * Chooses the configuration that applies to a build variant, copies it, and turns its exclude
 * options into an exclusion manager.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VariantConfigurationUtil {

    private VariantConfigurationUtil() {
    }

    /**
     * Returns the first configuration, in the extension's order, whose filter matches, or an empty
     * Optional; list order decides between overlapping filters.
     */
    public static Optional<VariantConfiguration> determineVariantConfiguration(DynatraceExtension extension, String variantName) {
        List<VariantConfiguration> configList = extension.getOrderedConfigList();
        return configList.stream().filter(variantCfg -> matchesVariantFilter(variantCfg, variantName)).findFirst();
    }

    private static boolean matchesVariantFilter(VariantConfiguration variantConfiguration, String name) {
        String filter = variantConfiguration.getVariantFilter();
        if (filter == null) {
            return true;
        }
        // Invalid regex syntax makes Pattern.compile throw PatternSyntaxException.
        Pattern p = Pattern.compile(filter);
        Matcher m = p.matcher(name);
        // find accepts a match anywhere in the name, so filter "Debug" matches variant
        // "freeDebug".
        return m.find();
    }

    public static VariantConfiguration copy(VariantConfiguration variantConfiguration) {
        return new VariantConfiguration(variantConfiguration);
    }

    public static ExclusionManager generateExclusionManager(VariantConfiguration variantConfiguration) {
        ExcludeOptions excludeOptions = variantConfiguration.getExclude();

        return new ExclusionManager(excludeOptions.getClassLevelFilter(), excludeOptions.getMethodLevelFilter());
    }
}
