package unnamed;

/**
 * The ASN.1 BOOLEAN object; its value is held by Asn1Object.
 */
public class Asn1Boolean extends Asn1Object {
    public Asn1Boolean() {
    }
}
