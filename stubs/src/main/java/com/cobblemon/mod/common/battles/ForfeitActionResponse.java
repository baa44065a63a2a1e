// Stand-in for the battle mod's forfeit choice.
package com.cobblemon.mod.common.battles;

public class ForfeitActionResponse {
}
