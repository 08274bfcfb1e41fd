package unnamed;

import java.io.Serializable;

/**
 *  An ASN.1 composite object containing zero or more elements of
 * arbitrary type.
 *  A composite object can hold an array of Asn1Object objects.
 */
public final class Composite extends Asn1Object implements Serializable {
    public int componentCount;
    // array of ASN.1 objects
    private Asn1Object[] components;

    private final static int INITIAL_CAPACITY = 2;

    /**
     * set tag info, reset components array and componentCount
     *
     * @param tag
     */
    @Override
    public final void setTag(Asn1Tag tag) {
        this.tag = tag;
        content = null;
        componentCount = 0;
        // This is the only place the array is allocated, and calling it again drops every child
        // already added.
        components = new Asn1Object[INITIAL_CAPACITY];
    }


    /**
     * add child into current object
     *
     * @param component new added object
     */
    @Override
    public final void addChild(Asn1Object component) {
        int pos = componentCount;
        if (pos > componentCount) {
            throw new IllegalArgumentException("illegal component index");
        }
        // Grows by two slots only when the array is full, so capacity goes 2, 4, 6 as children are
        // added; existing entries keep their positions.
        if (components.length <= componentCount) {
            Asn1Object[] old = components;
            components = new Asn1Object[components.length + 2];
            System.arraycopy(old, 0, components, 0, old.length);

        }
        if (pos < componentCount) {
            System.arraycopy(components, pos, components, pos + 1,
                    componentCount - pos);
        }
        components[pos] = component;
        componentCount++;
    }

    /**
     * get child
     *
     * @param pos position of child
     * @return child object
     */
    @Override
    public final Asn1Object getChild(int pos) {
        // A negative pos passes this check and fails on the array access with
        // ArrayIndexOutOfBoundsException instead.
        if (pos >= componentCount) {
            throw new IllegalArgumentException("illegal component index");
        }
        return components[pos];
    }

    /**
     * @return count of children
     */
    @Override
    public final int getChildCount() {
        return componentCount;
    }

    /**
     *  String representations of all object components for debugging
     * and readability purposes.
     *
     * @return String representation of object
     */
    @Override
    public final String toString() {
        String str = super.toString();
        for (int i = 0; i < componentCount; i++) {
            // A null child stored by addChild makes this throw NullPointerException.
            str += "\n\t" + "[" + i + "]" + components[i].toString();
        }
        return str;
    }
}
