package name.modid.client;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps battle state parsed from translatable battle messages in static fields shared by every
 * caller. Pokemon names go into the sets lowercased, while the active-Pokemon fields keep the
 * casing they arrived with. Every helper catches Throwable, so a malformed message leaves state as
 * it was instead of throwing.
 */
public class BattleMessageSubscriber {

	private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

	private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

	private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();

	private static String currentActivePlayerPokemon = null;
	private static String currentActiveOpponentPokemon = null;

	// Player's own Pokemon names (lowercase)
	private static String localPlayerName = null;
	private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
	// Opponent Pokemon names (lowercase)
	private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

	// Map ownerString (lowercase) -> side ("player"/"opponent") learned from battle messages
	private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

	// Recently shown ability popups (to avoid duplicates when both key-based and legacy parsing run)
	private static final ConcurrentHashMap<String, Long> recentAbilityPopups;
	/**
	 * Starts at 0, so legacy ability parsing is allowed until the first key-based popup sets this.
	 */
	private static volatile long lastAbilityPopupFromKeyMs;

	/**
	 * Helper method to apply ability popup from key, extracting data from explicit args.
	 */
	private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
		try {
			// Fewer than two args means there is no ability, so nothing is shown or marked.
			if (args == null || args.length < 2) return;

			// Args: [0] = pokemon name, [1] = ability (usually translatable key-based Component)
			Component pokemonText = null;
			if (args[0] instanceof Component) {
				pokemonText = (Component) args[0];
			}

			// Extract ability as Component to preserve translatable content (which has the ability name)
			Component abilityText = null;
			String abilityIdForTracking = "unknown";
			if (args[1] instanceof Component) {
				abilityText = (Component) args[1];
				// For duplicate tracking, try to extract key part
				if (abilityText.getContents() instanceof TranslatableContents tc) {
					String key = tc.getKey();
					if (key != null && key.startsWith("cobblemon.ability.")) {
						String[] p = key.split("\\.");
						if (p.length >= 3) {
							// The last dot-separated segment becomes the tracking id, e.g.
							// "cobblemon.ability.shedskin" gives "shedskin". Keys without the
							// cobblemon.ability. prefix keep "unknown".
							abilityIdForTracking = p[p.length - 1];
						}
					}
				}
			} else if (args[1] instanceof String) {
				// Fallback: if arg is plain string, create a Component from it
				abilityIdForTracking = (String) args[1];
				// All whitespace is removed before building the key, e.g. "Shed Skin" becomes
				// "cobblemon.ability.shedskin".
				String abilityKeyId = abilityIdForTracking.toLowerCase().replaceAll("\\s+", "");
				abilityText = Component.translatable("cobblemon.ability." + abilityKeyId);
			}

			// Extract clean pokemon name for duplicate tracking
			String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (pokemonName == null || pokemonName.isBlank()) {
				pokemonName = "unknown";
			}

			// Check for duplicates - don't show if already shown recently
			if (shouldShowAbilityPopup(pokemonName, abilityIdForTracking)) {
				// Show popup with explicit Component objects (preserves translatable content)
				if (pokemonText != null && abilityText != null) {
					// The popup is drawn only when both arguments are Components. The marks that
					// follow still run without it, so the pair stays suppressed for 1500 ms and
					// legacy parsing for 2000 ms even when nothing was drawn.
					AbilityPopupRenderer.showAbilityPopup(pokemonText, abilityText);
				}
				
				// Mark this ability as shown to prevent duplicates
				markAbilityPopupShown(pokemonName, abilityIdForTracking);
				markAbilityPopupShownFromKey();
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Track Pokemon that switch in (enter battle) and mark them as the active Pokemon of their side.
	 */
	private static void tryApplySwitchInFromArgs(String[] parts, Object[] args) {
		try {
			if (args == null || args.length < 2) return;

			// args[0] is trainer name, args[1] is pokemon summary
			Object trainerArg = args[0];
			String trainerName = safeExtractPlainText(trainerArg);

			// Extract pokemon name from args[1]
			String pokemonName = safeExtractPokemonNameFromArgs(args, 1);
			if (pokemonName == null || pokemonName.isBlank()) return;

			// Check if this is player's Pokemon
			if (localPlayerName != null && trainerName != null && trainerName.equals(localPlayerName)) {
				localPlayerPokemon.add(pokemonName.toLowerCase());
				// Remove from opponent set (Pokemon might have been reassigned)
				opponentPokemon.remove(pokemonName.toLowerCase());
				// Set as current active player Pokemon
				currentActivePlayerPokemon = pokemonName;
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {} (now active)", pokemonName);
			} else {
				// Not a player Pokemon, add to opponent set
				if (!localPlayerPokemon.contains(pokemonName.toLowerCase())) {
					opponentPokemon.add(pokemonName.toLowerCase());
					// Register as a known opponent Pokemon for colorization
					BattleMessageColorizer.registerOpponentPokemon(pokemonName);
					// Set as current active opponent Pokemon
					currentActiveOpponentPokemon = pokemonName;
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (switch-in via TK): {} (now active)", pokemonName);
				}
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Helper method to clear stat stages when a Pokemon switches out.
	 * Clears both boosts and drops for the Pokemon.
	 */
	private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
		try {
			// SWITCHOUT args: [trainer_name, pokemon_name]
			// or just [pokemon_name]
			if (args == null || args.length < 1) return;

			// Try to extract pokemon name - typically arg[1] if trainer name present, arg[0] if not
			String pokemonName = null;
			// With two or more args the name is read from args[1], which follows a trainer name.
			// It falls back to args[0] when that gives nothing.
			if (args.length >= 2) {
				pokemonName = safeExtractPokemonNameFromArgs(args, 1);
			}
			if (pokemonName == null || pokemonName.isBlank()) {
				pokemonName = safeExtractPokemonNameFromArgs(args, 0);
			}

			if (pokemonName == null || pokemonName.isBlank()) return;

			// Strip owner prefix if present
			pokemonName = stripOwnerPrefix(pokemonName);

			// Clear stat stages for this Pokemon when it switches out
			clearStatStagesForPokemon(pokemonName);
			// Clear volatile status effects when Pokemon switches out
			clearVolatileStatus(pokemonName);
			
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {}", pokemonName);
		} catch (Throwable ignored) {}
	}

	/**
	 * Helper method to track forced switches.
	 * Determines the side of the Pokemon switched in from args[0], marks it as active,
	 * and clears stat stages and volatile status of the Pokemon it replaced.
	 */
	private static void tryApplyForcedSwitchFromArgs(String[] parts, Object[] args, String key) {
		try {
			if (args == null || args.length < 1) return;
			
			// Extract the pokemon being switched in from args[0]
			String newPokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (newPokemonName == null || newPokemonName.isBlank()) {
				// Fallback: try to get full string
				newPokemonName = safeExtractPlainText(args[0]);
			}
			
			if (newPokemonName != null) {
				String beforeStrip = newPokemonName;
				newPokemonName = stripOwnerPrefix(newPokemonName);
			}
			
			// Extract the owner name from the owned/enemy/wild pokemon wrapper text (first wrapper arg)
			String ownerNameFromKey = null;
			// The owner name is only taken when args[0] is an owned, enemy or wild pokemon
			// wrapper, and then only from that wrapper's first argument.
			if (args[0] instanceof Component c) {
				if (c.getContents() instanceof TranslatableContents tc) {
					String wrapperKey = tc.getKey();
					if (wrapperKey != null && (wrapperKey.contains("owned_pokemon") || wrapperKey.contains("enemy_pokemon") || wrapperKey.contains("wild_pokemon"))) {
						Object[] wrapperArgs = tc.getArgs();
						if (wrapperArgs.length >= 1) {
							ownerNameFromKey = safeExtractPlainText(wrapperArgs[0]);
						}
					}
				}
			}
			
			// Determine if this is the player or opponent Pokemon
			String side = null;
			String previousActivePokemon = null;
			
			if (newPokemonName != null) {
				String lowerNewPokemon = newPokemonName.toLowerCase(Locale.ROOT);
				
				// PRIMARY: Use the owner name from the wrapper to determine side
				if (ownerNameFromKey != null && localPlayerName != null) {
					if (ownerNameFromKey.equalsIgnoreCase(localPlayerName)) {
						side = "player";
						previousActivePokemon = currentActivePlayerPokemon;
						currentActivePlayerPokemon = newPokemonName;
						localPlayerPokemon.add(lowerNewPokemon);
					} else {
						side = "opponent";
						previousActivePokemon = currentActiveOpponentPokemon;
						currentActiveOpponentPokemon = newPokemonName;
						opponentPokemon.add(lowerNewPokemon);
					}
				}
				// FALLBACK 1: If pokemon already tracked, use that
				else if (localPlayerPokemon.contains(lowerNewPokemon)) {
					side = "player";
					previousActivePokemon = currentActivePlayerPokemon;
					currentActivePlayerPokemon = newPokemonName;
				} else if (opponentPokemon.contains(lowerNewPokemon)) {
					side = "opponent";
					previousActivePokemon = currentActiveOpponentPokemon;
					currentActiveOpponentPokemon = newPokemonName;
				} 
				// FALLBACK 2: Use the learned owner text -> side mapping
				else {
					// The lookup key is the whole lowercased display text of args[0], owner part
					// included, not the stripped Pokemon name.
					String fullText = safeExtractPlainText(args[0]);
					if (fullText != null) {
						String lowerFull = fullText.toLowerCase(Locale.ROOT);
						String mappedSide = ownerTextToSide.get(lowerFull);
						if (mappedSide != null) {
							side = mappedSide;
							if ("player".equals(side)) {
								previousActivePokemon = currentActivePlayerPokemon;
								currentActivePlayerPokemon = newPokemonName;
								localPlayerPokemon.add(lowerNewPokemon);
							} else {
								previousActivePokemon = currentActiveOpponentPokemon;
								currentActiveOpponentPokemon = newPokemonName;
								opponentPokemon.add(lowerNewPokemon);
							}
						} else {
							// FALLBACK 3: Check if name contains local player name
							boolean isPlayerPokemon = false;
							// This is a substring test, so any display text containing the
							// player's name counts as the player's. When localPlayerName is null
							// or blank, everything lands on the opponent side.
							if (localPlayerName != null && !localPlayerName.isBlank()) {
								String lowerFullText = fullText.toLowerCase(Locale.ROOT);
								String lowerPlayerName = localPlayerName.toLowerCase(Locale.ROOT);
								isPlayerPokemon = lowerFullText.contains(lowerPlayerName);
							}
							
							if (isPlayerPokemon) {
								side = "player";
								previousActivePokemon = currentActivePlayerPokemon;
								currentActivePlayerPokemon = newPokemonName;
								localPlayerPokemon.add(lowerNewPokemon);
								// The decision is cached under the full text, so the next message
								// with the same text is settled by the mapping lookup above.
								ownerTextToSide.put(lowerFull, "player");
							} else {
								side = "opponent";
								previousActivePokemon = currentActiveOpponentPokemon;
								currentActiveOpponentPokemon = newPokemonName;
								opponentPokemon.add(lowerNewPokemon);
								ownerTextToSide.put(lowerFull, "opponent");
							}
						}
					}
				}
			}
			
			// IMPORTANT: Clear stat stages for any Pokemon that was previously active in this slot
			// Only clear if we're replacing a DIFFERENT Pokemon (one that actually switched out)
			if (previousActivePokemon != null && !previousActivePokemon.equalsIgnoreCase(newPokemonName)) {
				// This runs only when the slot changed to a different name, ignoring case.
				// Re-announcing the same Pokemon keeps its stat stages and volatile status.
				clearStatStagesForPokemon(previousActivePokemon);
				clearVolatileStatus(previousActivePokemon);
			}
		} catch (Throwable t) {
			LOGGER.error("[BattleMessageSubscriber] Error in tryApplyForcedSwitchFromArgs: {}", t.getMessage(), t);
		}
	}

	private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
		try {
			// The key is lowercased with a "|" separator, so "Pikachu" and "Static" give
			// "pikachu|static" no matter how either side capitalises them.
			String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
			// The duplicate window is 1500 ms per pokemon and ability pair. For example, a popup
			// shown at t=10000 suppresses a repeat at t=11400 but not one at t=11600.
			long now = System.currentTimeMillis();
			Long last = recentAbilityPopups.get(k);
			// Avoid showing the same ability popup multiple times within a short window
			return last == null || now - last > 1500L;
		} catch (Throwable ignored) { return true; }
	}

	private static void markAbilityPopupShown(String pokemonName, String abilityName) {
		try {
			String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
			recentAbilityPopups.put(k, System.currentTimeMillis());
		} catch (Throwable ignored) {}
	}

	private static void markAbilityPopupShownFromKey() {
		try { lastAbilityPopupFromKeyMs = System.currentTimeMillis(); } catch (Throwable ignored) {}
	}

	private static boolean shouldRunLegacyAbilityParsing() {
		try {
			// If we saw a key-based ability activate in the last 2 seconds, skip legacy parse
			long now = System.currentTimeMillis();
			// The window is 2000 ms. For example, a key-based popup at t=10000 blocks legacy
			// parsing until t=12000, and it is allowed from t=12001.
			return now - lastAbilityPopupFromKeyMs > 2000L;
		} catch (Throwable ignored) { return true; }
	}

	// Extract ability name from cobblemon.ability.<ability_id> translatable or fallback to provided arg value
	private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			Object o = args[idx];
			if (o instanceof Component t) {
				if (t.getContents() instanceof TranslatableContents tc) {
					String key = tc.getKey();
					if (key != null) {
						// cobblemon.ability.<ability_id>
						String[] p = key.split("\\.");
						// Any key with at least three segments is treated as an ability key, e.g.
						// "cobblemon.ability.shed_skin" gives "Shed Skin".
						if (p.length >= 3) {
							String id = p[p.length - 1];
							if (id != null && !id.isBlank()) {
								return formatIdentifierToTitle(id);
							}
						}
					}
					// fallback: use translatable arg 0 if present
					Object[] a = tc.getArgs();
					if (a != null && a.length > 0) {
						String s = safeExtractPlainText(a[0]);
						if (s != null && !s.isBlank()) return s;
					}
				}
				// plain text fallback (may include username)
				try {
					// The rendered string may still carry the trainer name, so it is only used
					// after the key and argument fallbacks give nothing.
					String s = t.getString();
					if (s != null && !s.isBlank()) return s;
				} catch (Throwable ignored) {}
			}
			// plain object fallback
			String s = String.valueOf(o);
			return (s == null || s.isBlank()) ? null : s;
		} catch (Throwable ignored) { return null; }
	}

	private static String safeExtractPlainText(Object o) {
		try {
			if (o == null) return null;
			if (o instanceof Component t) {
				try {
					String s = t.getString();
					return (s == null || s.isBlank()) ? null : s;
				} catch (Throwable ignored) {}
				return null;
			}
			String s = String.valueOf(o);
			return (s == null || s.isBlank()) ? null : s;
		} catch (Throwable ignored) { return null; }
	}

	// Formats identifiers like "competitive" or "shed_skin" to Title Case words with spaces
	private static String formatIdentifierToTitle(String id) {
		// Only the first letter of each word is raised and the rest is kept as is: "shed_skin"
		// gives "Shed Skin" and "SHED-SKIN" gives "SHED SKIN". On any failure the input is
		// returned unchanged.
		try {
			String s = id;
			if (s == null) return null;
			// Replace underscores/dashes with spaces
			s = s.replace('_', ' ').replace('-', ' ');
			// Trim surrounding spaces
			s = s.trim();
			if (s.isEmpty()) return null;
			String[] parts = s.split("\\s+");
			StringBuilder out = new StringBuilder();
			for (String p : parts) {
				if (p.isBlank()) continue;
				if (out.length() > 0) out.append(' ');
				out.append(Character.toUpperCase(p.charAt(0)));
				if (p.length() > 1) out.append(p.substring(1));
			}
			return out.toString();
		} catch (Throwable ignored) {
			return id;
		}
	}

	private static void tryApplyTerastallizationFromArgs(String[] parts, Object[] args) {
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyTerastallizationFromArgs called");

			// Try to get Pokemon from args[0]
			if (args == null || args.length == 0) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No args!");
				return;
			}

			String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}'", speciesId);
			if (speciesId == null || speciesId.isBlank()) {
				String pokemonFull = safeExtractPlainText(args[0]);
				if (pokemonFull != null) {
					// When no species id can be read, the stripped display name is lowercased and
					// used as the species key instead.
					speciesId = stripOwnerPrefix(pokemonFull).toLowerCase(Locale.ROOT);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId from stripOwnerPrefix='{}'", speciesId);
				}
			}
			if (speciesId == null || speciesId.isBlank()) return;

			// Determine the side (player vs opponent)
			String pokemonFull = safeExtractPlainText(args[0]);
			String side = null;
			if (pokemonFull != null) {
				// Side is looked up first by the full display text, then by the species id. A miss
				// on both leaves side null.
				side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
				if (side == null) {
					side = ownerTextToSide.get(speciesId);
				}
			}
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}' pokemonFull='{}' -> side='{}' (map keys: {})",
				speciesId, pokemonFull, side, ownerTextToSide.keySet());

			// Try to get type from args[1]
			String teraType = null;
			if (args.length >= 2) {
				teraType = safeExtractTypeNameFromArgs(args, 1);
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from args[1]='{}'", teraType);
			}
			// The first key segment that typeNameFromId recognises becomes the tera type.
			if ((teraType == null || teraType.isBlank()) && parts != null) {
				for (String p : parts) {
					if (p == null) continue;
					String t = typeNameFromId(p);
					if (t != null) { teraType = t; CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from parts='{}'", teraType); break; }
				}
			}
			if (teraType == null || teraType.isBlank()) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No teraType found!");
			} else {
				// Store with side info to separate player from opponent
				String storageKey = side != null ? makeSidedKey(side, speciesId) : speciesId;
				// With no known side the entry is keyed by the bare species, so both sides would
				// share it. A later tera for the same key overwrites the earlier one.
				terastallized.put(storageKey, teraType);
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORED: '{}' -> {}", storageKey, teraType);
			}
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera error", t);
		}
	}

	private static void tryApplyMegaEvolutionFromArgs(String[] parts, Object[] args) {
		try {
			// String.join throws on null parts, and the catch below then skips the whole mega
			// handling.
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgs called - key: {}, args: {}", String.join(".", parts), args == null ? 0 : args.length);
			// We'll pass null for megaForm initially, and detect it from the message text if possible
			tryApplyMegaEvolutionFromArgsWithForm(parts, args, null);
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyMegaEvolutionFromArgs", t);
		}
	}

	private static void tryApplyMegaEvolutionFromArgsWithForm(String[] parts, Object[] args, String megaForm) {
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgsWithForm called - key: {}, args: {}, form: {}",
				String.join(".", parts), args == null ? 0 : args.length, megaForm);
			if (args == null || args.length == 0) { LOGGER.warn("[BattleMessageSubscriber] Mega: No args provided!"); return; }
			// When args[0] reads as a pokemon wrapper label and a second arg exists, the species
			// is taken from args[1].
			int speciesIdx = (args.length >= 2 && safeLooksLikeActorLabel(args[0])) ? 1 : 0;
			String idKeyLower = safeExtractPokemonSpeciesIdLowerFromArgs(args, speciesIdx);
			if (idKeyLower == null || idKeyLower.isBlank()) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Failed to extract Pokemon species ID from args");
				return;
			}

			// Determine the side (player vs opponent)
			String pokemonFull = safeExtractPlainText(args[speciesIdx]);
			String side = null;
			if (pokemonFull != null) {
				side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
				if (side == null) {
					side = ownerTextToSide.get(idKeyLower);
				}
			}
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: species='{}' pokemonFull='{}' -> side='{}'", idKeyLower, pokemonFull, side);

			// Try to detect mega form from message text if not provided
			if (megaForm == null && args.length > 0) {
				for (Object arg : args) {
					if (arg instanceof Component t) {
						String text = t.getString().toLowerCase();
						// The first Component that matches decides the form, and X is tested
						// before Y. For example, a text containing "charizard-x" gives "x". Any
						// "-x" substring counts.
						if (text.contains("x form") || text.contains("mega x") || text.contains("-x")) {
							megaForm = "x";
							break;
						} else if (text.contains("y form") || text.contains("mega y") || text.contains("-y")) {
							megaForm = "y";
							break;
						}
					}
				}
			}

			// Store with side info to separate player from opponent
			String storageKey = side != null ? makeSidedKey(side, idKeyLower) : idKeyLower;

			// The first mega recorded under a key wins. Later messages for it skip storage,
			// crit-cache clearing and phrase registration.
			if (megaEvolved.containsKey(storageKey)) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Types already set for '{}', skipping", storageKey);
				return;
			}

			// Look up the mega evolution types with form support
			List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);
			if (megaTypes == null || megaTypes.isEmpty()) {
				// An empty list is still stored, so the containsKey check above blocks repeats
				// even when no types were found.
				megaTypes = Collections.emptyList();
			}

			megaEvolved.put(storageKey, megaTypes);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega stored: '{}' (form={}) with types: {}", storageKey, megaForm, megaTypes);

			// The cache is only marked after a new mega entry was stored.
			CritChanceCache.markForClearing();

			// Register Mega Evolution message for colorization
			if (parts.length >= 3 && "mega".equals(parts[2])) {
				try {
					// Get the full translation text
					String fullKey = String.join(".", parts);
					Component megaMessage = Component.translatable(fullKey, args);
					String localizedText = megaMessage.getString();
					
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);
					
					String lowerText = localizedText.toLowerCase();
					
					// Remove the Pokemon name from the message to get just the effect phrase
					// The args[0] should be the Pokemon name, we'll remove it from the message
					if (args.length > 0 && args[0] instanceof Component pokemonText) {
						String pokemonText_str = pokemonText.getString();
						// Every occurrence of the Pokemon text is removed. For example, "Charizard
						// has Mega Evolved!" leaves "has Mega Evolved!".
						String messageWithoutPokemon = localizedText.replace(pokemonText_str, "").trim();
						
						if (!messageWithoutPokemon.isEmpty()) {
							BattleMessageColorizer.registerEffectMetadata(messageWithoutPokemon, "mega_evolved");
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrase for colorization: '{}'", messageWithoutPokemon);
						}
					}
					
					// Register "Mega Evolved!" variations
					BattleMessageColorizer.registerEffectMetadata("Mega Evolved!", "mega_evolved");
					BattleMessageColorizer.registerEffectMetadata("Mega Evolved", "mega_evolved");
					BattleMessageColorizer.registerEffectMetadata("mega evolved!", "mega_evolved");
					BattleMessageColorizer.registerEffectMetadata("mega evolved", "mega_evolved");
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered 'Mega Evolved!' variations for colorization");
					
					// Also register two-word phrases starting with a word containing "mega"
					if (lowerText.contains("mega")) {
						String[] words = localizedText.split("\\s+");
						// Each word containing "mega" is paired with the next word. For example,
						// "Charizard Mega Evolved!" gives "Mega Evolved", registered with and
						// without "!". A "mega" in the last word is never paired.
						for (int i = 0; i < words.length - 1; i++) {
							if (words[i].toLowerCase().contains("mega")) {
								String phrase = words[i] + " " + words[i + 1];
								// Remove trailing punctuation
								phrase = phrase.replaceAll("[!?.,;]$", "");
								BattleMessageColorizer.registerEffectMetadata(phrase, "mega_evolved");
								// Also register with punctuation
								BattleMessageColorizer.registerEffectMetadata(phrase + "!", "mega_evolved");
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrases: '{}' and '{}!'", phrase, phrase);
							}
						}
					}
				} catch (Throwable regError) {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to register Mega Evolution colorization metadata", regError);
				}
			}
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega extraction error", t);
		}
	}

	private static boolean safeLooksLikeActorLabel(Object arg0) {
		try {
			if (arg0 == null) return false;
			String s;
			if (arg0 instanceof Component t) {
				s = t.getString();
			} else {
				s = String.valueOf(arg0);
			}
			if (s == null) return false;
			String lower = s.toLowerCase(Locale.ROOT);
			// The match is a substring test on rendered text, so it only works where the display
			// string contains these English phrases.
			return lower.contains("owned pokemon") || lower.contains("opposing pokemon")
					|| lower.contains("wild pokemon") || lower.contains("ally pokemon") || lower.contains("enemy pokemon");
		} catch (Throwable ignored) { return false; }
	}
}
