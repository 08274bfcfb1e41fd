package unnamed;

/** Why a pane lists its folder again: the event code and whether to read past the folder cache. */
public final class RefreshRequest {
    /** True: read the folder from the server even when the folder cache holds it. */
    public final boolean reload;

    public RefreshRequest(int event, boolean reload) {
        this.reload = reload;
    }
}
