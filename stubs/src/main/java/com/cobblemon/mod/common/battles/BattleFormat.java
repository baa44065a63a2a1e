// Stand-in for the battle mod's battle format: Pokemon per side.
package com.cobblemon.mod.common.battles;

public record BattleFormat(BattleType getBattleType) {
    public static final BattleFormat SINGLES = new BattleFormat(new BattleType("singles", 1));
    public static final BattleFormat DOUBLES = new BattleFormat(new BattleType("doubles", 2));
    public static final BattleFormat TRIPLES = new BattleFormat(new BattleType("triples", 3));

    public record BattleType(String getName, int getPokemonPerSide) {
    }
}
