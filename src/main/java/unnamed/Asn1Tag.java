package unnamed;

import java.io.Serializable;

/**
 * An ASN.1 tag: the universal tag numbers used by Asn1Object, compared by number.
 */
public final class Asn1Tag implements Serializable {
    public static final Asn1Tag BOOLEAN = new Asn1Tag(1, "BOOLEAN");
    public static final Asn1Tag INTEGER = new Asn1Tag(2, "INTEGER");
    public static final Asn1Tag BIT_STRING = new Asn1Tag(3, "BIT STRING");
    public static final Asn1Tag OCTET_STRING = new Asn1Tag(4, "OCTET STRING");
    public static final Asn1Tag NULL = new Asn1Tag(5, "NULL");
    public static final Asn1Tag OBJECT_ID = new Asn1Tag(6, "OBJECT IDENTIFIER");
    public static final Asn1Tag ENUMERATED = new Asn1Tag(10, "ENUMERATED");
    public static final Asn1Tag PrintableString = new Asn1Tag(19, "PrintableString");
    public static final Asn1Tag T61String = new Asn1Tag(20, "T61String");
    public static final Asn1Tag IA5String = new Asn1Tag(22, "IA5String");
    public static final Asn1Tag UTCTime = new Asn1Tag(23, "UTCTime");
    public static final Asn1Tag GENERALIZEDTIME = new Asn1Tag(24, "GeneralizedTime");
    public static final Asn1Tag UniversalString = new Asn1Tag(28, "UniversalString");
    public static final Asn1Tag BMPString = new Asn1Tag(30, "BMPString");
    public static final Asn1Tag SEQUENCE = new Asn1Tag(48, "SEQUENCE");
    public static final Asn1Tag SET = new Asn1Tag(49, "SET");
    public static final Asn1Tag ContextSpecific = new Asn1Tag(128, "ContextSpecific");

    /** The tag number; for the constructed types (SEQUENCE, SET) it is the DER identifier octet. */
    final int tagNumber;
    private final String name;

    private Asn1Tag(int tagNumber, String name) {
        this.tagNumber = tagNumber;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asn1Tag && ((Asn1Tag) o).tagNumber == tagNumber;
    }

    @Override
    public int hashCode() {
        return tagNumber;
    }

    @Override
    public String toString() {
        return "ASN.1 type " + name + " [" + tagNumber + "]";
    }
}
