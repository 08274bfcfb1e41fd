package unnamed;

/**
 * Layers a socket (e.g. SSL) over an already connected one.
 */
public interface LayeredSocketFactory {
}
