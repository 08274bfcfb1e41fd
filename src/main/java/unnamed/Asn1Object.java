package unnamed;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * this class is the base of all ASN1 types
 */

public class Asn1Object implements Serializable
{
 protected byte content[];
 /** The tag type of this ASn.1 object. */
 protected Asn1Tag tag;
 /**
  * Maps each Asn1Tag to the class that createInstance instantiates for it. A second registration
  * of the same tag replaces the first, and lookups work only for tags equal to a registered key.
  */
 private static Hashtable typeClassMap = new Hashtable(27);
 static
 {
  // Every class registered here is built through Class.newInstance, so each needs an accessible
  // no-argument constructor.
  Class c = (new Asn1Boolean()).getClass();
  registerClass(Asn1Tag.BOOLEAN   , c);
  // Primitive types use the base class itself and keep their decoded form in the generic value
  // field.
  c = Asn1Object.class;
  registerClass(Asn1Tag.INTEGER   , c);
  registerClass(Asn1Tag.OCTET_STRING    , c);
  registerClass(Asn1Tag.NULL   , c);
  registerClass(Asn1Tag.OBJECT_ID , c);
  registerClass(Asn1Tag.BIT_STRING, c);
  registerClass(Asn1Tag.IA5String , c);
  registerClass(Asn1Tag.T61String , c);
  registerClass(Asn1Tag.PrintableString, c);
  registerClass(Asn1Tag.UTCTime   , c);
  registerClass(Asn1Tag.GENERALIZEDTIME, c);
  registerClass(Asn1Tag.ENUMERATED, c);
  registerClass(Asn1Tag.UniversalString, c);
  registerClass(Asn1Tag.BMPString, c);
  
  c = (new Composite()).getClass();
  registerClass(Asn1Tag.SEQUENCE, c);
  registerClass(Asn1Tag.SET, c);
  
  c = (new Asn1ContextSpecific()).getClass();
  registerClass(Asn1Tag.ContextSpecific, c);
 }
 /**
  * Set the tag for this object.
  */
 protected void setTag(Asn1Tag tag)
 {
  this.tag = tag;
  // A new tag makes any cached encoding stale, so content is dropped along with it.
  this.content = null;
 }
 /**
  * Get the tag for this object.
  */
 public final Asn1Tag getTag()
 {
  return this.tag;
 }
 /**
  * Get the raw (DER-encoded) content of this object. This can be null.
  */
 public final byte[] getContent()
 {
  return content;
 }
 /**
  * Set the raw content of this object. Allowed for when we parse the
  * ASN.1 structure itself - completely invisible to the actual user.
  */
 final void setContent(byte[] content)
 {
  this.content = content;
 }
 /**
  * Checks for a tag.
  * @return <code>true</code> if this is the required tag
  */
 public final boolean hasTag(Asn1Tag tag)
 {
  return this.tag.equals(tag);
 }
 /**
  * Equality check for ASN.1 objects. Checks for equal encoding - to
  * increase performance this only checks for encoding equality, not
  * for looking into individual components of the object.
  */
 public boolean equals(Object other)
 {
  if(other instanceof Asn1Object)
  {
   try
   {
    // Compare encodings of the two objects
    byte encoding[] = Asn1Encoder.encode(this);
    byte otherEncoding[] = Asn1Encoder.encode((Asn1Object)other);
    // Encodings of different length can never match, so this returns early before the byte loop.
    if(encoding == null || otherEncoding == null || encoding.length != otherEncoding.length)
     return false;
    int offset = 0;
    int otherOffset = 0;
    int length = encoding.length;
    // empty encodings are never treated as equal
    if(length <= 0 || encoding == null || encoding.length < offset + length || otherEncoding == null || otherEncoding.length < otherOffset + length)
     return false;
    // Equality means every byte of the two full encodings matches.
    for(int i = 0; i < length;)
     if(encoding[i + offset] != otherEncoding[i + otherOffset])
      return false;
     else
      i++;
    return true;
   }
   catch(Asn1Exception e)
   {
    // If either object fails to encode, the failure is printed and the objects count as unequal.
    e.printStackTrace(System.out);
   }
  }
  return false;
 }
 /**
  * Returns the textual representation of the tag.
  */
 public String toString()
 {
  return this.tag.toString();
 }
 private Vector children = new Vector();
 // Attributes
 private Object value = null;
 /**
  * Get the value of this object.
  */
 public Object getValue()
 {
  return value;
 }
 /**
  * Set the value of this object.
  */
 public void setValue(Object value)
 {
  this.value = value;
 }
 /**
  * Add a child to this object.
  */
 public void addChild(Asn1Object child)
 {
  children.addElement(child);
 }
 /**
  * Get one of our children.
  */
 public Asn1Object getChild(int index)
 {
  // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
  // getChildCount() - 1.
  return (Asn1Object)children.elementAt(index);
 }
 /**
  * Get our number of children.
  */
 public int getChildCount()
 {
  return children.size();
 }
 /**
  * Not supported; always throws.
  */
 public boolean throwUnsupported()
 {
  throw new IllegalArgumentException("method not supported");
 }
 /**
  * Get the tag number.
  */
 public int getTagNumber()
 {
  // Objects built without a tag, such as through the default constructor, have no tag number.
  if(this.tag != null)
  {
   return this.tag.tagNumber;
  }
  else
   throw new IllegalArgumentException("Object not initialised, does not have a type");
 }
 private static void registerClass(Asn1Tag tag, Class cls)
 {
  typeClassMap.put(tag, cls);
 }
 /**
  * Create a simple instance of this type. Returns a descendant class
  * instance based on the tag. If the content is available, it could
  * be added by the caller. The content has not been parsed in any way.
  */
 public static Asn1Object createInstance(Asn1Tag tag)
  throws Asn1Exception
 {
  try
  {
   Class cls;
   // Only tags registered in the static block can be created; any other tag raises Asn1Exception.
   if((cls = (Class)typeClassMap.get(tag)) == null)
   {
    throw new Asn1Exception(tag.toString() + " : no implementation class available");
   }
   else
   {
    Asn1Object instance;
    (instance = (Asn1Object)cls.newInstance()).setTag(tag);
    return instance;
   }
  }
  catch(InstantiationException e)
  {
   throw new Asn1Exception("Cannot create instance for " + tag.toString() + "\n" + e.toString());
  }
  catch(IllegalAccessException e)
  {
   throw new Asn1Exception("Cannot create instance for " + tag.toString() + "\n" + e.toString());
  }
 }
 /**
  * Create a simple instance of this type with a given value.
  * Returns a descendant class instance based on the tag.
  */
 public static Asn1Object createWithValue(Asn1Tag tag, Object value)
  throws Asn1Exception
 {
  Asn1Object instance;
  (instance = createInstance(tag)).setValue(value);
  return instance;
 }
 /**
  * Cache the DER-encoded version of this object, if possible.
  */
 public final void cacheEncoding()
 {
  try
  {
   // On success content holds the full encoding of this object. On failure it is left null, as
   // getContent allows.
   this.content = Asn1Encoder.encode(this);
  }
  catch(Asn1Exception e)
  {
   e.printStackTrace(System.out);
   this.content = null;
   return;
  }
  return;
 }
}
