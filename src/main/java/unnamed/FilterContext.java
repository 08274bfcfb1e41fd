package unnamed;

/**
 * What the Site Manager tree is filtered by; the argument of {@link Matcher#accept}.
 * No filter of the tree exists yet, so it carries nothing.
 */
public class FilterContext {
}
