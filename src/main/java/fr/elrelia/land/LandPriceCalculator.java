package fr.elrelia.land;

import java.util.Collection;

import org.bukkit.plugin.Plugin;

/**
 * Calculateur de prix pour les parcelles
 * Calcul basé sur :
 * - Prix par bloc (AIRE = largeur × longueur)
 * - Prix minimum par parcelle
 * - Bonus voisin : augmentation du prix basée sur le nombre de parcelles possédées à proximité
 */
public class LandPriceCalculator {

    private final Plugin plugin;
    private final LandManager landManager;

    // Valeurs par défaut si absentes de la configuration
    private static final double DEFAULT_PRICE_PER_BLOCK = 10.0;
    private static final double DEFAULT_MIN_PRICE = 500.0;
    private static final double DEFAULT_NEIGHBOR_BONUS_PERCENT = 20.0;
    private static final int DEFAULT_NEIGHBOR_DISTANCE = 5;

    public LandPriceCalculator(Plugin plugin, LandManager landManager) {
        this.plugin = plugin;
        this.landManager = landManager;
    }

    /**
     * Calcule le prix d'une parcelle, en prenant en compte le nombre de parcelles voisines (bonus).
     *
     * Formule :
     *   base = max(minPrice, aire × pricePerBlock)
     *   neighborBonus = count(voisines possédées) × (neighborBonusPercent / 100)
     *   finalPrice = base × (1 + neighborBonus)
     *
     * @return Le prix (arrondi à l'entier)
     */
    public double calculatePrice(String worldName, int minX, int maxX, int minZ, int maxZ) {
        // Config is read on every call. The defaults are used only when a key is absent.
        double pricePerBlock = plugin.getConfig().getDouble("land.price-per-block", DEFAULT_PRICE_PER_BLOCK);
        double minPrice = plugin.getConfig().getDouble("land.min-price", DEFAULT_MIN_PRICE);
        double neighborBonusPercent = plugin.getConfig().getDouble("land.neighbor-bonus-percent", DEFAULT_NEIGHBOR_BONUS_PERCENT);
        int neighborDistance = plugin.getConfig().getInt("land.neighbor-distance", DEFAULT_NEIGHBOR_DISTANCE);

        // Calculer l'aire
        int width = Math.abs(maxX - minX) + 1;
        int length = Math.abs(maxZ - minZ) + 1;
        // abs lets swapped bounds give the same area, and each side counts both edge blocks.
        int area = width * length;

        // Prix de base
        double basePrice = area * pricePerBlock;
        basePrice = Math.max(basePrice, minPrice);

        // Bonus voisins : compter les parcelles voisines possédées
        int ownedNeighbors = countOwnedNeighbors(worldName, minX, maxX, minZ, maxZ, neighborDistance);
        // Example: 10x15 = 150 blocks × 10 = 1500 base. Two owned neighbours at 20 % give 1.4, so
        // the price is 2100. A 4x5 land gives 200, which is raised to the 500 minimum.
        double neighborBonus = 1.0 + (ownedNeighbors * neighborBonusPercent / 100.0);
        double finalPrice = basePrice * neighborBonus;

        // Math.round returns a long, so the result is always a whole number.
        return Math.round(finalPrice);
    }

    /**
     * Compte les parcelles possédées qui sont à une distance <= neighborDistance de la nouvelle zone
     */
    private int countOwnedNeighbors(String worldName, int minX, int maxX, int minZ, int maxZ, int distance) {
        Collection<Land> allLands = landManager.getAllLands();
        int count = 0;

        for (Land land : allLands) {
            // Only owned lands in the same world count. land.getWorldName() must be non-null.
            if (!land.getWorldName().equals(worldName) || !land.isOwned()) {
                continue;
            }

            // Calculer la distance entre les deux parcelles
            if (isWithinDistance(minX, maxX, minZ, maxZ, land, distance)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Vérifie si une autre parcelle est dans un rayon de distance
     */
    private boolean isWithinDistance(int minX, int maxX, int minZ, int maxZ, Land land, int distance) {
        int landMinX = land.getMinX();
        int landMaxX = land.getMaxX();
        int landMinZ = land.getMinZ();
        int landMaxZ = land.getMaxZ();

        // Distance sur l'axe X
        int xDistance = 0;
        // Gap between facing edges in blocks; overlapping ranges give 0. Example: maxX 10 and
        // landMinX 14 give 4, which is within the default 5.
        if (maxX < landMinX) xDistance = landMinX - maxX;
        else if (minX > landMaxX) xDistance = minX - landMaxX;

        // Distance sur l'axe Z
        int zDistance = 0;
        if (maxZ < landMinZ) zDistance = landMinZ - maxZ;
        else if (minZ > landMaxZ) zDistance = minZ - landMaxZ;

        // Distance de Chebyshev
        int chebyshevDistance = Math.max(xDistance, zDistance);

        // The larger axis gap decides, so a diagonal offset counts as its bigger gap.
        return chebyshevDistance <= distance;
    }

    /**
     * Retourne un détail du calcul du prix
     */
    public PriceBreakdown getPriceBreakdown(String worldName, int minX, int maxX, int minZ, int maxZ) {
        double pricePerBlock = plugin.getConfig().getDouble("land.price-per-block", DEFAULT_PRICE_PER_BLOCK);
        double minPrice = plugin.getConfig().getDouble("land.min-price", DEFAULT_MIN_PRICE);
        double neighborBonusPercent = plugin.getConfig().getDouble("land.neighbor-bonus-percent", DEFAULT_NEIGHBOR_BONUS_PERCENT);
        int neighborDistance = plugin.getConfig().getInt("land.neighbor-distance", DEFAULT_NEIGHBOR_DISTANCE);

        int width = Math.abs(maxX - minX) + 1;
        int length = Math.abs(maxZ - minZ) + 1;
        int area = width * length;

        double basePrice = Math.max(area * pricePerBlock, minPrice);
        int ownedNeighbors = countOwnedNeighbors(worldName, minX, maxX, minZ, maxZ, neighborDistance);
        // Unlike in calculatePrice, this is the total percent (40.0 for two neighbours at 20 %).
        // The breakdown field neighborBonusPercent holds this total, not a per-neighbour rate.
        double neighborBonus = ownedNeighbors * neighborBonusPercent;
        // Must give the same result as calculatePrice so the breakdown shows the same price.
        double finalPrice = Math.round(basePrice * (1.0 + neighborBonus / 100.0));

        return new PriceBreakdown(
            area,
            pricePerBlock,
            basePrice,
            ownedNeighbors,
            neighborBonus,
            finalPrice
        );
    }

    /**
     * Classe pour stocker le détail du calcul de prix
     */
    public static class PriceBreakdown {
        public final int area;
        public final double pricePerBlock;
        public final double basePrice;
        public final int neighborCount;
        public final double neighborBonusPercent;
        public final double finalPrice;

        public PriceBreakdown(int area, double pricePerBlock, double basePrice, int neighborCount, double neighborBonusPercent, double finalPrice) {
            this.area = area;
            this.pricePerBlock = pricePerBlock;
            this.basePrice = basePrice;
            this.neighborCount = neighborCount;
            this.neighborBonusPercent = neighborBonusPercent;
            this.finalPrice = finalPrice;
        }
    }
}
