/*
 * Turns right-clicks into steps of a parcel creation session held by LandCommand, opens the
 * purchase menu when a sale sign is clicked, and blocks breaking, placing and container or
 * redstone use on parcels for players the parcel does not accept as owner. A click first reaches
 * onPlayerInteract, which cancels it, treats Shift+click as cancellation, debounces, then routes
 * it to the for-sale flow (corners, sign location, then finalizeLandCreation and placeSign) or to
 * the gifted-parcel flow (corners, then finalizePlayerLandCreation with no sign). Both flows check
 * overlaps through LandManager and prices through LandPriceCalculator, and both remove the session
 * from LandCommand when they end. Each player message comes from MessageService when one is given
 * and falls back to a built-in French string when it is null.
 */
package fr.elrelia.land;

import fr.elrelia.economy.EconomyConfiguration;
import fr.elrelia.i18n.MessageService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

/**
 * LAND LISTENER
 *
 * Création de parcelles par sessions (parcelle à vendre ou parcelle offerte à un joueur),
 * achat via panneau et protection des parcelles.
 * Clic droit = étape suivante, Shift + clic droit = annuler.
 */
public class LandListener implements Listener {

    private final Plugin plugin;
    /**
     * Holds the creation sessions; this listener only reads, advances and removes them, always
     * keyed by the clicking player's UUID.
     */
    private final LandCommand landCommand;
    private final LandManager landManager;
    /**
     * Handed to LandPurchaseMenu in the constructor; buying a parcel goes through that menu.
     */
    private final Economy economy;
    /**
     * May be null; each currency symbol lookup in this class then falls back to "$".
     */
    private final EconomyConfiguration economyConfig;
    private final LandPurchaseMenu purchaseMenu;
    /**
     * One calculator serves the sign-step preview, the stored price and the printed breakdowns, so
     * the figures shown use the same formula as the price saved on the parcel.
     */
    private final LandPriceCalculator priceCalculator;
    /**
     * May be null; each message then uses its inline French fallback, and placeholders are
     * replaced on whichever text was chosen.
     */
    private final MessageService messageService;

    /**
     * Time of the last accepted session click per player UUID, in epoch milliseconds; entries are
     * only written for players in a creation session.
     */
    private final Map<UUID, Long> lastClickTime = new HashMap<>();
    /**
     * Minimum gap between two accepted session clicks. Example: accepted at t=1000, a click at
     * t=1200 is dropped (200 < 300) without updating the map, so a click at t=1310 is accepted
     * (310 >= 300).
     */
    private static final long CLICK_DEBOUNCE_MS = 300;

    /**
     * Builds the purchase menu and the price calculator here, so both share this listener's
     * LandManager, economy settings and messages.
     */
    public LandListener(Plugin plugin, LandCommand landCommand, LandManager landManager,
                        Economy economy, EconomyConfiguration economyConfig,
                        MessageService messageService) {
        this.plugin = plugin;
        this.landCommand = landCommand;
        this.landManager = landManager;
        this.economy = economy;
        this.economyConfig = economyConfig;
        this.messageService = messageService;
        this.purchaseMenu = new LandPurchaseMenu(plugin, landManager, economy, economyConfig, messageService);
        this.priceCalculator = new LandPriceCalculator(plugin, landManager);
    }

    /**
     * Returns the single menu instance built in the constructor, so other code works with the same
     * menu this listener opens.
     */
    public LandPurchaseMenu getPurchaseMenu() {
        return purchaseMenu;
    }

    /**
     * Handles creation-mode clicks and sale-sign clicks; anything other than a main-hand
     * right-click on a block is ignored.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The server fires one interact event per hand; keeping only HAND stops a single click
        // from counting as two session steps.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        if (block == null) return;

        // Mode création (parcelle à vendre ou parcelle pour un joueur)
        if (landCommand.hasActiveSession(player.getUniqueId()) ||
            landCommand.hasActivePlayerSession(player.getUniqueId())) {

            // Cancelled before any other check, so during a session the clicked block is never
            // used, even when the click is later dropped by the debounce.
            event.setCancelled(true);

            // Shift + clic droit = ANNULER
            if (player.isSneaking()) {
                // Both kinds are looked up, but the sale session is tested first; a player holding
                // both only loses the sale session on this click.
                LandCreationSession session = landCommand.getSession(player.getUniqueId());
                LandPlayerCreationSession playerSession = landCommand.getPlayerSession(player.getUniqueId());

                if (session != null) {
                    // The preview fences are removed before the session is dropped so the preview
                    // does not stay in the world after cancellation.
                    session.removePreviewFences();
                    landCommand.removeSession(player.getUniqueId());
                } else if (playerSession != null) {
                    playerSession.removePreviewFences();
                    landCommand.removePlayerSession(player.getUniqueId());
                }

                // Sent whether or not a session was actually removed, since this branch is only
                // reached when one of the two sessions was reported active.
                player.sendMessage(messageService != null
                    ? messageService.getMessage("land.creation.cancelled")
                    : "§c✗ Création de parcelle annulée.");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                return;
            }

            // Debounce
            long now = System.currentTimeMillis();
            Long lastClick = lastClickTime.get(player.getUniqueId());
            // A dropped click does not refresh the stored time, so holding the button still lets
            // one click through every 300 ms.
            if (lastClick != null && (now - lastClick) < CLICK_DEBOUNCE_MS) return;
            lastClickTime.put(player.getUniqueId(), now);

            // Routage
            if (landCommand.hasActiveSession(player.getUniqueId())) {
                handleLandCreationClick(player, block);
            } else if (landCommand.hasActivePlayerSession(player.getUniqueId())) {
                handlePlayerLandCreationClick(player, block);
            }
            return;
        }

        // Achat de parcelle par clic sur panneau
        if (isSign(block)) {
            // placeSign puts the sign one block above the stored sign location, so the clicked
            // block is tried first and then the block beneath it.
            Land land = landManager.getLandBySign(block.getLocation());
            if (land == null) {
                land = landManager.getLandBySign(block.getLocation().clone().subtract(0, 1, 0));
            }
            if (land != null) {
                // Cancelled only when the sign belongs to a parcel; other signs keep their normal
                // behaviour.
                event.setCancelled(true);
                // Unowned parcels open the purchase menu; owned ones only report the owner's name.
                if (!land.isOwned()) {
                    purchaseMenu.openMenu(player, land);
                } else {
                    String ownerMsg = messageService != null
                        ? messageService.getMessage("land.listener.owner").replace("{owner}", land.getOwnerName())
                        : "§a✓ Cette parcelle appartient à §f" + land.getOwnerName();
                    player.sendMessage(ownerMsg);
                }
                return;
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // CRÉATION DE PARCELLE À VENDRE
    // ══════════════════════════════════════════════════════════════════════════

    private void handleLandCreationClick(Player player, Block block) {
        // Advances a for-sale session by one click. processBlockClick decides whether the block is
        // accepted and moves the step on; on acceptance the player gets a sound and particles, the
        // fence preview is refreshed, and the new step decides what follows: the sign step shows
        // an overlap check and a price preview, a complete session is finalized, and any other
        // step repeats progress and instructions. A rejected click gets an error chosen from the
        // current step.
        LandCreationSession session = landCommand.getSession(player.getUniqueId());
        if (session == null) return;

        Location location = block.getLocation();

        if (session.processBlockClick(location)) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                location.clone().add(0.5, 1, 0.5), 10, 0.3, 0.3, 0.3, 0);

            // Mettre à jour l'aperçu des clôtures
            if (session.getCurrentStep().ordinal() <= LandCreationSession.CreationStep.SIGN_LOCATION.ordinal()) {
                session.updatePreviewFences();
            }

            // Étape panneau : vérification chevauchement + aperçu prix
            if (session.getCurrentStep() == LandCreationSession.CreationStep.SIGN_LOCATION) {
                // Overlap here is only a warning: the session stays open and the next click is
                // still accepted; the blocking check is repeated in finalizeLandCreation.
                if (landManager.wouldOverlap(session.getWorldName(),
                        session.getMinX(), session.getMaxX(), session.getMinZ(), session.getMaxZ())) {
                    player.sendMessage(messageService != null
                        ? messageService.getMessage("land.listener.overlap_warning")
                        : "§c⚠ Attention: Cette zone chevauche une parcelle existante !");
                } else {
                    player.sendMessage(messageService != null
                        ? messageService.getMessage("land.listener.valid_zone")
                        : "§a✓ Zone valide, aucun chevauchement détecté.");

                    // The price preview is shown only when no overlap was found.
                    LandPriceCalculator.PriceBreakdown breakdown = priceCalculator.getPriceBreakdown(
                        session.getWorldName(), session.getMinX(), session.getMaxX(),
                        session.getMinZ(), session.getMaxZ());

                    // The same "$" fallback is used at every currency lookup, so preview, summary
                    // and sign agree when no economy settings are given.
                    String currencySymbol = economyConfig != null ? economyConfig.getCurrencySymbol() : "$";

                    player.sendMessage("");
                    player.sendMessage(messageService != null
                        ? messageService.getMessage("land.listener.preview")
                        : "§6§l📊 Aperçu du prix:");
                    player.sendMessage(messageService != null
                        ? messageService.getMessage("land.listener.surface").replace("{area}", String.valueOf(breakdown.area))
                        : "§7  Surface: §f" + breakdown.area + " blocs²");
                    // "%.0f" rounds to whole units, so a base price of 1249.6 is shown as 1250.
                    player.sendMessage(messageService != null
                        ? messageService.getMessage("land.listener.base_price_preview")
                            .replace("{price}", String.format("%.0f", breakdown.basePrice))
                            .replace("{currency}", currencySymbol)
                        : "§7  Prix de base: §f" + String.format("%.0f", breakdown.basePrice) + " " + currencySymbol);

                    // The neighbour line is skipped when no nearby parcels were counted.
                    if (breakdown.neighborCount > 0) {
                        player.sendMessage(messageService != null
                            ? messageService.getMessage("land.listener.neighbor_bonus_preview")
                                .replace("{percent}", String.format("%.0f", breakdown.neighborBonusPercent))
                                .replace("{count}", String.valueOf(breakdown.neighborCount))
                            : "§7  Bonus voisinage: §e+" + String.format("%.0f", breakdown.neighborBonusPercent) +
                                "% §7(" + breakdown.neighborCount + " parcelle(s) proche(s))");
                    }

                    player.sendMessage(messageService != null
                        ? messageService.getMessage("land.listener.final_price_preview")
                            .replace("{price}", String.format("%.0f", breakdown.finalPrice))
                            .replace("{currency}", currencySymbol)
                        : "§7  Prix final: §a" + String.format("%.0f", breakdown.finalPrice) + " " + currencySymbol);
                    player.sendMessage("");
                }

                // At the sign step the progress and instructions follow the preview, whether or
                // not an overlap was reported.
                player.sendMessage(session.getProgressMessage(messageService));
                player.sendMessage(session.getInstructions(messageService));

            } else if (session.isComplete()) {
                finalizeLandCreation(player, session);
            } else {
                player.sendMessage(session.getProgressMessage(messageService));
                player.sendMessage(session.getInstructions(messageService));
            }

        } else {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            // The message is chosen only by step: at the sign step a rejection is reported as a
            // sign out of range, at any other step as corners in different worlds.
            if (session.getCurrentStep() == LandCreationSession.CreationStep.SIGN_LOCATION) {
                player.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.invalid_sign_location")
                    : "§c✗ Emplacement invalide pour le panneau !");
                player.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.sign_distance_error")
                    : "§7Le panneau doit être à 2 blocs max de la parcelle mais pas dedans.");
            } else {
                player.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.same_world")
                    : "§c✗ Tous les coins doivent être dans le même monde !");
            }
        }
    }

    /**
     * Creates the parcel once every click is in. The overlap check is repeated because the
     * sign-step check only warned; on overlap, or when createLand returns null, the preview fences
     * are removed and the session ends with no parcel. On success the preview is confirmed, the
     * sign is placed and a summary is sent.
     */
    private void finalizeLandCreation(Player player, LandCreationSession session) {
        if (landManager.wouldOverlap(session.getWorldName(),
                session.getMinX(), session.getMaxX(), session.getMinZ(), session.getMaxZ())) {
            player.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.overlap_error")
                : "§c✗ Cette zone chevauche une parcelle existante !");
            session.removePreviewFences();
            landCommand.removeSession(player.getUniqueId());
            return;
        }

        // The price is computed before the parcel exists and stored in it through createLand.
        double price = priceCalculator.calculatePrice(session.getWorldName(),
            session.getMinX(), session.getMaxX(), session.getMinZ(), session.getMaxZ());

        Land land = landManager.createLand(
            session.getWorldName(), session.getMinX(), session.getMaxX(),
            session.getMinZ(), session.getMaxZ(),
            session.getBaseY(), price, session.getSignLocation()
        );

        // createLand reports failure by returning null; the session is cleared the same way as on
        // overlap.
        if (land == null) {
            player.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.creation_error")
                : "§c✗ Erreur lors de la création de la parcelle !");
            session.removePreviewFences();
            landCommand.removeSession(player.getUniqueId());
            return;
        }

        // Confirmer l'aperçu des clôtures
        session.confirmPreviewFences();

        // Needs the created land, since the sign shows its id and stored price.
        placeSign(land);

        // Asked for again after creation only for display; the base price and neighbour lines come
        // from it while the final line below reads land.getPrice().
        LandPriceCalculator.PriceBreakdown breakdown = priceCalculator.getPriceBreakdown(
            session.getWorldName(), session.getMinX(), session.getMaxX(),
            session.getMinZ(), session.getMaxZ());

        String currencySymbol = economyConfig != null ? economyConfig.getCurrencySymbol() : "$";

        player.sendMessage("");
        player.sendMessage(messageService != null
            ? messageService.getMessage("land.listener.creation_final")
            : "§a§l✓ PARCELLE CRÉÉE AVEC SUCCÈS !");
        player.sendMessage(messageService != null
            ? messageService.getMessage("land.listener.land_id").replace("{id}", String.valueOf(land.getId()))
            : "§7ID: §f#" + land.getId());
        // The size text and area come from the stored parcel, not from the session.
        player.sendMessage(messageService != null
            ? messageService.getMessage("land.listener.land_size").replace("{size}", land.getSizeString()).replace("{area}", String.valueOf(land.getArea()))
            : "§7Taille: §f" + land.getSizeString() + " §7(" + land.getArea() + " blocs²)");
        player.sendMessage(messageService != null
            ? messageService.getMessage("land.listener.base_price")
                .replace("{price}", String.format("%.0f", breakdown.basePrice))
                .replace("{currency}", currencySymbol)
            : "§7Prix de base: §f" + String.format("%.0f", breakdown.basePrice) + " " + currencySymbol);

        if (breakdown.neighborCount > 0) {
            player.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.neighbor_bonus")
                    .replace("{percent}", String.format("%.0f", breakdown.neighborBonusPercent))
                    .replace("{count}", String.valueOf(breakdown.neighborCount))
                : "§7Bonus voisinage: §e+" + String.format("%.0f", breakdown.neighborBonusPercent) +
                    "% §7(" + breakdown.neighborCount + " parcelle(s))");
        }

        player.sendMessage(messageService != null
            ? messageService.getMessage("land.listener.final_price")
                .replace("{price}", String.format("%.0f", land.getPrice()))
                .replace("{currency}", currencySymbol)
            : "§7Prix final: §a" + String.format("%.0f", land.getPrice()) + " " + currencySymbol);
        player.sendMessage("");

        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        // Removed last, so the session ends on every path out of this method.
        landCommand.removeSession(player.getUniqueId());
    }

    private void placeFences(Land land) {
        World world = Bukkit.getWorld(land.getWorldName());
        if (world == null) return;

        int y = land.getBaseY();
        int minX = land.getMinX(); int maxX = land.getMaxX();
        int minZ = land.getMinZ(); int maxZ = land.getMaxZ();

        for (int x = minX; x <= maxX; x++) placeFenceAt(world, x, y, minZ);
        for (int x = minX; x <= maxX; x++) placeFenceAt(world, x, y, maxZ);
        for (int z = minZ; z <= maxZ; z++) placeFenceAt(world, minX, y, z);
        for (int z = minZ; z <= maxZ; z++) placeFenceAt(world, maxX, y, z);
    }

    private void placeFenceAt(World world, int x, int y, int z) {
        // Trouver la surface réelle pour ne pas placer dans un bloc solide
        int surfaceY = world.getHighestBlockYAt(x, z);
        int targetY = Math.max(y, surfaceY);
        Block block = world.getBlockAt(x, targetY, z);

        // Vérifier si on peut placer la fence (air ou végétation basse)
        if (block.getType().isAir() || block.getType() == Material.TALL_GRASS ||
            block.getType() == Material.SHORT_GRASS || block.getType() == Material.FERN) {
            block.setType(Material.OAK_FENCE);
        } else {
            // Sinon placer juste au-dessus (air ou végétation basse)
            block = world.getBlockAt(x, targetY + 1, z);
            if (block.getType().isAir() || block.getType() == Material.TALL_GRASS ||
                block.getType() == Material.SHORT_GRASS || block.getType() == Material.FERN) {
                block.setType(Material.OAK_FENCE);
            }
        }
    }

    /**
     * Places a standing oak sign one block above the stored sign location, turned to face away
     * from the parcel centre, and writes a header, the parcel id, the rounded price with currency
     * symbol and a buy hint. A null location or world places nothing.
     */
    private void placeSign(Land land) {
        Location signLoc = land.getSignLocation();
        if (signLoc == null || signLoc.getWorld() == null) return;

        Block signBlock = signLoc.getWorld().getBlockAt(
            signLoc.getBlockX(), signLoc.getBlockY() + 1, signLoc.getBlockZ());
        BlockFace facing = getSignFacing(signLoc, land);

        // The type is set first so the block data read next is a standing Sign and can take a
        // rotation.
        signBlock.setType(Material.OAK_SIGN);

        BlockData blockData = signBlock.getBlockData();
        if (blockData instanceof Sign signData) {
            signData.setRotation(facing);
            signBlock.setBlockData(signData);
        }

        // The state is read after setBlockData so the text goes onto the sign now in the world;
        // update() writes the lines back.
        if (signBlock.getState() instanceof org.bukkit.block.Sign sign) {
            String currencySymbol = economyConfig != null ? economyConfig.getCurrencySymbol() : "$";

            sign.setLine(0, ChatColor.GOLD.toString() + ChatColor.BOLD + "[PARCELLE]");
            sign.setLine(1, ChatColor.WHITE + "ID: #" + land.getId());
            // Same rounding as the chat messages, so sign and summary show the same figure.
            sign.setLine(2, ChatColor.YELLOW + String.format("%.0f", land.getPrice()) + " " + currencySymbol);
            sign.setLine(3, ChatColor.GRAY + "Clic pour acheter");
            sign.update();
        }
    }

    /**
     * Picks the horizontal axis on which the sign is farther from the parcel centre and returns
     * the direction from centre to sign along it. Example: X 0..10 and Z 0..20 give centre (5,
     * 10); a sign at X 13, Z 8 has dx 8 and dz -2, so EAST. When |dx| equals |dz| the Z axis is
     * used, so a sign exactly at the centre yields NORTH.
     */
    private BlockFace getSignFacing(Location signLoc, Land land) {
        int signX = signLoc.getBlockX(); int signZ = signLoc.getBlockZ();
        double centerX = (land.getMinX() + land.getMaxX()) / 2.0;
        double centerZ = (land.getMinZ() + land.getMaxZ()) / 2.0;
        double dx = signX - centerX; double dz = signZ - centerZ;
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        } else {
            return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PROTECTION PAR PARCELLE
    // ══════════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Unsold sale signs are guarded first, against every player; after that any block inside a
        // parcel can only be broken by a player the parcel accepts as owner. ignoreCancelled skips
        // breaks that other handlers already cancelled.
        Block block = event.getBlock();
        Player player = event.getPlayer();

        if (isSign(block)) {
            Land signLand = landManager.getLandBySign(block.getLocation());
            // Same two-height lookup as the purchase click, because the sign stands one block
            // above its stored location.
            if (signLand == null) signLand = landManager.getLandBySign(block.getLocation().clone().subtract(0, 1, 0));
            // Signs of owned parcels skip this guard and go through the parcel check below, which
            // only applies when the sign itself stands inside a parcel.
            if (signLand != null && !signLand.isOwned()) {
                event.setCancelled(true);
                player.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.sign_protected")
                    : "§c✗ Ce panneau de vente est protégé !");
                player.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.delete_hint").replace("{id}", String.valueOf(signLand.getId()))
                    : "§7Utilisez §f/land delete " + signLand.getId() + " §7pour supprimer la parcelle.");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
                return;
            }
        }

        // Blocks outside every parcel are left alone.
        Land land = landManager.getLandAt(block.getLocation());
        if (land == null) return;
        // The owner passes; any player isOwner rejects is stopped.
        if (land.isOwner(player.getUniqueId())) return;

        event.setCancelled(true);
        player.sendMessage(messageService != null
            ? messageService.getMessage("land.listener.no_break")
            : "§c✗ Vous ne pouvez pas casser des blocs sur cette parcelle !");
        // The follow-up line depends on the parcel: owned shows the owner's name, unsold suggests
        // buying it.
        if (land.isOwned()) {
            String ownerMsg = messageService != null
                ? messageService.getMessage("land.listener.owner").replace("{owner}", land.getOwnerName())
                : "§7Cette parcelle appartient à §f" + land.getOwnerName();
            player.sendMessage(ownerMsg);
        } else {
            player.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.buy_hint")
                : "§7Achetez cette parcelle pour y construire.");
        }
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Same rule as breaking, applied at the location of the block being placed.
        Land land = landManager.getLandAt(event.getBlock().getLocation());
        if (land == null) return;
        Player player = event.getPlayer();
        // Only the owner may place blocks; every other player is refused, on sold and unsold
        // parcels alike.
        if (land.isOwner(player.getUniqueId())) return;

        event.setCancelled(true);
        player.sendMessage(messageService != null
            ? messageService.getMessage("land.listener.no_place")
            : "§c✗ Vous ne pouvez pas poser des blocs sur cette parcelle !");
        if (land.isOwned()) {
            String ownerMsg = messageService != null
                ? messageService.getMessage("land.listener.owner").replace("{owner}", land.getOwnerName())
                : "§7Cette parcelle appartient à §f" + land.getOwnerName();
            player.sendMessage(ownerMsg);
        } else {
            player.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.buy_hint")
                : "§7Achetez cette parcelle pour y construire.");
        }
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
    }

    /**
     * Guards right-clicks on containers, workstations and redstone parts inside parcels. Unlike
     * onPlayerInteract it does not filter by hand, and sign clicks are left to the purchase path
     * there.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        if (isSign(block)) return;
        // Blocks outside the interactive list are never checked, so ordinary right-clicks on
        // parcel ground are not touched.
        if (!isInteractiveBlock(block.getType())) return;

        Land land = landManager.getLandAt(block.getLocation());
        if (land == null) return;

        Player player = event.getPlayer();
        if (land.isOwner(player.getUniqueId())) return;
        // Doors, trapdoors and fence gates are in the interactive list but are let through here
        // for every player, so non-owners can still open them; owners already returned above.
        if (isDoorBlock(block.getType())) return;

        // Only the interaction is cancelled; the message and sound follow the same owned or unsold
        // split as breaking and placing.
        event.setCancelled(true);
        player.sendMessage(messageService != null
            ? messageService.getMessage("land.listener.no_interact")
            : "§c✗ Vous ne pouvez pas interagir avec cette parcelle !");
        if (land.isOwned()) {
            String ownerMsg = messageService != null
                ? messageService.getMessage("land.listener.owner").replace("{owner}", land.getOwnerName())
                : "§7Cette parcelle appartient à §f" + land.getOwnerName();
            player.sendMessage(ownerMsg);
        } else {
            player.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.buy_hint")
                : "§7Achetez cette parcelle pour y accéder.");
        }
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
    }

    /**
     * Uses exact matches for fixed materials plus name suffixes for families with many variants:
     * "_SHULKER_BOX", "_DOOR", "_TRAPDOOR", "_FENCE_GATE", "_BUTTON" and "_BED" cover each wood or
     * colour form. Example: RED_BED ends with "_BED" and counts, while plain SHULKER_BOX has no
     * prefix and is matched by its own constant.
     */
    private boolean isInteractiveBlock(Material material) {
        String name = material.name();
        return material == Material.CHEST || material == Material.TRAPPED_CHEST ||
               material == Material.BARREL || material == Material.SHULKER_BOX ||
               material == Material.ENDER_CHEST || material == Material.HOPPER ||
               material == Material.DROPPER || material == Material.DISPENSER ||
               material == Material.FURNACE || material == Material.BLAST_FURNACE ||
               material == Material.SMOKER || material == Material.BREWING_STAND ||
               material == Material.BEACON || material == Material.ANVIL ||
               material == Material.CHIPPED_ANVIL || material == Material.DAMAGED_ANVIL ||
               material == Material.ENCHANTING_TABLE || material == Material.GRINDSTONE ||
               material == Material.CARTOGRAPHY_TABLE || material == Material.LOOM ||
               material == Material.SMITHING_TABLE || material == Material.STONECUTTER ||
               material == Material.LECTERN || material == Material.JUKEBOX ||
               material == Material.COMPOSTER || material == Material.CRAFTING_TABLE ||
               name.endsWith("_SHULKER_BOX") ||
               name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_FENCE_GATE") ||
               name.endsWith("_BUTTON") || material == Material.LEVER ||
               name.endsWith("_BED") ||
               material == Material.REPEATER || material == Material.COMPARATOR ||
               material == Material.DAYLIGHT_DETECTOR || material == Material.NOTE_BLOCK ||
               material == Material.REDSTONE_WIRE || material == Material.ITEM_FRAME ||
               material == Material.GLOW_ITEM_FRAME;
    }

    /**
     * A substring test on the material name, so any sign form whose name contains SIGN matches,
     * e.g. OAK_SIGN and OAK_WALL_SIGN.
     */
    private boolean isSign(Block block) {
        Material type = block.getType();
        return type.name().contains("SIGN");
    }

    /**
     * Same suffixes as in isInteractiveBlock; OAK_TRAPDOOR matches "_TRAPDOOR" though not "_DOOR".
     */
    private boolean isDoorBlock(Material material) {
        String name = material.name();
        return name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_FENCE_GATE");
    }

    // ══════════════════════════════════════════════════════════════════════════
    // CRÉATION DE PARCELLE POUR UN JOUEUR
    // ══════════════════════════════════════════════════════════════════════════

    private void handlePlayerLandCreationClick(Player admin, Block block) {
        // Advances a session that creates a parcel for a named player. After each accepted click
        // progress and instructions are sent; when the session reports completion on that same
        // click, an overlap ends the session, otherwise the price and its breakdown are shown and
        // creation is finished at once with no further confirmation. No sign location is used in
        // this flow.
        LandPlayerCreationSession session = landCommand.getPlayerSession(admin.getUniqueId());
        if (session == null) return;

        Location location = block.getLocation();

        if (session.processBlockClick(location)) {
            admin.playSound(admin.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);
            admin.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                location.clone().add(0.5, 1, 0.5), 10, 0.3, 0.3, 0.3, 0);

            admin.sendMessage("");
            admin.sendMessage(session.getProgressMessage(messageService));
            admin.sendMessage(session.getInstructions(messageService));

            // Checked after the progress messages, so the last click still shows the session's own
            // progress line before the preview.
            if (session.isCompleted()) {
                // Unlike the for-sale flow there is no earlier warning step, so this is the only
                // overlap check and it blocks creation.
                if (landManager.wouldOverlap(session.getWorldName(),
                        session.getMinX(), session.getMaxX(), session.getMinZ(), session.getMaxZ())) {
                    admin.sendMessage(messageService != null
                        ? messageService.getMessage("land.listener.overlap_error")
                        : "§c✗ Cette zone chevauche une parcelle existante !");
                    session.removePreviewFences();
                    landCommand.removePlayerSession(admin.getUniqueId());
                    return;
                }

                // Computed once and passed on, so the final price shown in the preview is the
                // value stored on the parcel.
                double price = priceCalculator.calculatePrice(session.getWorldName(),
                    session.getMinX(), session.getMaxX(), session.getMinZ(), session.getMaxZ());

                LandPriceCalculator.PriceBreakdown breakdown = priceCalculator.getPriceBreakdown(
                    session.getWorldName(), session.getMinX(), session.getMaxX(),
                    session.getMinZ(), session.getMaxZ());

                String currencySymbol = economyConfig != null ? economyConfig.getCurrencySymbol() : "$";

                admin.sendMessage("");
                admin.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.admin_preview")
                    : "§e§l⚡ APERÇU DE LA PARCELLE ⚡");
                admin.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.recipient").replace("{player}", session.getTargetPlayerName())
                    : "§7Destinataire: §e" + session.getTargetPlayerName());
                admin.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.land_size").replace("{size}", session.getSizeString()).replace("{area}", String.valueOf(session.getArea()))
                    : "§7Taille: §f" + session.getSizeString() + " §7(" + session.getArea() + " blocs²)");
                admin.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.base_price")
                        .replace("{price}", String.format("%.0f", breakdown.basePrice))
                        .replace("{currency}", currencySymbol)
                    : "§7Prix de base: §f" + String.format("%.0f", breakdown.basePrice) + " " + currencySymbol);

                if (breakdown.neighborCount > 0) {
                    admin.sendMessage(messageService != null
                        ? messageService.getMessage("land.listener.neighbor_bonus")
                            .replace("{percent}", String.format("%.0f", breakdown.neighborBonusPercent))
                            .replace("{count}", String.valueOf(breakdown.neighborCount))
                        : "§7Bonus voisinage: §e+" + String.format("%.0f", breakdown.neighborBonusPercent) +
                            "% §7(" + breakdown.neighborCount + " parcelle(s))");
                }

                admin.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.final_price")
                        .replace("{price}", String.format("%.0f", price))
                        .replace("{currency}", currencySymbol)
                    : "§7Prix final: §a" + String.format("%.0f", price) + " " + currencySymbol);
                admin.sendMessage("");
                admin.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.auto_finalizing")
                    : "§aFinalisation automatique...");

                // Runs in the same click as the preview, so the preview is informational only.
                finalizePlayerLandCreation(admin, session, price);
            }
        } else {
            // A rejected click keeps the session and repeats its instructions.
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.invalid_location")
                : "§c✗ Localisation invalide !");
            admin.sendMessage(session.getInstructions(messageService));
        }
    }

    /**
     * Creates the parcel with no sign location, removes the preview fences on every path, resolves
     * the recipient's UUID and assigns ownership through LandManager.setLandOwner. Success is
     * reported to the admin and, when the recipient is online, to them as well; a failed
     * assignment only sends an error message. The session is removed on every path.
     */
    private void finalizePlayerLandCreation(Player admin, LandPlayerCreationSession session, double price) {
        Land land = landManager.createLand(
            session.getWorldName(), session.getMinX(), session.getMaxX(),
            session.getMinZ(), session.getMaxZ(),
            session.getBaseY(), price, null
        );

        if (land == null) {
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.creation_error")
                : "§c✗ Erreur lors de la création de la parcelle !");
            session.removePreviewFences();
            landCommand.removePlayerSession(admin.getUniqueId());
            return;
        }

        // Removed rather than confirmed, so no fence stays in the world, matching the "no
        // barriers" message sent on success.
        session.removePreviewFences();

        // An exact online name match gives the player's UUID and the name with its actual casing;
        // otherwise the name goes through Bukkit's name-based offline lookup and the typed name is
        // kept as the owner name.
        Player targetPlayer = Bukkit.getPlayerExact(session.getTargetPlayerName());
        String targetName = session.getTargetPlayerName();
        UUID targetUUID;

        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetName = targetPlayer.getName();
        } else {
            @SuppressWarnings("deprecation")
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(session.getTargetPlayerName());
            targetUUID = offlinePlayer.getUniqueId();
        }

        // The boolean result decides between the success messages and the assignment error.
        if (landManager.setLandOwner(land, targetUUID, targetName)) {
            String currencySymbol = economyConfig != null ? economyConfig.getCurrencySymbol() : "$";
            admin.sendMessage("");
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.admin_success")
                : "§a§l✓ PARCELLE CRÉÉE ET ASSIGNÉE !");
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.land_id").replace("{id}", String.valueOf(land.getId()))
                : "§7ID: §f#" + land.getId());
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.admin_owner").replace("{owner}", targetName)
                : "§7Propriétaire: §e" + targetName);
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.land_size").replace("{size}", land.getSizeString()).replace("{area}", String.valueOf(land.getArea()))
                : "§7Taille: §f" + land.getSizeString() + " §7(" + land.getArea() + " blocs²)");
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.admin_price")
                    .replace("{price}", String.format("%.0f", land.getPrice()))
                    .replace("{currency}", currencySymbol)
                : "§7Prix attribué: §a" + String.format("%.0f", land.getPrice()) + " " + currencySymbol);
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.admin_no_barriers")
                : "§7Aucune barrière ni panneau n'a été placé.");
            admin.sendMessage("");
            admin.playSound(admin.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);

            // The gift notice only goes to a recipient found online by the exact-name lookup.
            if (targetPlayer != null && targetPlayer.isOnline()) {
                targetPlayer.sendMessage("");
                targetPlayer.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.gift_title")
                    : "§a§l🎁 PARCELLE OFFERTE ! 🎁");
                targetPlayer.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.gift_message")
                    : "§7Un administrateur vient de vous offrir une parcelle !");
                targetPlayer.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.land_id").replace("{id}", String.valueOf(land.getId()))
                    : "§7ID: §f#" + land.getId());
                targetPlayer.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.land_size").replace("{size}", land.getSizeString()).replace("{area}", String.valueOf(land.getArea()))
                    : "§7Taille: §f" + land.getSizeString() + " §7(" + land.getArea() + " blocs²)");
                // The key has a single {x} placeholder, filled with the whole range including
                // colour codes. Example: X 0..15 and Z 20..35 give "0,20 §7à §f15,35".
                targetPlayer.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.coordinates")
                        .replace("{x}", land.getMinX() + "," + land.getMinZ() + " §7à §f" + land.getMaxX() + "," + land.getMaxZ())
                    : "§7Coordonnées: §f" + land.getMinX() + "," + land.getMinZ() + " §7à §f" + land.getMaxX() + "," + land.getMaxZ());
                // The vertical bounds come from the stored parcel, which was created from the
                // session's base Y.
                targetPlayer.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.height")
                        .replace("{minY}", String.valueOf(land.getMinY()))
                        .replace("{maxY}", String.valueOf(land.getMaxY()))
                    : "§7Hauteur: §fY " + land.getMinY() + " à " + land.getMaxY());
                targetPlayer.sendMessage(messageService != null
                    ? messageService.getMessage("land.listener.gift_by").replace("{admin}", admin.getName())
                    : "§7Offerte par: §e" + admin.getName());
                targetPlayer.sendMessage("");
                targetPlayer.playSound(targetPlayer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            }
        } else {
            admin.sendMessage(messageService != null
                ? messageService.getMessage("land.listener.assignment_error")
                : "§c✗ Erreur lors de l'assignation de la parcelle !");
        }

        // Reached whether assignment succeeded or failed, so the admin always leaves creation mode
        // here.
        landCommand.removePlayerSession(admin.getUniqueId());
    }
}
