package unnamed;

/**
 * A context-specific tagged ASN.1 object, encoded explicitly as [0] around its value or children.
 */
public class Asn1ContextSpecific extends Asn1Object {
    public Asn1ContextSpecific() {
    }
}
