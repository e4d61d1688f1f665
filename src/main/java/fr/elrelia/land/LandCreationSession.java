package fr.elrelia.land;

import fr.elrelia.i18n.MessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Manages a land creation session for a player
 * Tracks the step-by-step creation process
 */
public class LandCreationSession {

    private final UUID playerUUID;
    private final String playerName;

    private CreationStep currentStep;
    private Location corner1;
    private Location corner2;
    private Location signLocation;
    private String worldName;

    /**
     * Steps advance strictly in declaration order. getProgressMessage uses the ordinals, so
     * reordering or inserting a constant changes the numbers shown to the player.
     */
    public enum CreationStep {
        CORNER_1("Premier coin"),
        CORNER_2("Coin opposé (diagonal)"),
        SIGN_LOCATION("Emplacement du panneau"),
        COMPLETED("Terminé");

        private final String description;

        CreationStep(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    // Track original block types for preview fences (Location -> original Material)
    private final Map<Location, Material> previewFences = new HashMap<>();

    public LandCreationSession(Player player) {
        this.playerUUID = player.getUniqueId();
        this.playerName = player.getName();
        this.currentStep = CreationStep.CORNER_1;
    }

    /**
     * Process a block click during creation
     * @param location The clicked block location
     * @return true if the click was accepted, false if it needs correction
     */
    public boolean processBlockClick(Location location) {
        // A click with no location or no world is rejected, and the current step stays where it
        // was.
        if (location == null || location.getWorld() == null) {
            return false;
        }

        switch (currentStep) {
            case CORNER_1:
                this.corner1 = location;
                // The world of the first corner fixes the world for the whole session; the second
                // corner and the sign are checked against it.
                this.worldName = location.getWorld().getName();
                this.currentStep = CreationStep.CORNER_2;
                return true;

            case CORNER_2:
                // Must be in the same world
                if (!location.getWorld().getName().equals(worldName)) {
                    return false;
                }

                // The second corner may equal the first, which gives a one-block plot; no size
                // limit is applied here.
                this.corner2 = location;
                this.currentStep = CreationStep.SIGN_LOCATION;
                return true;

            case SIGN_LOCATION:
                // Check if the sign location is within 2 blocks of the plot
                if (isValidSignLocation(location)) {
                    this.signLocation = location;
                    this.currentStep = CreationStep.COMPLETED;
                    return true;
                }
                return false;

            // Once COMPLETED, every further click is rejected and the stored locations stay
            // unchanged.
            default:
                return false;
        }
    }

    /**
     * Check if the sign location is within 2 blocks of the plot
     */
    private boolean isValidSignLocation(Location location) {
        // A sign in another world is rejected before any coordinate is compared.
        if (!location.getWorld().getName().equals(worldName)) {
            return false;
        }

        int x = location.getBlockX();
        int z = location.getBlockZ();

        int minX = getMinX();
        int maxX = getMaxX();
        int minZ = getMinZ();
        int maxZ = getMaxZ();

        // Check if it's inside the plot
        if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
            // The bounds are inclusive and Y is ignored, so any block above or below the footprint
            // also counts as on the plot.
            return false; // Sign cannot be placed ON the plot
        }

        // Check distance from plot (max 2 blocks)
        int distX = 0;
        int distZ = 0;

        // Each axis measures the distance to the nearest edge and is 0 when the sign lies within
        // the span on that axis. For a plot with X 10..20 and Z 0..5, a sign at (22, 7) gives
        // distX 2 and distZ 2 and is accepted, while (23, 3) gives distX 3 and is rejected.
        if (x < minX) {
            distX = minX - x;
        } else if (x > maxX) {
            distX = x - maxX;
        }

        if (z < minZ) {
            distZ = minZ - z;
        } else if (z > maxZ) {
            distZ = z - maxZ;
        }

        return distX <= 2 && distZ <= 2;
    }

    /**
     * Precondition for these bound getters: corner1 must be set. With only one corner, the bounds
     * collapse to that single block.
     */
    public int getMinX() {
        if (corner2 == null) return corner1.getBlockX();
        return Math.min(corner1.getBlockX(), corner2.getBlockX());
    }

    public int getMaxX() {
        if (corner2 == null) return corner1.getBlockX();
        return Math.max(corner1.getBlockX(), corner2.getBlockX());
    }

    public int getMinZ() {
        if (corner2 == null) return corner1.getBlockZ();
        return Math.min(corner1.getBlockZ(), corner2.getBlockZ());
    }

    public int getMaxZ() {
        if (corner2 == null) return corner1.getBlockZ();
        return Math.max(corner1.getBlockZ(), corner2.getBlockZ());
    }

    public int getBaseY() {
        if (corner2 == null) return corner1.getBlockY();
        // Integer division truncates toward zero. Corner heights 64 and 67 give 65, and heights -3
        // and 0 give -1.
        return (corner1.getBlockY() + corner2.getBlockY()) / 2;
    }

    /**
     * Get the current step progress message
     */
    @Deprecated
    public String getProgressMessage() {
        return getProgressMessage(null);
    }

    /**
     * Get the current step progress message with i18n support
     */
    public String getProgressMessage(MessageService messageService) {
        // The step shown is the ordinal plus one, capped at the total. The total is 3 because
        // COMPLETED is left out, so COMPLETED (ordinal 3) still shows as 3/3.
        int completed = currentStep.ordinal();
        int total = CreationStep.SIGN_LOCATION.ordinal() + 1;

        if (messageService != null) {
            return messageService.getMessage("land.creation.stage")
                    .replace("{step}", String.valueOf(Math.min(completed + 1, total)))
                    .replace("{total}", String.valueOf(total))
                    .replace("{description}", getStepDescription(messageService));
        }

        // Without a MessageService, this fixed French text with § colour codes is used.
        return String.format("§e[Parcelle] §7Étape %d/%d: §f%s",
            Math.min(completed + 1, total),
            total,
            currentStep.getDescription());
    }

    /**
     * Get the description of the current step with i18n support
     */
    private String getStepDescription(MessageService messageService) {
        if (messageService == null) {
            return currentStep.getDescription();
        }
        // The switch over the enum is exhaustive, so adding a CreationStep constant without a case
        // here fails to compile.
        return switch (currentStep) {
            case CORNER_1 -> messageService.getMessage("land.step.corner_1");
            case CORNER_2 -> messageService.getMessage("land.step.corner_2");
            case SIGN_LOCATION -> messageService.getMessage("land.step.sign_location");
            case COMPLETED -> messageService.getMessage("land.step.completed");
        };
    }

    /**
     * Get the instructions for the current step
     */
    @Deprecated
    public String getInstructions() {
        return getInstructions(null);
    }

    /**
     * Get the instructions for the current step with i18n support
     */
    public String getInstructions(MessageService messageService) {
        if (messageService != null) {
            return switch (currentStep) {
                case CORNER_1 -> messageService.getMessage("land.creation.corner_1");
                case CORNER_2 -> messageService.getMessage("land.creation.corner_2");
                case SIGN_LOCATION -> messageService.getMessage("land.creation.sign_placement");
                case COMPLETED -> messageService.getMessage("land.creation.success");
            };
        }
        return switch (currentStep) {
            case CORNER_1 -> "§7Clic droit sur un bloc pour définir le premier coin";
            case CORNER_2 -> "§7Clic droit sur le coin diagonalement opposé";
            case SIGN_LOCATION -> "§7Clic droit sur un bloc pour placer le panneau (à 2 blocs max de la parcelle)";
            case COMPLETED -> "§a✓ Parcelle créée avec succès !";
        };
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public CreationStep getCurrentStep() {
        return currentStep;
    }

    public Location getCorner1() {
        return corner1;
    }

    public Location getCorner2() {
        return corner2;
    }

    public Location getSignLocation() {
        return signLocation;
    }

    public String getWorldName() {
        return worldName;
    }

    public boolean isComplete() {
        return currentStep == CreationStep.COMPLETED;
    }

    /**
     * Get the number of corners defined so far
     */
    public int getCornerCount() {
        int count = 0;
        if (corner1 != null) count++;
        if (corner2 != null) count++;
        return count;
    }

    /**
     * Get all defined corners as a list
     */
    public List<Location> getCorners() {
        List<Location> corners = new ArrayList<>();
        if (corner1 != null) corners.add(corner1);
        if (corner2 != null) corners.add(corner2);
        return corners;
    }

    /**
     * Update preview fences based on current corners
     * Places fence blocks along edges/corners
     */
    public void updatePreviewFences() {
        // Remove old fences first
        removePreviewFences();

        // worldName stays null until the first corner is accepted, so no preview is drawn before
        // that.
        if (worldName == null) return;

        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        int cornerCount = getCornerCount();
        if (cornerCount < 1) return;

        // With 1 corner: just place fence at the clicked position
        if (cornerCount == 1) {
            // With a single corner, only a marker at the clicked column is placed.
            placePreviewFenceAt(world, corner1.getBlockX(), corner1.getBlockY(), corner1.getBlockZ());
            return;
        }

        // With 2 corners: create fences along the edges
        int minX = getMinX();
        int maxX = getMaxX();
        int minZ = getMinZ();
        int maxZ = getMaxZ();
        int baseY = getBaseY();

        // Draw fences along the perimeter
        // North edge (minZ)
        for (int x = minX; x <= maxX; x++) {
            placePreviewFenceAt(world, x, baseY, minZ);
        }
        // South edge (maxZ)
        for (int x = minX; x <= maxX; x++) {
            placePreviewFenceAt(world, x, baseY, maxZ);
        }
        // West edge (minX) - excluding corners already done
        for (int z = minZ + 1; z < maxZ; z++) {
            placePreviewFenceAt(world, minX, baseY, z);
        }
        // East edge (maxX) - excluding corners already done
        for (int z = minZ + 1; z < maxZ; z++) {
            placePreviewFenceAt(world, maxX, baseY, z);
        }
    }

    /**
     * Fill a rectangular area with preview fences
     */
    private void drawPreviewLine(World world, int x1, int x2, int z1, int z2, int baseY) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                placePreviewFenceAt(world, x, baseY, z);
            }
        }
    }

    /**
     * Place a preview fence at the given coordinates
     * Places fence on TOP of the block at the given Y level
     * Stores the original block type for restoration
     */
    private void placePreviewFenceAt(World world, int x, int y, int z) {
        // Find the highest block at this X,Z to determine the surface level
        int surfaceY = world.getHighestBlockYAt(x, z);

        // Place fence on top of the surface (or at provided baseY if higher)
        int targetY = Math.max(y, surfaceY);

        Block block = world.getBlockAt(x, targetY, z);

        // If the block is solid, place fence one block higher (only if that spot is air or grass)
        if (!block.getType().isAir() && block.getType() != Material.TALL_GRASS
                && block.getType() != Material.SHORT_GRASS && block.getType() != Material.FERN) {
            block = world.getBlockAt(x, targetY + 1, z);
            if (block.getType().isAir() || block.getType() == Material.TALL_GRASS
                    || block.getType() == Material.SHORT_GRASS || block.getType() == Material.FERN) {
                Location loc = block.getLocation();
                // Only the first material seen at a position is kept. A later placement on the
                // same block therefore never records a fence as the original. The keys come from
                // block.getLocation(), so the same block always maps to the same key.
                if (!previewFences.containsKey(loc)) {
                    previewFences.put(loc, block.getType());
                }
                block.setType(Material.OAK_FENCE);
            }
        } else {
            // Store what was there (air or grass replaced by fence)
            Location loc = block.getLocation();
            if (!previewFences.containsKey(loc)) {
                previewFences.put(loc, block.getType());
            }
            block.setType(Material.OAK_FENCE);
        }
    }

    /**
     * Remove all preview fences and restore original blocks
     */
    public void removePreviewFences() {
        for (Map.Entry<Location, Material> entry : previewFences.entrySet()) {
            Location loc = entry.getKey();
            Material originalMaterial = entry.getValue();

            if (loc.getWorld() != null) {
                Block block = loc.getBlock();
                // Only restore if it's still a fence (we placed it)
                if (block.getType() == Material.OAK_FENCE) {
                    block.setType(originalMaterial);
                }
            }
        }
        // After clearing, a later update starts from the restored terrain.
        previewFences.clear();
    }

    /**
     * Called when the land is confirmed/created - fences become permanent
     */
    public void confirmPreviewFences() {
        // Just clear the tracking map, fences stay as they are
        previewFences.clear();
    }
}
