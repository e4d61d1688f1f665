package fr.elrelia.land;

import fr.elrelia.i18n.MessageService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/**
 * Session de création de parcelle menée par un admin pour un joueur cible.
 * Les 2 coins de la parcelle sont sélectionnés en cliquant dans le monde.
 */
public class LandPlayerCreationSession {

    private final UUID adminUUID;
    private final String adminName;

    // Joueur cible pour qui la parcelle est créée
    private final String targetPlayerName;

    // Étape de la sélection (premier coin, coin opposé, terminé)
    private CreationStep currentStep;

    // Coordonnées des coins sélectionnés
    private Location corner1;
    private Location corner2;

    // Nom du monde (dérivé du corner1)
    private String worldName;

    // Blocs temporaires placés pendant la preview, avec l'état d'origine du bloc (contenu, orientation)
    private final Map<Location, BlockState> previewFences = new HashMap<>();

    public enum CreationStep {
        CORNER_1("Premier coin"),
        CORNER_2("Coin opposé (diagonal)"),
        COMPLETED("Terminé");

        private final String description;

        CreationStep(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Starts at CORNER_1 with no corners set. The admin's UUID and name are captured once, at
     * creation.
     */
    public LandPlayerCreationSession(Player admin, String targetPlayerName) {
        this.adminUUID = admin.getUniqueId();
        this.adminName = admin.getName();
        this.targetPlayerName = targetPlayerName;
        this.currentStep = CreationStep.CORNER_1;
    }

    /**
     * Traite un clic sur un bloc dans le monde
     * @param location Location du bloc cliqué
     * @return true si le clic est valide et traité, false sinon
     */
    public boolean processBlockClick(Location location) {
        // A rejected click does not advance the step.
        if (location == null || location.getWorld() == null) {
            return false;
        }

        switch (currentStep) {
            case CORNER_1:
                corner1 = location;
                worldName = location.getWorld().getName();
                currentStep = CreationStep.CORNER_2;
                showPreviewCorner(location);
                return true;

            case CORNER_2:
                // Both corners must be in the world fixed by corner 1. A click in another world
                // returns false and leaves the step at CORNER_2.
                if (!location.getWorld().getName().equals(worldName)) {
                    return false;
                }
                corner2 = location;
                currentStep = CreationStep.COMPLETED;
                updatePreviewFences();
                return true;

            // Once COMPLETED, further clicks are refused and the corners can no longer change.
            default:
                return false;
        }
    }

    /**
     * X minimum de la région
     */
    public int getMinX() {
        // Before corner 2 is set, the region is the single column of corner 1. corner1 must be
        // set, so these getters are only usable after the first click.
        if (corner2 == null) return corner1.getBlockX();
        return Math.min(corner1.getBlockX(), corner2.getBlockX());
    }

    /**
     * X maximum de la région
     */
    public int getMaxX() {
        if (corner2 == null) return corner1.getBlockX();
        return Math.max(corner1.getBlockX(), corner2.getBlockX());
    }

    /**
     * Z minimum de la région
     */
    public int getMinZ() {
        if (corner2 == null) return corner1.getBlockZ();
        return Math.min(corner1.getBlockZ(), corner2.getBlockZ());
    }

    /**
     * Z maximum de la région
     */
    public int getMaxZ() {
        if (corner2 == null) return corner1.getBlockZ();
        return Math.max(corner1.getBlockZ(), corner2.getBlockZ());
    }

    /**
     * Hauteur Y du coin 1
     */
    public int getBaseY() {
        return corner1.getBlockY();
    }

    /**
     * Place un bloc d'or temporaire sur le coin cliqué (preview étape 1)
     */
    private void showPreviewCorner(Location corner) {
        World world = corner.getWorld();
        if (world == null) return;

        // Rebuilt from block coordinates so the map key matches the one addPreviewFence builds for
        // the same block. The clicked location may carry fractions or yaw and pitch, and Location
        // equality compares those.
        Location fenceLocation = new Location(world, corner.getBlockX(), corner.getBlockY(), corner.getBlockZ());
        if (!previewFences.containsKey(fenceLocation)) {
            BlockState original = fenceLocation.getBlock().getState();
            previewFences.put(fenceLocation, original);
            fenceLocation.getBlock().setType(Material.GOLD_BLOCK);
        }
    }

    /**
     * Affiche un aperçu du bord de la région en blocs d'or (preview étape 2)
     */
    private void updatePreviewFences() {
        if (corner1 == null || corner2 == null) return;

        World world = Bukkit.getWorld(worldName);
        // Returns before removing anything, so if the world is not loaded the corner 1 marker
        // stays in place.
        if (world == null) return;

        // Supprimer les anciens blocs avant de redessiner
        removePreviewFences();

        // The border is always drawn at corner 1's height. Corner 2's Y is ignored here and in
        // getBaseY.
        int y = corner1.getBlockY();
        int minX = getMinX();
        int maxX = getMaxX();
        int minZ = getMinZ();
        int maxZ = getMaxZ();

        for (int x = minX; x <= maxX; x++) addPreviewFence(world, x, y, minZ); // nord
        for (int x = minX; x <= maxX; x++) addPreviewFence(world, x, y, maxZ); // sud
        for (int z = minZ; z <= maxZ; z++) addPreviewFence(world, minX, y, z); // ouest
        for (int z = minZ; z <= maxZ; z++) addPreviewFence(world, maxX, y, z); // est
    }

    /**
     * Place un bloc d'or à la position donnée, ou une position au-dessus si l'emplacement
     * est de l'air, de l'eau ou de la lave
     */
    private void addPreviewFence(World world, int x, int y, int z) {
        Location loc = new Location(world, x, y, z);
        Material current = loc.getBlock().getType();

        // Si le bloc de base est de l'air/eau/lave, placer le bloc une position au-dessus
        if (current == Material.AIR || current == Material.WATER || current == Material.LAVA) {
            // Shifted by one block only, with no check of what lies at y + 1. The state stored for
            // restoring is the one at the shifted position.
            loc = new Location(world, x, y + 1, z);
        }

        // Only the first captured state per position is kept. Recapturing a block that is already
        // gold would make the restore put gold back. This also skips the four border corners that
        // two loops both visit.
        if (!previewFences.containsKey(loc)) {
            previewFences.put(loc, loc.getBlock().getState());
            loc.getBlock().setType(Material.GOLD_BLOCK);
        }
    }

    /**
     * Restaure les blocs originaux de la preview (type, contenu, orientation)
     */
    public void removePreviewFences() {
        for (Map.Entry<Location, BlockState> entry : previewFences.entrySet()) {
            // The forced update writes back the captured type and data even if the block has
            // changed since. Physics is off, so neighbouring blocks are not updated by the
            // restore.
            entry.getValue().update(true, false);
        }
        previewFences.clear();
    }

    /**
     * @deprecated Utiliser getProgressMessage(MessageService)
     */
    @Deprecated
    public String getProgressMessage() {
        // A null service selects the built-in French text with § colour codes below.
        return getProgressMessage(null);
    }

    /**
     * Retourne un message de progression basé sur l'étape actuelle (i18n)
     */
    public String getProgressMessage(MessageService messageService) {
        if (messageService != null) {
            return switch (currentStep) {
                case CORNER_1 -> messageService.getMessage("land.player.stage_corner1")
                        .replace("{description}", getStepDescription(messageService));
                case CORNER_2 -> messageService.getMessage("land.player.stage_corner2")
                        .replace("{description}", getStepDescription(messageService));
                case COMPLETED -> messageService.getMessage("land.player.stage_completed");
            };
        }

        return switch (currentStep) {
            case CORNER_1 -> "§7Étape 1/2: " + currentStep.getDescription();
            case CORNER_2 -> "§7Étape 2/2: " + currentStep.getDescription();
            case COMPLETED -> "§a✓ Prêt à créer la parcelle";
        };
    }

    /**
     * Retourne la description d'une étape traduite (i18n)
     */
    private String getStepDescription(MessageService messageService) {
        if (messageService == null) {
            return currentStep.getDescription();
        }

        return switch (currentStep) {
            case CORNER_1 -> messageService.getMessage("land.step.corner_1");
            case CORNER_2 -> messageService.getMessage("land.step.corner_2");
            case COMPLETED -> messageService.getMessage("land.step.completed");
        };
    }

    /**
     * @deprecated Utiliser getInstructions(MessageService)
     */
    @Deprecated
    public String getInstructions() {
        return getInstructions(null);
    }

    /**
     * Retourne les instructions pour l'étape actuelle (i18n)
     */
    public String getInstructions(MessageService messageService) {
        if (messageService != null) {
            return switch (currentStep) {
                case CORNER_1 -> messageService.getMessage("land.player.instruction_corner1");
                case CORNER_2 -> messageService.getMessage("land.player.instruction_corner2");
                // {player} in the message is replaced by the target player's name.
                case COMPLETED -> messageService.getMessage("land.player.instruction_confirm")
                        .replace("{player}", targetPlayerName);
            };
        }

        return switch (currentStep) {
            case CORNER_1 -> "§f➤ §7Clic droit sur le §fpremier coin §7de la parcelle";
            case CORNER_2 -> "§f➤ §7Clic droit sur le §fcoin opposé §7(diagonal)";
            case COMPLETED -> "§f➤ §7Tapez §f/land confirm §7pour créer la parcelle pour §e" + targetPlayerName;
        };
    }

    // Getters
    public UUID getAdminUUID() {
        return adminUUID;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getTargetPlayerName() {
        return targetPlayerName;
    }

    public CreationStep getCurrentStep() {
        return currentStep;
    }

    public String getWorldName() {
        return worldName;
    }

    public Location getCorner1() {
        return corner1;
    }

    public Location getCorner2() {
        return corner2;
    }

    /**
     * Vérifie si la création est terminée (les 2 coins ont été sélectionnés)
     */
    public boolean isCompleted() {
        return currentStep == CreationStep.COMPLETED;
    }

    /**
     * @return La taille de la parcelle en String (ex: "10x15")
     */
    public String getSizeString() {
        if (corner2 == null) {
            return "?x?";
        }
        // Example: corners at x 3 and 12, z -2 and 12 give "10x15". The + 1 counts both edge
        // blocks.
        int width = Math.abs(getMaxX() - getMinX()) + 1;
        int length = Math.abs(getMaxZ() - getMinZ()) + 1;
        return width + "x" + length;
    }

    /**
     * @return L'aire totale de la parcelle (en blocs²)
     */
    public int getArea() {
        // Returns 0 until the second corner is set; otherwise a 10x15 region gives 150.
        if (corner2 == null) {
            return 0;
        }
        int width = Math.abs(getMaxX() - getMinX()) + 1;
        int length = Math.abs(getMaxZ() - getMinZ()) + 1;
        return width * length;
    }
}
