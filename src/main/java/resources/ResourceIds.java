/*
 * Holds generated resource IDs sharing the 0x7f08 prefix, where each name's suffix is the low byte
 * of its value, so idAA is 0x7f0800aa. They are mutable statics, not compile-time constants, so
 * they cannot serve as switch case labels, and a write anywhere changes the value for every
 * reader.
 */
package resources;

/**
 * Generated resource identifiers.
 */
public abstract class ResourceIds {
  public static int id06 = 0x7f080006;
  public static int id07 = 0x7f080007;
  public static int id08 = 0x7f080008;
  public static int id09 = 0x7f080009;
  public static int id0A = 0x7f08000a;
  public static int id0B = 0x7f08000b;
  public static int id0C = 0x7f08000c;
  public static int id0D = 0x7f08000d;
  public static int id0E = 0x7f08000e;
  public static int id0F = 0x7f08000f;
  public static int id10 = 0x7f080010;
  public static int id11 = 0x7f080011;
  public static int id12 = 0x7f080012;
  public static int id13 = 0x7f080013;
  public static int id14 = 0x7f080014;
  public static int id15 = 0x7f080015;
  public static int id16 = 0x7f080016;
  public static int id17 = 0x7f080017;
  public static int id18 = 0x7f080018;
  public static int id19 = 0x7f080019;
  public static int id1A = 0x7f08001a;
  public static int id1B = 0x7f08001b;
  public static int id1C = 0x7f08001c;
  public static int id1D = 0x7f08001d;
  public static int id1E = 0x7f08001e;
  public static int id1F = 0x7f08001f;
  public static int id20 = 0x7f080020;
  public static int id21 = 0x7f080021;
  public static int id22 = 0x7f080022;
  public static int id23 = 0x7f080023;
  public static int id24 = 0x7f080024;
  public static int id25 = 0x7f080025;
  public static int id26 = 0x7f080026;
  /**
   * Suffixes follow the values, so the jump from id26 to idAA mirrors a jump in the IDs rather
   * than a renumbering.
   */
  public static int idAA = 0x7f0800aa;
  public static int idAB = 0x7f0800ab;
  public static int idAC = 0x7f0800ac;
  public static int idAD = 0x7f0800ad;
  public static int idAE = 0x7f0800ae;
  public static int idAF = 0x7f0800af;
  public static int idB0 = 0x7f0800b0;
  public static int idB1 = 0x7f0800b1;
  public static int idB2 = 0x7f0800b2;
  public static int idB4 = 0x7f0800b4;
  public static int idB5 = 0x7f0800b5;
  public static int idB6 = 0x7f0800b6;
}
