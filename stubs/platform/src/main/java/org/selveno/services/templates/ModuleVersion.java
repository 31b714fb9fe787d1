/* Stand-in of the platform: a module version ("1.13.0", "2.0.1-SNAPSHOT"), compared number by number. */
package org.selveno.services.templates;

import java.util.ArrayList;
import java.util.List;

public class ModuleVersion implements Comparable<ModuleVersion> {

    private final String version;
    private final List<Integer> numbers = new ArrayList<>();
    private final boolean snapshot;

    public ModuleVersion(String version) {
        this.version = version;
        this.snapshot = version.endsWith("-SNAPSHOT");
        String[] parts = version.replace("-SNAPSHOT", "").split("\\.");
        // major, minor and micro: a bundle's fourth part is its qualifier (a build time for a snapshot), not a number
        for (String part : java.util.Arrays.copyOf(parts, Math.min(parts.length, 3))) {
            numbers.add(Integer.parseInt(part.replaceAll("\\D.*", "").isEmpty() ? "0" : part.replaceAll("\\D.*", "")));
        }
    }

    @Override
    public int compareTo(ModuleVersion other) {
        for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
            int a = i < numbers.size() ? numbers.get(i) : 0;
            int b = i < other.numbers.size() ? other.numbers.get(i) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return Boolean.compare(other.snapshot, snapshot);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModuleVersion && compareTo((ModuleVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        return numbers.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
