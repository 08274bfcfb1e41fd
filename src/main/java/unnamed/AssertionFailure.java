package unnamed;

public final class AssertionFailure extends Error {
    public AssertionFailure() {
        super();
    }
}
