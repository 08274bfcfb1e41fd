package unnamed;

/**
 * Options of a new folder; the storage clients are passed null.
 */
public class DirectoryOptions {
}
