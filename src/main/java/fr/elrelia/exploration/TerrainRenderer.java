/*
 * Turns block data from a Bukkit world into top-down map images, with one colored cell per block
 * column. Each column's topmost non-air material is looked up in a static ARGB color table,
 * falling back to rules on the material's name, and the color is then brightened or darkened by
 * how far the column's surface sits above or below the world's sea level. renderChunk builds a
 * 16x16 image from a chunk snapshot, and generateTile and renderExploredArea scale those images
 * into a PNG tile or a preview image. Both of those read their explored chunks from a set of "x,z"
 * string keys and draw a flat placeholder for chunks that are not currently loaded.
 * renderTileFromSnapshots instead paints a fixed 256x256 tile, block by block, from a 4x4 grid of
 * snapshots taken beforehand.
 */
package fr.elrelia.exploration;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Terrain renderer - generates top-down map tiles
 * Uses per-material block colors + height shading
 */
public class TerrainRenderer {
    
    /**
     * Used for the data folder in the constructor and for the logger when PNG encoding fails.
     */
    private final JavaPlugin plugin;
    /**
     * The "tiles" subdirectory of the plugin's data folder, created by the constructor if it is
     * missing.
     */
    private final File tilesFolder;
    
    // Per-tile timestamps
    private final Map<String, Long> tileTimestamps;
    
    // Tile edge length in pixels
    public static final int TILE_SIZE = 256; // 256x256 pixels per tile
    
    // Block colors by material
    private static final Map<Material, Integer> BLOCK_COLORS = new HashMap<>();
    
    static {
        // === GRASS & DIRT ===
        BLOCK_COLORS.put(Material.GRASS_BLOCK, 0xFF7DB054);      // Green
        // Colors are packed ARGB ints with alpha in the top byte, so 0xFF means fully opaque; the
        // plants that grow on grass share the grass block's green, so a column topped by a plant
        // looks almost the same as bare grass.
        BLOCK_COLORS.put(Material.SHORT_GRASS, 0xFF7DB054);
        BLOCK_COLORS.put(Material.TALL_GRASS, 0xFF7DB054);
        BLOCK_COLORS.put(Material.FERN, 0xFF6B9B3A);
        BLOCK_COLORS.put(Material.LARGE_FERN, 0xFF6B9B3A);
        BLOCK_COLORS.put(Material.DIRT, 0xFF8B6914);             // Brown
        BLOCK_COLORS.put(Material.COARSE_DIRT, 0xFF6B5114);
        BLOCK_COLORS.put(Material.ROOTED_DIRT, 0xFF7B5914);
        BLOCK_COLORS.put(Material.DIRT_PATH, 0xFF9B7B24);
        BLOCK_COLORS.put(Material.FARMLAND, 0xFF5B4114);
        BLOCK_COLORS.put(Material.PODZOL, 0xFF5B4930);
        BLOCK_COLORS.put(Material.MYCELIUM, 0xFF8B7D8B);
        BLOCK_COLORS.put(Material.MUD, 0xFF4B3B2B);
        BLOCK_COLORS.put(Material.MUDDY_MANGROVE_ROOTS, 0xFF4B3B2B);
        
        // === STONE & COBBLESTONE ===
        BLOCK_COLORS.put(Material.STONE, 0xFF7F7F7F);            // Gray
        BLOCK_COLORS.put(Material.COBBLESTONE, 0xFF6F6F6F);
        BLOCK_COLORS.put(Material.MOSSY_COBBLESTONE, 0xFF5F7F5F);
        BLOCK_COLORS.put(Material.GRANITE, 0xFF9F6B5B);          // Reddish brown
        BLOCK_COLORS.put(Material.DIORITE, 0xFFBFBFBF);          // Light gray
        BLOCK_COLORS.put(Material.ANDESITE, 0xFF8F8F8F);         // Medium gray
        BLOCK_COLORS.put(Material.DEEPSLATE, 0xFF4F4F5F);        // Dark gray
        BLOCK_COLORS.put(Material.TUFF, 0xFF6B6B5B);             // Warm gray
        BLOCK_COLORS.put(Material.CALCITE, 0xFFDFDFD0);          // Off-white
        BLOCK_COLORS.put(Material.DRIPSTONE_BLOCK, 0xFF7B6B5B);  // Tan
        BLOCK_COLORS.put(Material.SMOOTH_BASALT, 0xFF3F3F3F);    // Very dark
        BLOCK_COLORS.put(Material.BASALT, 0xFF4B4B4B);
        BLOCK_COLORS.put(Material.BLACKSTONE, 0xFF2B2B2B);       // Almost black
        
        // === SAND & GRAVEL ===
        BLOCK_COLORS.put(Material.SAND, 0xFFE5D9A3);             // Beige
        BLOCK_COLORS.put(Material.RED_SAND, 0xFFB86B3B);         // Orange-red
        BLOCK_COLORS.put(Material.GRAVEL, 0xFF8B7B7B);           // Gray-brown
        BLOCK_COLORS.put(Material.CLAY, 0xFF9FABC7);             // Light blue-gray
        BLOCK_COLORS.put(Material.SANDSTONE, 0xFFD9C97B);        // Tan
        BLOCK_COLORS.put(Material.RED_SANDSTONE, 0xFF9B4B2B);    // Red-brown
        
        // === WATER & ICE ===
        BLOCK_COLORS.put(Material.WATER, 0xFF3F76E4);            // Blue
        // Ice variants run from lighter to darker blue, so frosted, plain, packed and blue ice can
        // be told apart on the map.
        BLOCK_COLORS.put(Material.ICE, 0xFF9FAFFF);              // Light blue
        BLOCK_COLORS.put(Material.PACKED_ICE, 0xFF8F9FEF);
        BLOCK_COLORS.put(Material.BLUE_ICE, 0xFF7F8FDF);
        BLOCK_COLORS.put(Material.FROSTED_ICE, 0xFFAFBFFF);
        BLOCK_COLORS.put(Material.SNOW, 0xFFFAFAFA);             // White
        BLOCK_COLORS.put(Material.SNOW_BLOCK, 0xFFFAFAFA);
        BLOCK_COLORS.put(Material.POWDER_SNOW, 0xFFF5F5FF);
        
        // === WOOD & WOOD PRODUCTS ===
        // Oak
        BLOCK_COLORS.put(Material.OAK_LOG, 0xFF6B5030);          // Brown wood
        BLOCK_COLORS.put(Material.OAK_WOOD, 0xFF6B5030);
        BLOCK_COLORS.put(Material.OAK_PLANKS, 0xFFA88B5B);       // Light brown
        BLOCK_COLORS.put(Material.OAK_LEAVES, 0xFF4B7B2B);       // Green foliage
        
        // Spruce
        BLOCK_COLORS.put(Material.SPRUCE_LOG, 0xFF3B2B1B);       // Very dark brown
        BLOCK_COLORS.put(Material.SPRUCE_WOOD, 0xFF3B2B1B);
        BLOCK_COLORS.put(Material.SPRUCE_PLANKS, 0xFF6B5030);
        BLOCK_COLORS.put(Material.SPRUCE_LEAVES, 0xFF3B5B3B);    // Dark green
        
        // Birch
        BLOCK_COLORS.put(Material.BIRCH_LOG, 0xFFDFDFCF);        // Whitish
        BLOCK_COLORS.put(Material.BIRCH_WOOD, 0xFFDFDFCF);
        BLOCK_COLORS.put(Material.BIRCH_PLANKS, 0xFFC9B77B);     // Tan
        BLOCK_COLORS.put(Material.BIRCH_LEAVES, 0xFF5B8B4B);     // Light green
        
        // Jungle
        BLOCK_COLORS.put(Material.JUNGLE_LOG, 0xFF5B4B2B);       // Tan brown
        BLOCK_COLORS.put(Material.JUNGLE_WOOD, 0xFF5B4B2B);
        BLOCK_COLORS.put(Material.JUNGLE_PLANKS, 0xFFAB7B5B);
        BLOCK_COLORS.put(Material.JUNGLE_LEAVES, 0xFF2B7B1B);    // Tropical green
        
        // Acacia
        BLOCK_COLORS.put(Material.ACACIA_LOG, 0xFF6B5B4B);
        BLOCK_COLORS.put(Material.ACACIA_WOOD, 0xFF6B5B4B);
        BLOCK_COLORS.put(Material.ACACIA_PLANKS, 0xFFB86B3B);
        BLOCK_COLORS.put(Material.ACACIA_LEAVES, 0xFF5B9B3B);    // Savanna green
        
        // Dark Oak
        BLOCK_COLORS.put(Material.DARK_OAK_LOG, 0xFF2B2010);     // Almost black
        BLOCK_COLORS.put(Material.DARK_OAK_WOOD, 0xFF2B2010);
        BLOCK_COLORS.put(Material.DARK_OAK_PLANKS, 0xFF3B2B1B);
        BLOCK_COLORS.put(Material.DARK_OAK_LEAVES, 0xFF2B5B1B);  // Dark forest green
        
        // Mangrove
        BLOCK_COLORS.put(Material.MANGROVE_LOG, 0xFF5B3B2B);
        BLOCK_COLORS.put(Material.MANGROVE_WOOD, 0xFF5B3B2B);
        BLOCK_COLORS.put(Material.MANGROVE_PLANKS, 0xFF7B3B2B);
        BLOCK_COLORS.put(Material.MANGROVE_LEAVES, 0xFF4B8B3B);
        BLOCK_COLORS.put(Material.MANGROVE_ROOTS, 0xFF4B3B2B);
        
        // Cherry
        BLOCK_COLORS.put(Material.CHERRY_LOG, 0xFFE5B5C5);       // Pinkish
        BLOCK_COLORS.put(Material.CHERRY_WOOD, 0xFFE5B5C5);
        BLOCK_COLORS.put(Material.CHERRY_PLANKS, 0xFFE5C5C5);    // Pink
        BLOCK_COLORS.put(Material.CHERRY_LEAVES, 0xFFFFB5D5);    // Pink blossom
        
        // Nether wood
        BLOCK_COLORS.put(Material.CRIMSON_STEM, 0xFF6B1B2B);     // Red-brown
        BLOCK_COLORS.put(Material.CRIMSON_HYPHAE, 0xFF6B1B2B);
        BLOCK_COLORS.put(Material.CRIMSON_PLANKS, 0xFF6B2B3B);
        BLOCK_COLORS.put(Material.NETHER_WART_BLOCK, 0xFF7B1B1B); // Red
        
        // Warped blocks get blue-green tones against the red of the crimson entries above, so the
        // two nether forests stand out from each other.
        BLOCK_COLORS.put(Material.WARPED_STEM, 0xFF1B6B6B);      // Blue-green
        BLOCK_COLORS.put(Material.WARPED_HYPHAE, 0xFF1B6B6B);
        BLOCK_COLORS.put(Material.WARPED_PLANKS, 0xFF2B6B6B);
        BLOCK_COLORS.put(Material.WARPED_WART_BLOCK, 0xFF1B8B7B);
        
        // === NETHER BLOCKS ===
        BLOCK_COLORS.put(Material.NETHERRACK, 0xFF7B2B2B);       // Red-brown
        BLOCK_COLORS.put(Material.NETHER_BRICKS, 0xFF2B1515);    // Very dark red
        BLOCK_COLORS.put(Material.RED_NETHER_BRICKS, 0xFF4B1010); // Dark red
        BLOCK_COLORS.put(Material.SOUL_SAND, 0xFF5B4B3B);        // Brown-gray
        BLOCK_COLORS.put(Material.SOUL_SOIL, 0xFF4B3B2B);
        BLOCK_COLORS.put(Material.GLOWSTONE, 0xFFFFD070);        // Yellow-orange glow
        BLOCK_COLORS.put(Material.NETHER_GOLD_ORE, 0xFF7B4B2B);
        BLOCK_COLORS.put(Material.ANCIENT_DEBRIS, 0xFF5B4030);   // Dark brown
        BLOCK_COLORS.put(Material.CRYING_OBSIDIAN, 0xFF2B0B4B);  // Dark purple
        BLOCK_COLORS.put(Material.MAGMA_BLOCK, 0xFFBB4B00);      // Orange-red
        BLOCK_COLORS.put(Material.SHROOMLIGHT, 0xFFFFA050);      // Orange
        
        // === END BLOCKS ===
        BLOCK_COLORS.put(Material.END_STONE, 0xFFD9D99B);        // Sandy yellow
        BLOCK_COLORS.put(Material.END_STONE_BRICKS, 0xFFC9C98B);
        BLOCK_COLORS.put(Material.PURPUR_BLOCK, 0xFFA56FA5);     // Purple
        BLOCK_COLORS.put(Material.PURPUR_PILLAR, 0xFFB57FB5);
        BLOCK_COLORS.put(Material.CHORUS_PLANT, 0xFF5B3B5B);
        BLOCK_COLORS.put(Material.CHORUS_FLOWER, 0xFF9B6B9B);
        
        // === ORES (common ones) ===
        BLOCK_COLORS.put(Material.COAL_ORE, 0xFF5F5F5F);         // Dark gray
        BLOCK_COLORS.put(Material.DEEPSLATE_COAL_ORE, 0xFF4F4F4F); // Darker
        BLOCK_COLORS.put(Material.IRON_ORE, 0xFFAF8B7B);         // Tan-gray
        BLOCK_COLORS.put(Material.DEEPSLATE_IRON_ORE, 0xFF7F5B4B);
        BLOCK_COLORS.put(Material.COPPER_ORE, 0xFF8B6B5B);       // Orange-brown
        BLOCK_COLORS.put(Material.DEEPSLATE_COPPER_ORE, 0xFF6B4B3B);
        BLOCK_COLORS.put(Material.GOLD_ORE, 0xFFDFBF3B);         // Yellow
        BLOCK_COLORS.put(Material.DEEPSLATE_GOLD_ORE, 0xFFAF8F1B);
        BLOCK_COLORS.put(Material.REDSTONE_ORE, 0xFFAF2B2B);     // Red
        BLOCK_COLORS.put(Material.DEEPSLATE_REDSTONE_ORE, 0xFF8F1B1B);
        BLOCK_COLORS.put(Material.EMERALD_ORE, 0xFF2BAF2B);      // Green
        BLOCK_COLORS.put(Material.DEEPSLATE_EMERALD_ORE, 0xFF1B8F1B);
        BLOCK_COLORS.put(Material.LAPIS_ORE, 0xFF3B5BAF);        // Blue
        BLOCK_COLORS.put(Material.DEEPSLATE_LAPIS_ORE, 0xFF2B3B8F);
        BLOCK_COLORS.put(Material.DIAMOND_ORE, 0xFF5BDFD9);      // Cyan
        BLOCK_COLORS.put(Material.DEEPSLATE_DIAMOND_ORE, 0xFF3BAFA9);
        
        // === MINERAL BLOCKS ===
        BLOCK_COLORS.put(Material.IRON_BLOCK, 0xFFDFDFDF);
        BLOCK_COLORS.put(Material.GOLD_BLOCK, 0xFFFBDB3B);
        BLOCK_COLORS.put(Material.DIAMOND_BLOCK, 0xFF5BDFDF);
        BLOCK_COLORS.put(Material.EMERALD_BLOCK, 0xFF2BCF2B);
        BLOCK_COLORS.put(Material.LAPIS_BLOCK, 0xFF2B4B9B);
        BLOCK_COLORS.put(Material.REDSTONE_BLOCK, 0xFFAF0000);
        BLOCK_COLORS.put(Material.COPPER_BLOCK, 0xFFBF6B4B);
        BLOCK_COLORS.put(Material.EXPOSED_COPPER, 0xFF9B8B7B);
        BLOCK_COLORS.put(Material.WEATHERED_COPPER, 0xFF6B9B7B);
        BLOCK_COLORS.put(Material.OXIDIZED_COPPER, 0xFF4BAFA5);
        BLOCK_COLORS.put(Material.NETHERITE_BLOCK, 0xFF3B3030);
        BLOCK_COLORS.put(Material.AMETHYST_BLOCK, 0xFF8B5BAF);
        BLOCK_COLORS.put(Material.RAW_IRON_BLOCK, 0xFFAF9B7B);
        BLOCK_COLORS.put(Material.RAW_GOLD_BLOCK, 0xFFDFBF3B);
        BLOCK_COLORS.put(Material.RAW_COPPER_BLOCK, 0xFF9B6B4B);
        
        // === COLORED BLOCKS ===
        // Wool
        BLOCK_COLORS.put(Material.WHITE_WOOL, 0xFFE9ECEC);
        BLOCK_COLORS.put(Material.ORANGE_WOOL, 0xFFF07613);
        BLOCK_COLORS.put(Material.MAGENTA_WOOL, 0xFFBD44B3);
        BLOCK_COLORS.put(Material.LIGHT_BLUE_WOOL, 0xFF3AAFD9);
        BLOCK_COLORS.put(Material.YELLOW_WOOL, 0xFFF8C627);
        BLOCK_COLORS.put(Material.LIME_WOOL, 0xFF70B919);
        BLOCK_COLORS.put(Material.PINK_WOOL, 0xFFED8DAC);
        BLOCK_COLORS.put(Material.GRAY_WOOL, 0xFF3E4447);
        BLOCK_COLORS.put(Material.LIGHT_GRAY_WOOL, 0xFF8E8E86);
        BLOCK_COLORS.put(Material.CYAN_WOOL, 0xFF158991);
        BLOCK_COLORS.put(Material.PURPLE_WOOL, 0xFF7B2FBE);
        BLOCK_COLORS.put(Material.BLUE_WOOL, 0xFF35399D);
        BLOCK_COLORS.put(Material.BROWN_WOOL, 0xFF724728);
        BLOCK_COLORS.put(Material.GREEN_WOOL, 0xFF546D1B);
        BLOCK_COLORS.put(Material.RED_WOOL, 0xFF9E2B27);
        BLOCK_COLORS.put(Material.BLACK_WOOL, 0xFF141519);
        
        // Terracotta
        BLOCK_COLORS.put(Material.TERRACOTTA, 0xFF985F54);
        BLOCK_COLORS.put(Material.WHITE_TERRACOTTA, 0xFFD1B2A1);
        BLOCK_COLORS.put(Material.ORANGE_TERRACOTTA, 0xFFA05325);
        BLOCK_COLORS.put(Material.MAGENTA_TERRACOTTA, 0xFF95586C);
        BLOCK_COLORS.put(Material.LIGHT_BLUE_TERRACOTTA, 0xFF706C8A);
        BLOCK_COLORS.put(Material.YELLOW_TERRACOTTA, 0xFFBA8523);
        BLOCK_COLORS.put(Material.LIME_TERRACOTTA, 0xFF677534);
        BLOCK_COLORS.put(Material.PINK_TERRACOTTA, 0xFFA04D4E);
        BLOCK_COLORS.put(Material.GRAY_TERRACOTTA, 0xFF392A24);
        BLOCK_COLORS.put(Material.LIGHT_GRAY_TERRACOTTA, 0xFF876B62);
        BLOCK_COLORS.put(Material.CYAN_TERRACOTTA, 0xFF575B5B);
        BLOCK_COLORS.put(Material.PURPLE_TERRACOTTA, 0xFF764656);
        BLOCK_COLORS.put(Material.BLUE_TERRACOTTA, 0xFF4A3B5B);
        BLOCK_COLORS.put(Material.BROWN_TERRACOTTA, 0xFF4D3223);
        BLOCK_COLORS.put(Material.GREEN_TERRACOTTA, 0xFF4B522A);
        BLOCK_COLORS.put(Material.RED_TERRACOTTA, 0xFF8E3B2E);
        BLOCK_COLORS.put(Material.BLACK_TERRACOTTA, 0xFF251610);
        
        // Concrete
        BLOCK_COLORS.put(Material.WHITE_CONCRETE, 0xFFCFD5D6);
        BLOCK_COLORS.put(Material.ORANGE_CONCRETE, 0xFFE06101);
        BLOCK_COLORS.put(Material.MAGENTA_CONCRETE, 0xFFA9309F);
        BLOCK_COLORS.put(Material.LIGHT_BLUE_CONCRETE, 0xFF2389C7);
        BLOCK_COLORS.put(Material.YELLOW_CONCRETE, 0xFFF1AF15);
        BLOCK_COLORS.put(Material.LIME_CONCRETE, 0xFF5EA818);
        BLOCK_COLORS.put(Material.PINK_CONCRETE, 0xFFD5658F);
        BLOCK_COLORS.put(Material.GRAY_CONCRETE, 0xFF36393D);
        BLOCK_COLORS.put(Material.LIGHT_GRAY_CONCRETE, 0xFF7D7D73);
        BLOCK_COLORS.put(Material.CYAN_CONCRETE, 0xFF157788);
        BLOCK_COLORS.put(Material.PURPLE_CONCRETE, 0xFF641F9C);
        BLOCK_COLORS.put(Material.BLUE_CONCRETE, 0xFF2C2E8F);
        BLOCK_COLORS.put(Material.BROWN_CONCRETE, 0xFF603B1F);
        BLOCK_COLORS.put(Material.GREEN_CONCRETE, 0xFF495B24);
        BLOCK_COLORS.put(Material.RED_CONCRETE, 0xFF8E2121);
        BLOCK_COLORS.put(Material.BLACK_CONCRETE, 0xFF080A0F);
        
        // Glass
        BLOCK_COLORS.put(Material.GLASS, 0x80FFFFFF);
        // Both glass entries use alpha 0x80, about half opacity, and applyHeightShading keeps that
        // alpha, so when tiles are composited the dark background shows through glass.
        BLOCK_COLORS.put(Material.TINTED_GLASS, 0x80404040);
        
        // === SPECIAL BLOCKS ===
        BLOCK_COLORS.put(Material.OBSIDIAN, 0xFF0F0B15);         // Almost black
        BLOCK_COLORS.put(Material.BEDROCK, 0xFF333333);          // Dark gray
        BLOCK_COLORS.put(Material.LAVA, 0xFFFF6600);             // Orange
        BLOCK_COLORS.put(Material.FIRE, 0xFFFF4400);             // Red-orange
        BLOCK_COLORS.put(Material.PRISMARINE, 0xFF63A295);       // Sea green
        BLOCK_COLORS.put(Material.DARK_PRISMARINE, 0xFF3B5B4B);
        BLOCK_COLORS.put(Material.SEA_LANTERN, 0xFFACD9D2);      // Light cyan
        BLOCK_COLORS.put(Material.SPONGE, 0xFFC3BE47);           // Yellow
        BLOCK_COLORS.put(Material.WET_SPONGE, 0xFF989B40);
        BLOCK_COLORS.put(Material.SLIME_BLOCK, 0xFF7EBE53);      // Bright green
        BLOCK_COLORS.put(Material.HONEY_BLOCK, 0xFFF9BE3D);      // Orange-yellow
        BLOCK_COLORS.put(Material.HONEYCOMB_BLOCK, 0xFFE09B26);
        BLOCK_COLORS.put(Material.HAY_BLOCK, 0xFFA78F23);        // Golden
        BLOCK_COLORS.put(Material.MELON, 0xFF79A529);            // Green
        BLOCK_COLORS.put(Material.PUMPKIN, 0xFFCB7E0F);          // Orange
        BLOCK_COLORS.put(Material.CARVED_PUMPKIN, 0xFFCB7E0F);
        BLOCK_COLORS.put(Material.JACK_O_LANTERN, 0xFFE89E17);
        BLOCK_COLORS.put(Material.MOSS_BLOCK, 0xFF4B7030);       // Green
        BLOCK_COLORS.put(Material.MOSS_CARPET, 0xFF4B7030);
        BLOCK_COLORS.put(Material.SCULK, 0xFF0B1B2B);            // Very dark blue
        BLOCK_COLORS.put(Material.SCULK_CATALYST, 0xFF0B2B3B);
        BLOCK_COLORS.put(Material.SCULK_SHRIEKER, 0xFF1B3B4B);
        BLOCK_COLORS.put(Material.SCULK_VEIN, 0xFF0B2030);
        BLOCK_COLORS.put(Material.REINFORCED_DEEPSLATE, 0xFF4B5B5B);
        
        // === FLOWERS & VEGETATION ===
        BLOCK_COLORS.put(Material.DANDELION, 0xFFFFEC4D);        // Yellow
        BLOCK_COLORS.put(Material.POPPY, 0xFFED302C);            // Red
        BLOCK_COLORS.put(Material.BLUE_ORCHID, 0xFF2ABFFD);      // Cyan
        BLOCK_COLORS.put(Material.ALLIUM, 0xFFB878ED);           // Purple
        BLOCK_COLORS.put(Material.AZURE_BLUET, 0xFFF7F7F7);      // White
        BLOCK_COLORS.put(Material.RED_TULIP, 0xFF9B221A);        // Red
        BLOCK_COLORS.put(Material.ORANGE_TULIP, 0xFFBD6A22);     // Orange
        BLOCK_COLORS.put(Material.WHITE_TULIP, 0xFF9FBAAE);      // Pale
        BLOCK_COLORS.put(Material.PINK_TULIP, 0xFFEBC3E1);       // Pink
        BLOCK_COLORS.put(Material.OXEYE_DAISY, 0xFFD6E5E1);      // White
        BLOCK_COLORS.put(Material.CORNFLOWER, 0xFF466AEB);       // Blue
        BLOCK_COLORS.put(Material.LILY_OF_THE_VALLEY, 0xFFFFFFFF);
        BLOCK_COLORS.put(Material.WITHER_ROSE, 0xFF211A1A);      // Dark
        BLOCK_COLORS.put(Material.TORCHFLOWER, 0xFFFFD73B);      // Yellow-orange
        BLOCK_COLORS.put(Material.PINK_PETALS, 0xFFFFB5D5);      // Pink
        
        // Tall flowers get their own colors here, so the name fallback in getBlockColor is never
        // used for them.
        BLOCK_COLORS.put(Material.SUNFLOWER, 0xFFFBE41A);        // Yellow
        BLOCK_COLORS.put(Material.LILAC, 0xFF987C9C);            // Purple
        BLOCK_COLORS.put(Material.ROSE_BUSH, 0xFF901414);        // Red
        BLOCK_COLORS.put(Material.PEONY, 0xFFEBB7D7);            // Pink
        BLOCK_COLORS.put(Material.PITCHER_PLANT, 0xFF4BA591);
        
        // Plants
        BLOCK_COLORS.put(Material.CACTUS, 0xFF5B8328);           // Green
        BLOCK_COLORS.put(Material.SUGAR_CANE, 0xFF94C05B);       // Light green
        BLOCK_COLORS.put(Material.BAMBOO, 0xFF5B9B28);           // Green
        BLOCK_COLORS.put(Material.VINE, 0xFF4B7020);             // Dark green
        BLOCK_COLORS.put(Material.LILY_PAD, 0xFF1F8016);         // Dark green
        BLOCK_COLORS.put(Material.SEAGRASS, 0xFF3C8B33);         // Green
        BLOCK_COLORS.put(Material.TALL_SEAGRASS, 0xFF3C8B33);
        BLOCK_COLORS.put(Material.KELP, 0xFF6B9B5B);             // Green
        BLOCK_COLORS.put(Material.KELP_PLANT, 0xFF6B9B5B);
        BLOCK_COLORS.put(Material.DEAD_BUSH, 0xFF6B5030);        // Brown
        BLOCK_COLORS.put(Material.SWEET_BERRY_BUSH, 0xFF4B7030);
        BLOCK_COLORS.put(Material.GLOW_LICHEN, 0xFF80A090);      // Pale green
        BLOCK_COLORS.put(Material.HANGING_ROOTS, 0xFF8B6B5B);    // Brown
        BLOCK_COLORS.put(Material.SPORE_BLOSSOM, 0xFFD078A8);    // Pink
        BLOCK_COLORS.put(Material.AZALEA, 0xFF5B8040);           // Green
        BLOCK_COLORS.put(Material.FLOWERING_AZALEA, 0xFF8B6080); // Mauve
        BLOCK_COLORS.put(Material.AZALEA_LEAVES, 0xFF5B8040);
        BLOCK_COLORS.put(Material.FLOWERING_AZALEA_LEAVES, 0xFF8B6080);
        BLOCK_COLORS.put(Material.CAVE_VINES, 0xFF5B7030);
        BLOCK_COLORS.put(Material.CAVE_VINES_PLANT, 0xFF5B7030);
        BLOCK_COLORS.put(Material.BIG_DRIPLEAF, 0xFF5B9030);
        BLOCK_COLORS.put(Material.BIG_DRIPLEAF_STEM, 0xFF4B7020);
        BLOCK_COLORS.put(Material.SMALL_DRIPLEAF, 0xFF4B8030);
        
        // === CORAL ===
        BLOCK_COLORS.put(Material.TUBE_CORAL_BLOCK, 0xFF3150D6);
        BLOCK_COLORS.put(Material.BRAIN_CORAL_BLOCK, 0xFFD65BA0);
        BLOCK_COLORS.put(Material.BUBBLE_CORAL_BLOCK, 0xFFA61BA9);
        BLOCK_COLORS.put(Material.FIRE_CORAL_BLOCK, 0xFFA32835);
        BLOCK_COLORS.put(Material.HORN_CORAL_BLOCK, 0xFFD9C540);
        // All five dead coral blocks share one gray, unlike the living corals above.
        BLOCK_COLORS.put(Material.DEAD_TUBE_CORAL_BLOCK, 0xFF7B7B7B);
        BLOCK_COLORS.put(Material.DEAD_BRAIN_CORAL_BLOCK, 0xFF7B7B7B);
        BLOCK_COLORS.put(Material.DEAD_BUBBLE_CORAL_BLOCK, 0xFF7B7B7B);
        BLOCK_COLORS.put(Material.DEAD_FIRE_CORAL_BLOCK, 0xFF7B7B7B);
        BLOCK_COLORS.put(Material.DEAD_HORN_CORAL_BLOCK, 0xFF7B7B7B);
        
        // === MUSHROOMS ===
        BLOCK_COLORS.put(Material.BROWN_MUSHROOM_BLOCK, 0xFF957256);
        BLOCK_COLORS.put(Material.RED_MUSHROOM_BLOCK, 0xFFC02624);
        BLOCK_COLORS.put(Material.MUSHROOM_STEM, 0xFFCBC4B9);
        BLOCK_COLORS.put(Material.BROWN_MUSHROOM, 0xFF917052);
        BLOCK_COLORS.put(Material.RED_MUSHROOM, 0xFFD41A1A);
    }
    
    public TerrainRenderer(JavaPlugin plugin) {
        this.plugin = plugin;
        // The folder is resolved against the plugin's data folder, so tiles end up in a "tiles"
        // subdirectory next to the plugin's other files.
        this.tilesFolder = new File(plugin.getDataFolder(), "tiles");
        // A ConcurrentHashMap lets several threads read and write the map without any outside
        // locking.
        this.tileTimestamps = new ConcurrentHashMap<>();
        
        // Create tiles folder
        if (!tilesFolder.exists()) {
            // mkdirs also creates any missing parent directories, including the data folder
            // itself.
            tilesFolder.mkdirs();
        }
    }
    
    /**
     * Get block color based on Minecraft material
     */
    public static int getBlockColor(Material material) {
        // Null and air give a fully transparent color; applyHeightShading returns that unchanged,
        // and composited drawing leaves whatever is beneath it visible.
        if (material == null || material.isAir()) {
            return 0x00000000; // Transparent
        }
        
        // First check if we have exact color
        Integer exactColor = BLOCK_COLORS.get(material);
        // An exact match in the table always wins over the name rules below.
        if (exactColor != null) {
            return exactColor;
        }
        
        // Fallback: generate color based on material name
        String name = material.name();
        
        // Liquids
        if (name.contains("WATER")) return 0xFF3F76E4;
        // From here on the first rule whose substring matches wins, so order matters: a name such
        // as SANDSTONE_STAIRS contains STONE and gets stone gray before the SAND rule is ever
        // tested.
        if (name.contains("LAVA")) return 0xFFFF6600;
        
        // Grass
        if (name.contains("GRASS")) return 0xFF7DB054;
        
        // Wood
        if (name.contains("LEAVES")) return 0xFF4B7B2B;
        // LEAVES is tested before LOG or WOOD, so a leaf block that is missing from the table gets
        // foliage green rather than bark brown.
        if (name.contains("LOG") || name.contains("WOOD")) return 0xFF6B5030;
        // PLANKS is only reached when the name contains neither LOG nor WOOD.
        if (name.contains("PLANKS")) return 0xFFA88B5B;
        
        // Stone
        if (name.contains("STONE") || name.contains("ORE")) return 0xFF7F7F7F;
        // Only names without STONE or ORE reach this test; for example a STONE_BRICKS variant that
        // is missing from the table has already returned gray.
        if (name.contains("SAND")) return 0xFFE5D9A3;
        // Any name that contains DIRT and is not in the table gets plain dirt brown.
        if (name.contains("DIRT")) return 0xFF8B6914;
        
        // Special
        if (name.contains("SNOW") || name.contains("ICE")) return 0xFFFAFAFA;
        // Every carpet, whatever its dye, falls back to white wool color, because none are in the
        // table.
        if (name.contains("WOOL") || name.contains("CARPET")) return 0xFFE9ECEC;
        // The fallback for glass and panes keeps the same half-transparent alpha as the GLASS
        // table entry.
        if (name.contains("GLASS") || name.contains("PANE")) return 0x80FFFFFF;
        
        // Bricks
        if (name.contains("BRICK")) return 0xFF8B4536;
        
        // Concrete
        if (name.contains("CONCRETE")) return 0xFF7D7D73;
        
        // Terracotta
        if (name.contains("TERRACOTTA")) return 0xFF985F54;
        
        // Coral
        if (name.contains("CORAL")) return 0xFFD65BA0;
        
        // Prismarine
        if (name.contains("PRISMARINE")) return 0xFF63A295;
        
        // Nether
        if (name.contains("NETHER")) return 0xFF7B2B2B;
        
        // End
        if (name.contains("END")) return 0xFFD9D99B;
        
        // Deepslate
        if (name.contains("DEEPSLATE")) return 0xFF4F4F5F;
        
        // Copper
        if (name.contains("COPPER")) return 0xFFBF6B4B;
        
        // Iron
        if (name.contains("IRON")) return 0xFFDFDFDF;
        
        // Gold
        if (name.contains("GOLD")) return 0xFFFBDB3B;
        
        // Diamond
        if (name.contains("DIAMOND")) return 0xFF5BDFDF;
        
        // Emerald
        if (name.contains("EMERALD")) return 0xFF2BCF2B;
        
        // Redstone
        if (name.contains("REDSTONE")) return 0xFFAF0000;
        
        // Amethyst
        if (name.contains("AMETHYST")) return 0xFF8B5BAF;
        
        // Mushroom
        if (name.contains("MUSHROOM")) return 0xFFC02624;
        
        // Sculk
        if (name.contains("SCULK")) return 0xFF0B1B2B;
        
        // Moss
        if (name.contains("MOSS")) return 0xFF4B7030;
        
        // Flowers
        if (name.contains("FLOWER") || name.contains("ROSE") || name.contains("TULIP")) {
            // Catch-all for plant names, reached only when no earlier substring rule has matched.
            return 0xFFED302C;
        }
        
        // Generic terrain color
        return 0xFF808080; // Gray
    }
    
    /**
     * Render a snapshot of a chunk with height-based shading
     */
    public BufferedImage renderChunk(ChunkSnapshot chunk, World world) {
        // One pixel per block column: pixel (x, z) is local column x, z of the chunk.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        
        // Each of the 256 columns is scanned on its own; nothing is shared between columns except
        // the world's height limits.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Find the highest non-air block
                int highestY = chunk.getHighestBlockYAt(x, z);
                // Stays AIR if the scan reaches the world's minimum height without finding a
                // block, which gives a transparent pixel.
                Material topBlock = Material.AIR;
                // Starts at the highest Y the snapshot reports, so if the scan finds nothing,
                // shading still uses that height.
                int blockY = highestY;
                
                // Find first non-air block from top
                for (int y = highestY; y >= world.getMinHeight(); y--) {
                    // Scans downward from the reported top, so any air at that height is skipped
                    // until a real block is found.
                    Material material = chunk.getBlockType(x, y, z);
                    // Any non-air block that is not a fluid ends the scan here; together with the
                    // fluid branch below, the first non-air block from the top always wins, and
                    // its material and Y feed the color and the shading.
                    if (material != null && !material.isAir() && material != Material.WATER && material != Material.LAVA) {
                        topBlock = material;
                        blockY = y;
                        break;
                    }
                    // Water and lava count as the surface too
                    if (material == Material.WATER || material == Material.LAVA) {
                        topBlock = material;
                        blockY = y;
                        break;
                    }
                }
                
                // Get base color
                int baseColor = getBlockColor(topBlock);
                
                // Apply height-based shading
                int shadedColor = applyHeightShading(baseColor, blockY, world);
                
                // Set pixel
                image.setRGB(x, z, shadedColor);
            }
        }
        
        // The image may hold transparent pixels for empty columns, so callers that draw it over a
        // background let that background show through.
        return image;
    }
    
    /**
     * Apply height-based shading to colors
     * Higher = lighter, Lower = darker
     */
    private int applyHeightShading(int color, int y, World world) {
        // Any color with zero alpha, such as the one getBlockColor returns for air, is passed
        // through unshaded.
        if ((color & 0xFF000000) == 0) {
            return color; // Transparent, don't shade
        }
        
        // Extract RGB components
        int a = (color >> 24) & 0xFF;
        // Channels are pulled out as 0-255 ints so that each one can be scaled on its own.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        
        // Calculate height factor (0.7 to 1.3 multiplier)
        int seaLevel = world.getSeaLevel();
        // Each block of height above or below sea level changes brightness by 1/64: with a sea
        // level of 63, y = 79 gives (79 - 63) / 64 = 0.25, so brightness is 1.25.
        float heightFactor = (y - seaLevel) / 64.0f; // Normalize
        // Clamped to ±0.3, so brightness always stays between 0.7 and 1.3: with a sea level of 63,
        // y = 127 gives 1.0 and is cut to 0.3, and y = 0 gives about -0.98 and is cut to -0.3.
        heightFactor = Math.max(-0.3f, Math.min(0.3f, heightFactor)); // Clamp
        // Sea level itself gives a factor of 0, which leaves the color unchanged.
        float brightness = 1.0f + heightFactor;
        
        // Apply brightness
        r = Math.min(255, Math.max(0, (int)(r * brightness)));
        g = Math.min(255, Math.max(0, (int)(g * brightness)));
        b = Math.min(255, Math.max(0, (int)(b * brightness)));
        
        // The original alpha is put back unchanged, so only the RGB brightness changes.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Generate a tile for a specific coordinate and zoom level
     */
    public byte[] generateTile(World world, Set<String> exploredChunks, int tileX, int tileZ, int zoom) {
        // Zoom level is the number of pixels per block
        int pixelsPerBlock = zoom;
        // zoom must be positive, since zero throws ArithmeticException here; zoom 1 gives 256
        // blocks (16 chunks) per tile, zoom 4 gives 64 blocks (4 chunks), and zoom 16 gives 16
        // blocks (1 chunk).
        int blocksPerTile = TILE_SIZE / pixelsPerBlock; // How many blocks fit in 256px
        // Integer division can leave a margin: zoom 3 gives 85 blocks, so 5 chunks, which is 5 *
        // 16 * 3 = 240 px, leaving a 16 px strip of background along the right and bottom.
        int chunksPerTile = blocksPerTile / 16; // How many chunks
        
        // Above zoom 16 the quotient becomes 0, so one chunk is drawn anyway; at zoom 32 it covers
        // 512 px, and only its top-left 256 px fall inside the tile.
        if (chunksPerTile < 1) chunksPerTile = 1; // At least 1 chunk per tile
        
        // Tiles index chunk blocks contiguously: at zoom 4, tileX 2 covers chunks 8..11 and tileX
        // -1 covers chunks -4..-1.
        int startChunkX = tileX * chunksPerTile;
        int startChunkZ = tileZ * chunksPerTile;
        
        // ARGB canvas, fully covered by the background fill below.
        BufferedImage tile = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        
        // Dark blue background for unexplored
        g.setColor(new Color(0x1A1A2E));
        // Color(int) ignores the top byte, so this background is opaque and any chunk left undrawn
        // keeps it.
        g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
        
        // Render chunks within this tile
        for (int cx = 0; cx < chunksPerTile; cx++) {
            for (int cz = 0; cz < chunksPerTile; cz++) {
                int chunkX = startChunkX + cx;
                int chunkZ = startChunkZ + cz;
                // Must match the keys in exploredChunks exactly, as in "-3,7" with no spaces, or
                // the chunk is treated as unexplored.
                String chunkKey = chunkX + "," + chunkZ;
                
                // Unexplored chunks are skipped, so they keep the background color.
                if (exploredChunks.contains(chunkKey)) {
                    // Check if chunk is loaded in world
                    if (!world.isChunkLoaded(chunkX, chunkZ)) {
                        // Unloaded chunk - draw dark placeholder
                        int pixelX = cx * 16 * pixelsPerBlock;
                        // Only chunks that are already loaded are read; an explored chunk that is
                        // not loaded gets a flat square of the same size as a rendered one, so the
                        // tile layout stays the same.
                        int pixelZ = cz * 16 * pixelsPerBlock;
                        // This placeholder color differs from the one renderExploredArea uses for
                        // unloaded chunks.
                        g.setColor(new Color(0x2A3A2A));
                        g.fillRect(pixelX, pixelZ, 16 * pixelsPerBlock, 16 * pixelsPerBlock);
                    } else {
                        // Loaded chunk - render it
                        ChunkSnapshot snapshot = world.getChunkAt(chunkX, chunkZ).getChunkSnapshot();
                        // Each chunk is rendered to its own 16x16 image and then placed at its
                        // offset in the tile.
                        BufferedImage chunkImage = renderChunk(snapshot, world);
                        
                        int pixelX = cx * 16 * pixelsPerBlock;
                        int pixelZ = cz * 16 * pixelsPerBlock;
                        
                        // At one pixel per block the chunk image is drawn at its own size;
                        // otherwise it is stretched to a (16 * zoom)-pixel square, so at zoom 4
                        // each block becomes a 4x4 block of pixels.
                        if (pixelsPerBlock == 1) {
                            g.drawImage(chunkImage, pixelX, pixelZ, null);
                        } else {
                            g.drawImage(chunkImage, pixelX, pixelZ, 16 * pixelsPerBlock, 16 * pixelsPerBlock, null);
                        }
                    }
                }
            }
        }
        
        // Drawing is finished before encoding, so every fill and draw is already in the image that
        // gets written.
        g.dispose();
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes the finished tile as PNG into memory; nothing is written to disk here.
            ImageIO.write(tile, "png", baos);
            return baos.toByteArray();
        } catch (IOException e) {
            // On failure the problem is logged with its stack trace and an empty array is
            // returned, so callers must treat a length of 0 as "no tile".
            plugin.getLogger().log(Level.WARNING, "Failed to encode tile image", e);
            return new byte[0];
        }
    }
    
    /**
     * Render a small preview of the explored area
     */
    public BufferedImage renderExploredArea(World world, Set<String> exploredChunks, int maxSize, int pixelsPerChunk) {
        // With no explored chunks, a fixed 256x256 tile with a centered message is returned,
        // whatever maxSize and pixelsPerChunk are.
        if (exploredChunks == null || exploredChunks.isEmpty()) {
            BufferedImage empty = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = empty.createGraphics();
            g.setColor(new Color(0x1A1A2E));
            g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Arial", Font.PLAIN, 14));
            // The text reads "No explored area", drawn with its baseline at y = 128 to sit near
            // the vertical middle.
            g.drawString("Aucune zone explor\u00e9e", 60, 128);
            g.dispose();
            return empty;
        }
        
        // Calculate bounds
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        // Sentinels such that the first key parsed sets all four bounds.
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        
        // First pass: find the bounding box. A key without a comma, such as "5", throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        for (String key : exploredChunks) {
            String[] parts = key.split(",");
            int chunkX = Integer.parseInt(parts[0]);
            int chunkZ = Integer.parseInt(parts[1]);
            
            minX = Math.min(minX, chunkX);
            maxX = Math.max(maxX, chunkX);
            minZ = Math.min(minZ, chunkZ);
            maxZ = Math.max(maxZ, chunkZ);
        }
        
        // Bounds are inclusive: chunks with x from -2 to 3 give a width of 6.
        int chunksWidth = maxX - minX + 1;
        int chunksHeight = maxZ - minZ + 1;
        
        // Scale pixels to fit maxSize
        int neededWidth = chunksWidth * pixelsPerChunk;
        // The size in pixels at the requested scale, before any fitting to maxSize.
        int neededHeight = chunksHeight * pixelsPerChunk;
        
        // Shrinks the scale to fit: 40x10 chunks at 16 px with maxSize 256 needs 640x160, scale =
        // min(0.4, 1.6) = 0.4, so pixelsPerChunk becomes 6 and the image is 240x60.
        if (neededWidth > maxSize || neededHeight > maxSize) {
            // The smaller of the two ratios is taken, so both dimensions end up within maxSize.
            float scale = Math.min((float) maxSize / neededWidth, (float) maxSize / neededHeight);
            // Truncation only ever lowers the value, and the floor of 1 keeps every chunk at least
            // one pixel in user space.
            pixelsPerChunk = Math.max(1, (int)(pixelsPerChunk * scale));
        }
        
        // Even at one pixel per chunk the area may exceed maxSize: the chunks are then drawn scaled down
        double shrink = Math.min(1.0, Math.min((double) maxSize / (chunksWidth * pixelsPerChunk), (double) maxSize / (chunksHeight * pixelsPerChunk)));
        // Example: 300 chunks wide with maxSize 256 forces pixelsPerChunk to 1, then shrink is
        // 256/300, so the width comes out at about 256; Math.max keeps both sizes at least 1, as
        // BufferedImage rejects zero or negative sizes.
        int imageWidth = Math.max(1, (int) (chunksWidth * pixelsPerChunk * shrink));
        // Same calculation for the height, using the same shrink factor, so the aspect ratio is
        // kept.
        int imageHeight = Math.max(1, (int) (chunksHeight * pixelsPerChunk * shrink));
        
        // The image is sized in device pixels after shrinking, while chunk positions below stay in
        // unshrunk pixelsPerChunk units.
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        
        // Background
        g.setColor(new Color(0x1A1A2E));
        // Filled before scaling, so the background covers the whole image; with the scale applied
        // first, this rectangle would be shrunk and leave part of the image uncovered.
        g.fillRect(0, 0, imageWidth, imageHeight);
        // From here on, every drawing coordinate is multiplied by shrink, which is 1.0 whenever
        // the image already fits.
        g.scale(shrink, shrink);
        
        // Render each explored chunk
        for (String key : exploredChunks) {
            // Second pass: the keys are parsed again, in whatever order the set yields them; the
            // order does not matter, since chunks never overlap.
            String[] parts = key.split(",");
            int chunkX = Integer.parseInt(parts[0]);
            int chunkZ = Integer.parseInt(parts[1]);
            
            // Offsets from the bounding box, so the chunk at (minX, minZ) lands at pixel (0, 0).
            int pixelX = (chunkX - minX) * pixelsPerChunk;
            int pixelZ = (chunkZ - minZ) * pixelsPerChunk;
            
            // Check if chunk is loaded
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                // Draw unloaded chunks in a muted green
                g.setColor(new Color(0x3A5A3A));
                // Unloaded chunks are filled without being read, just like the placeholders in
                // generateTile.
                g.fillRect(pixelX, pixelZ, pixelsPerChunk, pixelsPerChunk);
                // Skips the snapshot read below for chunks that are not loaded.
                continue;
            }
            
            // Only loaded chunks reach this point, so the snapshot is taken from a chunk already
            // in memory.
            ChunkSnapshot snapshot = world.getChunkAt(chunkX, chunkZ).getChunkSnapshot();
            // Whichever branch below runs, the chunk's 16x16 image is stretched or shrunk into a
            // pixelsPerChunk square at its offset, and then scaled again by shrink.
            BufferedImage chunkImage = renderChunk(snapshot, world);
            
            // Draw with scaling
            if (pixelsPerChunk <= 16) {
                // Scale down
                g.drawImage(chunkImage, pixelX, pixelZ, pixelsPerChunk, pixelsPerChunk, null);
            } else {
                // Scale up (fill entire chunk area)
                g.drawImage(chunkImage, pixelX, pixelZ, pixelsPerChunk, pixelsPerChunk, null);
            }
        }
        
        // Releases the graphics context once all explored chunks are drawn.
        g.dispose();
        // Its size depends on the explored bounds, unlike the fixed-size tiles of the other
        // methods.
        return image;
    }
    
    /**
     * Render a 256x256 tile from a 4x4 grid of chunk snapshots,
     * 4 pixels per block
     */
    public BufferedImage renderTileFromSnapshots(ChunkSnapshot[][] snapshots) {
        // 64 blocks per tile, 4 pixels per block = 256x256 output
        int pixelsPerBlock = 4;
        // Equal to TILE_SIZE only while pixelsPerBlock is 4; changing it changes the output size
        // as well.
        int tileSize = 64 * pixelsPerBlock; // 256 pixels
        
        // Any area left unpainted keeps the background color drawn next.
        BufferedImage tile = new BufferedImage(tileSize, tileSize, BufferedImage.TYPE_INT_ARGB);
        // All drawing below goes through this one context, which is disposed on both return paths.
        Graphics2D g = tile.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                          RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        
        // Dark background for unexplored areas
        g.setColor(new Color(0x1A1A2E));
        // Background for chunk slots whose snapshot is null and for columns with no block found.
        g.fillRect(0, 0, tileSize, tileSize);
        
        // Get world from any non-null snapshot
        World world = null;
        // The snapshots array is indexed [cx][cz] and must be at least 4x4; only the first world
        // found is used, and its minimum height and sea level apply to all 16 chunks.
        for (int cx = 0; cx < 4; cx++) {
            for (int cz = 0; cz < 4; cz++) {
                if (snapshots[cx][cz] != null) {
                    // Get world by name since ChunkSnapshot doesn't have getWorld()
                    String worldName = snapshots[cx][cz].getWorldName();
                    // Bukkit.getWorld gives null for a name that matches no loaded world.
                    world = Bukkit.getWorld(worldName);
                    // Leaves only the inner loop, and after the first non-null snapshot in a
                    // column; if its world lookup failed, the outer check lets the search go on
                    // with the next column.
                    break;
                }
            }
            // Stops the outer scan as soon as a world has been found.
            if (world != null) break;
        }
        
        // When every snapshot is null or no world could be found, the tile is returned with only
        // its background.
        if (world == null) {
            g.dispose();
            return tile; // Empty tile
        }
        
        // Render each chunk with block-level detail
        for (int cx = 0; cx < 4; cx++) {
            for (int cz = 0; cz < 4; cz++) {
                // Each snapshot sits at slot [cx][cz], which places it at chunk column cx and
                // chunk row cz of the tile.
                ChunkSnapshot snapshot = snapshots[cx][cz];
                // Null slots keep the background color.
                if (snapshot == null) continue; // Unexplored chunk
                
                // Base pixel position for this chunk in the tile
                int basePixelX = cx * 16 * pixelsPerBlock;
                // Each chunk covers a 64x64 pixel area: cx = 2, cz = 1 starts at pixel (128, 64).
                int basePixelZ = cz * 16 * pixelsPerBlock;
                
                // Sample each block in the chunk
                for (int bx = 0; bx < 16; bx++) {
                    // All 256 columns of the chunk are painted as 4x4 squares.
                    for (int bz = 0; bz < 16; bz++) {
                        // Find top block (skip air), searching at most 20 blocks down
                        int topY = snapshot.getHighestBlockYAt(bx, bz);
                        // Stays AIR if nothing is found in the search window, which gives a
                        // transparent fill that leaves the background visible.
                        Material material = Material.AIR;
                        // Shading uses the reported top height when no block is found.
                        int foundY = topY;
                        
                        // Look for first non-air block from top
                        for (int y = topY; y >= world.getMinHeight() && y > topY - 20; y--) {
                            // The window holds at most 20 heights: topY = 100 checks 100 down to
                            // 81, and it stops earlier at the world's minimum height.
                            Material mat = snapshot.getBlockType(bx, y, bz);
                            // A single non-air test, so a fluid ends the search just as a solid
                            // block does, the same outcome as renderChunk's two branches.
                            if (mat != null && !mat.isAir()) {
                                // Water and lava count as the surface too
                                material = mat;
                                // The found height feeds the shading, so a block lower down in the
                                // window is drawn darker than one at the top.
                                foundY = y;
                                // Only the first non-air block found is used.
                                break;
                            }
                        }
                        
                        // Get color for this block
                        int color = getBlockColor(material);
                        
                        // Apply height-based shading
                        color = applyHeightShading(color, foundY, world);
                        
                        // Draw pixel block
                        int pixelX = basePixelX + bx * pixelsPerBlock;
                        // Block bx = 3 inside a chunk at basePixelX 128 lands at x = 128 + 12 =
                        // 140.
                        int pixelZ = basePixelZ + bz * pixelsPerBlock;
                        
                        // The true flag keeps the alpha, so glass fills blend with the background
                        // and air fills draw nothing; without it every color would be forced
                        // opaque.
                        g.setColor(new Color(color, true));
                        // Each block becomes a solid 4x4 square, so no image scaling is involved.
                        g.fillRect(pixelX, pixelZ, pixelsPerBlock, pixelsPerBlock);
                    }
                }
            }
        }
        
        // Releases the graphics context before the finished tile is returned.
        g.dispose();
        // A 256x256 image; it is not encoded or saved here.
        return tile;
    }
}
