// Stand-in for the battle mod's elemental type.
package com.cobblemon.mod.common.api.types;

import java.util.Locale;

public record ElementalType(String getName) {
    public String showdownId() {
        return getName.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getName;
    }
}
