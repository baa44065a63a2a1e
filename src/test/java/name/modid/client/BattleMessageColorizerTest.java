/*
 * Exercises the colorizer's static registries. Moves, abilities, opponent names, status,
 * critical-hit, effectiveness and weather entries are registered first, then colorizeLineByParts
 * splits a line into sibling components. A matched name or move becomes its own coloured part and
 * the text between stays uncoloured. A line registered whole comes back as one coloured part, and
 * a line with no match gives null. The registries keep their entries between calls, so clearing
 * the opponent list changes how the same name is split afterwards.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class BattleMessageColorizerTest {
    /** Each part as text, with its colour when it has one. */
    private static String parts(Component line) {
        // Each sibling becomes [text] or [text colour], so one string checks both where the line
        // was cut and which parts were coloured.
        return line.getSiblings().stream()
                .map(p -> p.getStyle().getColor() == null ? "[" + p.getString() + "]" : "[" + p.getString() + " " + p.getStyle().getColor() + "]")
                .collect(Collectors.joining());
    }

    @Test
    void knownPartsTakeTheirColoursAndAnUnknownLineStaysPlain() {
        BattleMessageColorizer.registerMoveMetadata("Thunderbolt", "Electric");
        BattleMessageColorizer.registerAbilityMetadata("Intimidate", "intimidate");
        BattleMessageColorizer.registerOpponentPokemon("Gyarados");

        assertEquals("[Gyarados #FF5555][ used ][Thunderbolt #F8D030][ on Pikachu!]",
                parts(BattleMessageColorizer.colorizeLineByParts("Gyarados used Thunderbolt on Pikachu!")));
        assertEquals("[The opposing ][Gyarados #FF5555][ has ][Intimidate #FFAA00][!]",
                parts(BattleMessageColorizer.colorizeLineByParts("The opposing Gyarados has Intimidate!")));
        // a name inside another word is not a part
        assertNull(BattleMessageColorizer.colorizeLineByParts("Gyaradosaur waits."));
        assertNull(BattleMessageColorizer.colorizeLineByParts("Nothing happened."));

        // With Gyarados no longer an opponent it is not a part, so it joins the plain text before
        // the move: [Gyarados used ].
        BattleMessageColorizer.clearOpponentPokemon();
        assertEquals("[Gyarados used ][Thunderbolt #F8D030][!]",
                parts(BattleMessageColorizer.colorizeLineByParts("Gyarados used Thunderbolt!")));
    }

    @Test
    void aRegisteredLineTakesItsColourWholeAroundItsParts() {
        BattleMessageColorizer.registerStatusEffectMetadata("Pikachu was burned!", "burn");
        BattleMessageColorizer.registerCriticalHitMetadata("A critical hit!");
        BattleMessageColorizer.registerEffectivenessMetadata("It doesn't affect Pikachu...", "immune");
        BattleMessageColorizer.registerWeatherMetadata("sandstorm");

        assertEquals("[Pikachu was burned! #F08030]", parts(BattleMessageColorizer.colorizeLineByParts("Pikachu was burned!")));
        assertEquals("[A critical hit! #FFAA00]", parts(BattleMessageColorizer.colorizeLineByParts("A critical hit!")));
        assertEquals("[It doesn't affect Pikachu... #777777]", parts(BattleMessageColorizer.colorizeLineByParts("It doesn't affect Pikachu...")));
        // Weather registers a word, not a line, so only that word inside the sentence is coloured.
        assertEquals("[A ][sandstorm #C2A64D][ kicked up!]", parts(BattleMessageColorizer.colorizeLineByParts("A sandstorm kicked up!")));
    }
}
