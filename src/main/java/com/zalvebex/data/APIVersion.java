/*
 * Represents a dotted version number as int components, where a missing trailing component counts
 * as 0. compareTo returns the signed one-based index of the first component that differs, not just
 * -1, 0 or 1.
 */
package com.zalvebex.data;

import com.zalvebex.util.StringUtil;

import java.util.Arrays;

public class APIVersion implements Comparable {
    public final int[] versionComponents;

    public APIVersion(String version) {
        // Splits on literal dots through StringUtil, so "2.10.1" becomes {2, 10, 1}.
        this.versionComponents = StringUtil.toIntArray(version, "\\.");
    }

    public APIVersion(int... components) {
        if (components == null || components.length == 0) {
            throw new IllegalArgumentException("At least one version component must be specified");
        } else {
            this.versionComponents = components;
        }
    }

    public int compareTo(Object otherApiVersion) {
        int result = 0;
        // equals needs identical arrays, so 1.0 and 1.0.0 are not equal. For such a pair the loop
        // finds no differing component and the result stays 0.
        if (!this.equals(otherApiVersion)) {
            // Iterates over the longer length, so 1.0 vs 1.0.5 gives -3 and 1.0.5 vs 1.0 gives 3.
            for (int i = 0; i < Math.max(versionComponents.length, ((APIVersion) otherApiVersion).versionComponents.length); i++) {
                int thisComponent = getVersionComponent(i);
                int otherComponent = ((APIVersion) otherApiVersion).getVersionComponent(i);
                if (thisComponent > otherComponent) {
                    result = i + 1;
                    break;
                } else if (thisComponent < otherComponent) {
                    result = -(i + 1);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Indexes past the end yield 0; for example, {2, 1} at index 2 gives 0.
     */
    public int getVersionComponent(int index) {
        if (this.versionComponents.length > index) {
            return this.versionComponents[index];
        } else {
            return 0;
        }
    }

    public boolean equals(Object obj) {
        APIVersion other = (APIVersion) obj;
        return Arrays.equals(this.versionComponents, other.versionComponents);
    }

    public String toString() {
        return StringUtil.join(versionComponents, ".");
    }
}
