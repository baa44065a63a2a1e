// Stand-in for the battle mod's move registry: the moves of stubs' data/moves.json with their
// types.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Moves {
    public static final Moves INSTANCE = new Moves();
    private final Map<String, MoveTemplate> byName = new HashMap<>();

    private Moves() {
        try (var reader = new InputStreamReader(Moves.class.getResourceAsStream("/data/moves.json"), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e ->
                    byName.put(e.getKey(), new MoveTemplate(e.getKey(), new ElementalType(e.getValue().getAsString()))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** By showdown id: "earthquake", "Earthquake" and "earth_quake" all find Earthquake. */
    public MoveTemplate getByName(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
    }

    public record MoveTemplate(String getName, ElementalType getElementalType) {
    }
}
