package unnamed;

/**
 * An ASN.1 object could not be created or encoded.
 */
public class Asn1Exception extends Exception {
    public Asn1Exception(String message) {
        super(message);
    }
}
