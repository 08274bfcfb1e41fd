package unnamed;

/** A backup of the site list, run as a queue item. */
public class SitesBackupJob extends TransferJob {
    public SitesBackupJob() {
        type = EXTENSION_SITES_BACKUP;
    }
}
