/*
 * Holds whether economy, jobs and shops are available, each with a message, plus two sticky flags
 * that record whether economy or jobs were ever seen as available. The constructor seeds these
 * flags from the initial availability. update() changes availability and messages but leaves the
 * flags untouched, and after construction only the mark methods can set them. Nothing ever clears
 * them.
 */
package fr.elrelia;

public class FeatureAvailability {
    private boolean economyAvailable;
    private boolean jobsAvailable;
    private boolean shopsAvailable;
    private String economyMessage;
    private String jobsMessage;
    private String shopsMessage;
    
    // Track if jobs/economy were ever detected
    private boolean jobsDetected = false;
    /**
     * Set by the constructor or markEconomyAsDetected and never reset, so it stays true after
     * economy becomes unavailable again.
     */
    private boolean economyDetected = false;
    
    public FeatureAvailability(boolean economy, boolean jobs, boolean shops, 
                               String economyMsg, String jobsMsg, String shopsMsg) {
        this.economyAvailable = economy;
        this.jobsAvailable = jobs;
        this.shopsAvailable = shops;
        // Null messages are stored as empty strings, so the getters never return null.
        this.economyMessage = economyMsg != null ? economyMsg : "";
        this.jobsMessage = jobsMsg != null ? jobsMsg : "";
        this.shopsMessage = shopsMsg != null ? shopsMsg : "";
        
        // Mark as detected if available at construction
        if (economy) this.economyDetected = true;
        if (jobs) this.jobsDetected = true;
    }
    
    /**
     * Gives a state with every feature off, empty messages and both detection flags false.
     */
    public static FeatureAvailability unavailable() {
        return new FeatureAvailability(false, false, false, "", "", "");
    }
    
    public boolean isEconomyAvailable() {
        return economyAvailable;
    }
    
    public boolean isJobsAvailable() {
        return jobsAvailable;
    }
    
    public boolean isShopsAvailable() {
        return shopsAvailable;
    }
    
    public String getEconomyMessage() {
        return economyMessage;
    }
    
    public String getJobsMessage() {
        return jobsMessage;
    }
    
    public String getShopsMessage() {
        return shopsMessage;
    }
    
    /**
     * Update feature availability
     * @return true if any feature was updated
     */
    public boolean update(boolean economy, boolean jobs, boolean shops,
                         String economyMsg, String jobsMsg, String shopsMsg) {
        boolean changed = false;
        
        // A message is taken only when its feature's availability flips. A call with the same
        // availability but a new message keeps the old message and does not count as a change.
        // Example: jobs already true, update with jobs=true and jobsMsg "new" leaves jobsMessage
        // as it was.
        if (this.economyAvailable != economy) {
            this.economyAvailable = economy;
            this.economyMessage = economyMsg != null ? economyMsg : "";
            changed = true;
        }
        
        if (this.jobsAvailable != jobs) {
            this.jobsAvailable = jobs;
            this.jobsMessage = jobsMsg != null ? jobsMsg : "";
            changed = true;
        }
        
        if (this.shopsAvailable != shops) {
            this.shopsAvailable = shops;
            this.shopsMessage = shopsMsg != null ? shopsMsg : "";
            changed = true;
        }
        
        // True when at least one of the three availability values flipped. Detection flags are not
        // set here, even when a feature becomes available.
        return changed;
    }
    
    /**
     * Check if jobs were ever detected (even if currently not available)
     */
    public boolean hasJobsBeenDetected() {
        return jobsDetected;
    }
    
    /**
     * Mark jobs as detected
     */
    public void markJobsAsDetected() {
        this.jobsDetected = true;
    }
    
    /**
     * Check if economy was ever detected
     */
    public boolean hasEconomyBeenDetected() {
        return economyDetected;
    }
    
    /**
     * Mark economy as detected
     */
    public void markEconomyAsDetected() {
        this.economyDetected = true;
    }
}
