/*
 * Holds attribute resource IDs; dimenAttr and colorAttr also appear in StyleableIds' B array.
 */
package resources;

/**
 * Generated attribute resource identifiers.
 */
public abstract class LayoutIds {
  public static int dimenAttr = 0x7f030029;
  public static int colorAttr = 0x7f0300a3;
  public static int sizeAttr = 0x7f0300c5;
}
