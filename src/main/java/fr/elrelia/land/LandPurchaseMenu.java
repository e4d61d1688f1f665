/*
 * Builds a 36-slot chest menu showing one land parcel's details, price and a buy button, and
 * handles clicks in it. Players buy the parcel through a Vault economy, and holders of the admin
 * permission can delete it. openMenu creates the inventory with this object as holder and records
 * in viewingLand which parcel id each player opened. onInventoryClick recognises the menu by that
 * holder and looks the id back up before acting. A purchase withdraws the price, asks LandManager
 * to set the owner and refunds if that fails; a deletion strips oak fences on the border and the
 * block above the sign first.
 */
package fr.elrelia.land;

import fr.elrelia.economy.EconomyConfiguration;
import fr.elrelia.i18n.MessageService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Menu de détail d'une parcelle et d'achat
 */
public class LandPurchaseMenu implements Listener, InventoryHolder {
    
    private final Plugin plugin;
    private final LandManager landManager;
    private final Economy economy;
    private final EconomyConfiguration economyConfig;
    private final MessageService messageService;
    /**
     * Player UUID to the id of the parcel last shown to them. Keyed by UUID, so opening a second
     * parcel replaces the first. Entries are removed by onClose and after an admin delete click.
     */
    private final Map<UUID, Integer> viewingLand = new HashMap<>();
    
    public LandPurchaseMenu(Plugin plugin, LandManager landManager, Economy economy, 
                           EconomyConfiguration economyConfig, MessageService messageService) {
        this.plugin = plugin;
        this.landManager = landManager;
        this.economy = economy;
        this.economyConfig = economyConfig;
        this.messageService = messageService;
    }
    
    @Override
    public Inventory getInventory() {
        // The holder serves only as a marker that onInventoryClick tests with instanceof. Each
        // menu's inventory is built fresh in openMenu and never stored on this object.
        return null; // Non utilisé pour InventoryHolder
    }
    
    /**
     * Ouvre le menu d'achat pour une parcelle
     */
    public void openMenu(Player player, Land land) {
        // Every text below follows the same pattern: the MessageService key when a service was
        // given, otherwise a hard-coded French fallback.
        String menuTitle = messageService != null ? messageService.getMessage("land.purchase.title") : "§6§lAchat de Parcelle";
        Inventory inv = Bukkit.createInventory(this, 36, menuTitle);
        
        String currencySymbol = economyConfig != null ? economyConfig.getCurrencySymbol() : "$";
        // Without an economy the balance counts as 0, so canAfford is true only for a price of 0
        // or less.
        double playerBalance = economy != null ? economy.getBalance(player) : 0;
        // canAfford only shapes what the menu displays. The buy click checks the balance again,
        // because it can change while the menu is open.
        boolean canAfford = playerBalance >= land.getPrice();
        
        // ===== FOND =====
        ItemStack background = createItem(Material.GRAY_STAINED_GLASS_PANE, "§0", null);
        // Fills every slot with a blank-named pane so no slot is air. Clicks on these panes pass
        // the air check in onInventoryClick but match none of the tested slots.
        for (int i = 0; i < 36; i++) {
            inv.setItem(i, background);
        }
        
        // ===== INFO PARCELLE (centre) =====
        ItemStack infoItem = createItem(Material.GRASS_BLOCK,
            "§e§lParcelle #" + land.getId(),
            Arrays.asList(
                "",
                "§7Taille: §f" + land.getSizeString(),
                "§7Surface: §f" + land.getArea() + " blocs²",
                "",
                "§7Coordonnées:",
                "§f  X: " + land.getMinX() + " à " + land.getMaxX(),
                "§f  Z: " + land.getMinZ() + " à " + land.getMaxZ(),
                "§f  Y: " + land.getMinY() + " à " + land.getMaxY(),
                "",
                "§7Monde: §f" + land.getWorldName()
            ));
        // Slots count left to right in rows of 9: 4 is top centre, 10 to 16 the second row, 20 and
        // 24 the third, 31 bottom centre and 0 top left. The indices 0, 24 and 31 must stay in
        // step with the slot tests in onInventoryClick.
        inv.setItem(4, infoItem);
        
        // ===== FEATURE 1: PROTECTION =====
        ItemStack protectionItem = createItem(Material.SHIELD,
            "§b§l🛡 Protection des blocs",
            Arrays.asList(
                "",
                "§7Vous seul pouvez §fcasser §7et",
                "§7§fposer §7des blocs sur votre parcelle.",
                "",
                "§a✓ Personne ne peut grièfer votre terrain !"
            ));
        inv.setItem(10, protectionItem);
        
        // ===== FEATURE 2: COFFRES =====
        ItemStack chestItem = createItem(Material.CHEST,
            "§6§l📦 Coffres protégés",
            Arrays.asList(
                "",
                "§7Vos coffres, barils et conteneurs",
                "§7sont §finaccessibles §7aux autres joueurs.",
                "",
                "§a✓ Stockez vos objets en sécurité !"
            ));
        inv.setItem(12, chestItem);
        
        // ===== FEATURE 3: PORTES ACCESSIBLES =====
        ItemStack doorItem = createItem(Material.OAK_DOOR,
            "§e§l🚪 Portes accessibles",
            Arrays.asList(
                "",
                "§7Les portes, trappes et portails",
                "§7sont §faccessibles à tous !",
                "",
                "§7Leviers, boutons, redstone...",
                "§7Seul vous pouvez les utiliser.",
                "",
                "§a✓ Laissez vos amis entrer facilement !"
            ));
        inv.setItem(14, doorItem);
        
        // ===== FEATURE 4: LIBERTÉ TOTALE =====
        ItemStack buildItem = createItem(Material.DIAMOND_PICKAXE,
            "§d§l⛏ Liberté totale",
            Arrays.asList(
                "",
                "§7Construisez ce que vous voulez",
                "§7sans aucune restriction !",
                "",
                "§a✓ Votre créativité n'a pas de limite !"
            ));
        inv.setItem(16, buildItem);
        
        // ===== PRIX =====
        ItemStack priceItem = createItem(Material.GOLD_INGOT,
            "§6§lPrix",
            Arrays.asList(
                "",
                "§7Coût: §e" + String.format("%.0f", land.getPrice()) + " " + currencySymbol,
                "",
                "§7Votre solde: §f" + String.format("%.2f", playerBalance) + " " + currencySymbol,
                "",
                canAfford ? "§a✓ Vous pouvez vous permettre cette parcelle" : "§c✗ Solde insuffisant"
            ));
        // The cost is shown with %.0f and the balance with %.2f. A price of 99.5 therefore reads
        // "100", while a balance of 99.5 reads "99.50".
        inv.setItem(20, priceItem);
        
        // ===== BOUTON ACHETER (droite) =====
        Material buyMaterial = canAfford ? Material.EMERALD_BLOCK : Material.BARRIER;
        // The button doubles as a status indicator: an emerald block when affordable, a barrier
        // otherwise. Clicking slot 24 runs the purchase path either way, and that path repeats the
        // balance check.
        String buyName = canAfford 
            ? (messageService != null ? messageService.getMessage("land.purchase.btn_buy") : "§a§l✓ ACHETER")
            : (messageService != null ? messageService.getMessage("land.purchase.btn_no_funds") : "§c§l✗ FONDS INSUFFISANTS");
        
        List<String> buyLore;
        if (canAfford) {
            String buyLoreLine = messageService != null 
                ? messageService.getMessage("land.purchase.btn_buy_lore") 
                : "§7Cliquez pour acheter cette parcelle";
            // Placeholders are replaced after the template is fetched; a template without {price}
            // or {currency} is left as is.
            String buyPriceLine = messageService != null 
                ? messageService.getMessage("land.purchase.btn_buy_price")
                    .replace("{price}", String.format("%.0f", land.getPrice()))
                    .replace("{currency}", currencySymbol)
                : "§7pour §e" + String.format("%.0f", land.getPrice()) + " " + currencySymbol;
            String becomeOwner = messageService != null 
                ? messageService.getMessage("land.purchase.btn_become_owner") 
                : "§aVous deviendrez le propriétaire";
            String advantages = messageService != null 
                ? messageService.getMessage("land.purchase.btn_advantages") 
                : "§aet profiterez de tous les avantages !";
            
            // Arrays.asList gives a fixed-size list, which is only read when passed to setLore.
            buyLore = Arrays.asList(
                "",
                buyLoreLine,
                buyPriceLine,
                "",
                becomeOwner,
                advantages
            );
        } else {
            String noMoney = messageService != null 
                ? messageService.getMessage("land.purchase.btn_no_money") 
                : "§cVous n'avez pas assez d'argent";
            // Required and balance lines use the same formats as the price item, %.0f for the
            // price and %.2f for the balance.
            String required = messageService != null 
                ? messageService.getMessage("land.purchase.btn_required")
                    .replace("{price}", String.format("%.0f", land.getPrice()))
                    .replace("{currency}", currencySymbol)
                : "§7Requis: §e" + String.format("%.0f", land.getPrice()) + " " + currencySymbol;
            String balance = messageService != null 
                ? messageService.getMessage("land.purchase.btn_balance")
                    .replace("{balance}", String.format("%.2f", playerBalance))
                    .replace("{currency}", currencySymbol)
                : "§7Vous avez: §f" + String.format("%.2f", playerBalance) + " " + currencySymbol;
                
            buyLore = Arrays.asList(
                "",
                noMoney,
                "",
                required,
                balance
            );
        }
        
        ItemStack buyButton = createItem(buyMaterial, buyName, buyLore);
        inv.setItem(24, buyButton);
        
        // ===== FERMER (bas centre) =====
        String closeName = messageService != null ? messageService.getMessage("land.purchase.btn_close") : "§c§lFermer";
        String closeLore = messageService != null ? messageService.getMessage("land.purchase.btn_close_lore") : "§7Cliquez pour fermer le menu";
        ItemStack closeButton = createItem(Material.RED_STAINED_GLASS_PANE,
            closeName,
            Arrays.asList("", closeLore));
        // The close button is the first slot checked on click, so it works for every player
        // regardless of permission.
        inv.setItem(31, closeButton);
        
        // ===== ADMIN: DELETE PARCELLE =====
        if (player.hasPermission("elrelia.admin")) {
            // The TNT only replaces the background pane for admins. The click handler checks the
            // permission again, so a non-admin clicking slot 0 falls through every test and
            // nothing happens.
            ItemStack deleteButton = createItem(Material.TNT,
                "§c§l⚠ DÉTRUIRE PARCELLE",
                Arrays.asList(
                    "",
                    "§7Shift+Clic pour supprimer",
                    "§7cette parcelle définitivement.",
                    "",
                    "§c⚠ Cette action est irréversible !",
                    "§c⚠ Les barrières seront supprimées."
                ));
            inv.setItem(0, deleteButton);
        }
        
        // The id is stored before the inventory opens so any click can resolve it. Reopening the
        // menu simply overwrites the previous id.
        viewingLand.put(player.getUniqueId(), land.getId());
        player.openInventory(inv);
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The instanceof test matches the menu of any LandPurchaseMenu instance, not only this
        // one.
        if (!(event.getInventory().getHolder() instanceof LandPurchaseMenu)) return;
        
        // Cancelling before the top-inventory filter also blocks clicks in the player's own
        // inventory while this menu is open, so no item can be moved in or out.
        event.setCancelled(true);
        // Clicks in the bottom inventory or outside the window have a clicked inventory other than
        // the top one and stop here.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        
        // Because only top-inventory clicks get this far, getSlot uses the same indices as the
        // setItem calls in openMenu.
        int slot = event.getSlot();
        
        // Fermer (slot 31)
        if (slot == 31) {
            player.closeInventory();
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1.0F);
            return;
        }
        
        // ADMIN: Delete parcelle (slot 0)
        if (slot == 0 && player.hasPermission("elrelia.admin")) {
            // Deletion is two-step: a plain click only warns, and a shift-click performs it.
            if (!event.isShiftClick()) {
                player.sendMessage(messageService != null ? messageService.getMessage("land.purchase.confirm_delete") : "§c⚠ Shift+Clic pour confirmer la suppression !");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0F, 0.5F);
                return;
            }
            
            // A null id means no parcel is recorded for this player, for example after onClose
            // removed the entry.
            Integer landId = viewingLand.get(player.getUniqueId());
            if (landId == null) {
                player.closeInventory();
                return;
            }
            
            Land land = landManager.getLandById(landId);
            if (land != null) {
                // Fences and the sign block are cleared while the Land object still gives its
                // bounds, before deleteLand removes the parcel.
                removeFences(land);
                
                if (land.getSignLocation() != null && land.getSignLocation().getWorld() != null) {
                    // Clears the block one above the stored sign location, the same offset
                    // processPurchase clears on a sale.
                    land.getSignLocation().getWorld().getBlockAt(
                        land.getSignLocation().getBlockX(),
                        land.getSignLocation().getBlockY() + 1,
                        land.getSignLocation().getBlockZ()
                    ).setType(Material.AIR);
                }
                
                landManager.deleteLand(landId);
                String deleteMsg = messageService != null 
                    ? messageService.getMessage("land.purchase.delete_success").replace("{id}", String.valueOf(landId))
                    : "§a✓ Parcelle #" + landId + " supprimée avec succès !";
                player.sendMessage(deleteMsg);
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5F, 1.0F);
            }
            
            // The menu closes and the entry is forgotten even when no parcel was found for the id.
            player.closeInventory();
            viewingLand.remove(player.getUniqueId());
            return;
        }
        
        // Bouton ACHETER (slot 24)
        if (slot == 24) {
            Integer landId = viewingLand.get(player.getUniqueId());
            if (landId == null) {
                player.closeInventory();
                return;
            }
            
            Land land = landManager.getLandById(landId);
            // The parcel is fetched again because it may have been bought or deleted since the
            // menu opened.
            if (land == null || land.isOwned()) {
                player.sendMessage(messageService != null ? messageService.getMessage("land.purchase.not_available") : "§cCette parcelle n'est plus disponible !");
                player.closeInventory();
                return;
            }
            
            if (economy == null) {
                player.sendMessage(messageService != null ? messageService.getMessage("land.purchase.economy_unavailable") : "§cLe système d'économie n'est pas disponible !");
                player.closeInventory();
                return;
            }
            
            // The live balance decides here; the canAfford computed in openMenu is not used.
            double balance = economy.getBalance(player);
            if (balance < land.getPrice()) {
                player.sendMessage(messageService != null ? messageService.getMessage("land.purchase.not_enough_money") : "§cVous n'avez pas assez d'argent !");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0F, 1.0F);
                return;
            }
            
            // Effectuer l'achat
            processPurchase(player, land);
        }
    }
    
    private void processPurchase(Player player, Land land) {
        String currencySymbol = economyConfig != null ? economyConfig.getCurrencySymbol() : "$";
        
        // The price is withdrawn first; if setLandOwner returns false, the else branch deposits
        // the same amount back.
        economy.withdrawPlayer(player, land.getPrice());
        
        if (landManager.setLandOwner(land, player.getUniqueId(), player.getName())) {
            if (land.getSignLocation() != null && land.getSignLocation().getWorld() != null) {
                // clone keeps the stored sign Location unchanged by add before clearSignLocation
                // is called on the land.
                land.getSignLocation().clone().add(0, 1, 0).getBlock().setType(Material.AIR);
                landManager.clearSignLocation(land);
            }
            
            // Pre-sets a WorldEdit-style selection of the parcel's box for the buyer.
            executeWorldEditSelection(player, land);
            
            player.closeInventory();
            player.sendMessage("");
            player.sendMessage(messageService != null ? messageService.getMessage("land.purchase.success_title") : "§a§l✓ FÉLICITATIONS !");
            
            String successMsg = messageService != null 
                ? messageService.getMessage("land.purchase.success_message").replace("{id}", String.valueOf(land.getId()))
                : "§aVous avez acheté la parcelle §f#" + land.getId() + "§a !";
            player.sendMessage(successMsg);
            
            String priceMsg = messageService != null 
                ? messageService.getMessage("land.purchase.success_price")
                    .replace("{price}", String.format("%.0f", land.getPrice()))
                    .replace("{currency}", currencySymbol)
                : "§7Prix payé: §e" + String.format("%.0f", land.getPrice()) + " " + currencySymbol;
            player.sendMessage(priceMsg);
            
            String balanceMsg = messageService != null 
                ? messageService.getMessage("land.purchase.success_balance")
                    .replace("{balance}", String.format("%.2f", economy.getBalance(player)))
                    .replace("{currency}", currencySymbol)
                : "§7Nouveau solde: §f" + String.format("%.2f", economy.getBalance(player)) + " " + currencySymbol;
            player.sendMessage(balanceMsg);
            
            player.sendMessage("");
            player.sendMessage(messageService != null ? messageService.getMessage("land.purchase.success_build") : "§7Vous pouvez maintenant construire sur votre parcelle !");
            player.sendMessage("");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0F, 1.0F);
            
            String broadcastMsg = messageService != null 
                ? messageService.getMessage("land.purchase.broadcast").replace("{player}", player.getName())
                : "§6" + player.getName() + " §7a acheté une parcelle de terrain !";
            // Sent to every online player, not just the buyer.
            Bukkit.broadcastMessage(broadcastMsg);
        } else {
            economy.depositPlayer(player, land.getPrice());
            player.sendMessage(messageService != null ? messageService.getMessage("land.purchase.error") : "§cErreur lors de l'achat. Vous avez été remboursé.");
            player.closeInventory();
        }
    }
    
    private void executeWorldEditSelection(Player player, Land land) {
        // With min corner (-10, 60, 5), pos1 becomes "//pos1 -10,60,5"; pos2 is built the same way
        // from the max corner.
        String pos1 = String.format("//pos1 %d,%d,%d", land.getMinX(), land.getMinY(), land.getMinZ());
        String pos2 = String.format("//pos2 %d,%d,%d", land.getMaxX(), land.getMaxY(), land.getMaxZ());
        
        // runTask defers to a later tick on the main server thread. The commands run from the
        // console as "execute as <name> run //pos1 ...". The catch only covers exceptions thrown
        // by dispatchCommand, logged at info level.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "execute as " + player.getName() + " run " + pos1);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "execute as " + player.getName() + " run " + pos2);
                
                plugin.getLogger().info("WorldEdit selection set for land #" + land.getId() + " for player " + player.getName());
            } catch (Exception e) {
                plugin.getLogger().info("Could not set WorldEdit selection (WorldEdit may not be installed): " + e.getMessage());
            }
        });
    }
    
    private void removeFences(Land land) {
        World world = Bukkit.getWorld(land.getWorldName());
        if (world == null) return;
        
        int minX = land.getMinX();
        int maxX = land.getMaxX();
        int minZ = land.getMinZ();
        int maxZ = land.getMaxZ();
        
        // Fences are searched in a band 11 blocks high around the vertical middle. With minY 60
        // and maxY 80, baseY is 70 and y runs from 65 to 75.
        int baseY = (land.getMinY() + land.getMaxY()) / 2;
        int yMin = baseY - 5;
        int yMax = baseY + 5;
        
        // Each layer walks all four edges of the footprint. The four corners are visited twice,
        // but the second visit finds air and does nothing.
        for (int y = yMin; y <= yMax; y++) {
            for (int x = minX; x <= maxX; x++) {
                removeFenceAt(world, x, y, minZ);
            }
            for (int x = minX; x <= maxX; x++) {
                removeFenceAt(world, x, y, maxZ);
            }
            for (int z = minZ; z <= maxZ; z++) {
                removeFenceAt(world, minX, y, z);
            }
            for (int z = minZ; z <= maxZ; z++) {
                removeFenceAt(world, maxX, y, z);
            }
        }
    }
    
    private void removeFenceAt(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        // Only oak fences are removed; every other block on the border is left in place.
        if (block.getType() == Material.OAK_FENCE) {
            block.setType(Material.AIR);
        }
    }
    
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials with no ItemMeta, such as air, give null here and are returned unnamed.
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Drops the player's parcel entry; until this runs, the last id opened stays in viewingLand.
     */
    public void onClose(Player player) {
        viewingLand.remove(player.getUniqueId());
    }
}
