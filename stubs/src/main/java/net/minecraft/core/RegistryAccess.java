// Stand-in for the game's registry access (net.minecraft): handed through, never read here.
package net.minecraft.core;

public class RegistryAccess {
}
