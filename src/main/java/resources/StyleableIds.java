/*
 * Holds attribute ID arrays in styleable form, each in ascending order, with Index fields giving
 * positions within them; a value is read from a TypedArray built from an array at that position.
 */
package resources;

/**
 * Generated styleable attribute arrays and the indices into them.
 */
public abstract class StyleableIds {
  public static int[] styleableAttrsA = {
    0x7f0300d8, 0x7f0300e4
  };

  /**
   * Index3 and Index4 select 0x7f030029 and 0x7f0300a3, the same values as LayoutIds.dimenAttr and
   * colorAttr.
   */
  public static int[] styleableAttrsB = {
    0x010101a5, 0x0101031f, 0x01010647, 0x7f030029, 0x7f0300a3
  };
  /**
   * Indices are plain positions, so inserting or reordering an entry shifts every index after it.
   */
  public static int styleableAttrsBIndex0 = 0;
  public static int styleableAttrsBIndex1 = 1;
  public static int styleableAttrsBIndex2 = 2;
  public static int styleableAttrsBIndex3 = 3;
  public static int styleableAttrsBIndex4 = 4;

  public static int[] styleableAttrsH = {
    0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b, 0x7f03008c, 0x7f03008d
  };
  public static int styleableAttrsHIndex0 = 0;
  public static int styleableAttrsHIndex1 = 1;
  public static int styleableAttrsHIndex2 = 2;
  public static int styleableAttrsHIndex3 = 3;
  public static int styleableAttrsHIndex4 = 4;
  public static int styleableAttrsHIndex5 = 5;
  public static int styleableAttrsHIndex6 = 6;

  /**
   * The array has ten entries, so PIndex9 = 9 is the last slot, 0x7f030125.
   */
  public static int[] styleableAttrsP = {
          0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f030085,
          0x7f03008e, 0x7f03008f, 0x7f030090, 0x7f030125
  };
  public static int styleableAttrsPIndex0 = 0;
  public static int styleableAttrsPIndex1 = 1;
  public static int styleableAttrsPIndex2 = 2;
  public static int styleableAttrsPIndex3 = 3;
  public static int styleableAttrsPIndex4 = 4;
  public static int styleableAttrsPIndex5 = 5;
  public static int styleableAttrsPIndex6 = 6;
  public static int styleableAttrsPIndex7 = 7;
  public static int styleableAttrsPIndex8 = 8;
  public static int styleableAttrsPIndex9 = 9;

  /**
   * LargeA and LargeB have no Index fields, so readers index them by literal position.
   */
  public static int[] styleableAttrsLargeA = {
          0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
          0x01010510, 0x01010511, 0x01010512, 0x01010513
  };

  public static int[] styleableAttrsLargeB = {
    0x010101a5, 0x01010514
  };
}
