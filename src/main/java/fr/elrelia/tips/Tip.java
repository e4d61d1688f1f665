/*
 * Holds the settings of one tip. All of them are fixed at construction except the enabled flag,
 * which starts true and is the only value a setter changes.
 */
package fr.elrelia.tips;

/**
 * Une astuce : affichée au plus maxDisplays fois par joueur, avec delayBetweenShows minutes entre deux
 */
public class Tip {

    private final String id;
    private final String category;
    private final String messageKey;
    private final int priority;
    private final int maxDisplays;
    private final int delayBetweenShows;
    private boolean enabled = true;

    /**
     * None of these values is checked, so zero or negative limits and priorities are kept exactly
     * as given.
     */
    public Tip(String id, String category, String messageKey, int priority, int maxDisplays, int delayBetweenShows) {
        this.id = id;
        this.category = category;
        this.messageKey = messageKey;
        this.priority = priority;
        this.maxDisplays = maxDisplays;
        this.delayBetweenShows = delayBetweenShows;
    }

    public String getId() { return id; }
    public String getCategory() { return category; }
    public String getMessageKey() { return messageKey; }
    public int getPriority() { return priority; }
    public int getMaxDisplays() { return maxDisplays; }
    public int getDelayBetweenShows() { return delayBetweenShows; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
