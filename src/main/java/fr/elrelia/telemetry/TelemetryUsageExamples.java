package fr.elrelia.telemetry;

/**
 * Points d'entrée d'exemple pour le système de télémétrie (sans effet)
 */
public class TelemetryUsageExamples {
    
    /**
     * Enregistrer l'utilisation d'une fonctionnalité
     */
    public static void recordFeatureUsage(Object plugin, String featureName, String playerId) {
    }
    
    /**
     * Tracker l'utilisation d'une commande
     */
    public static void recordCommandExecution(Object plugin, String commandName, String executor) {
    }
    
    /**
     * Enregistrer une erreur
     */
    public static void recordError(Object plugin, String errorType, String message) {
    }
    
    /**
     * Tracker une transaction économique
     */
    public static void recordEconomyTransaction(Object plugin, String transactionType, double amount) {
    }
    
    /**
     * Tracker l'utilisation du shop
     */
    public static void recordShopUsage(Object plugin, String itemName, int quantity) {
    }
}
