/*
 * Holds one user account and converts it to and from a fixed 240-byte record. preSerialize writes
 * the public working fields into the private account buffer at fixed offsets, stores a byte-sum
 * checksum, XORs the buffer with the key and returns it. deserialize takes such a record, XORs it
 * back, reads the fields out with collectValues and compares the stored checksum with a recomputed
 * one. Strings hold up to 32 chars, two bytes each with the high byte first; integers and times go
 * through UtilMsg. The public fields are what callers read and edit, and the buffer only carries
 * data between these steps.
 */
package Mkii;

import java.util.Date;

public class User implements Cloneable
{
  /**
   * Size of the whole record; the time fields below sit eight bytes apart, so the last one, at
   * 232, ends at 240.
   */
  public final static int ACNT_SIZE = 240;
  public final static int PRIV_USER = 1;
  public final static int PRIV_SU = 2;

  // Offsets of fields within the account struct

  private final static int USER_OFF = 0;
  /**
   * Each string field gets 64 bytes, room for 32 two-byte chars, starting with the name at 0.
   */
  private final static int PASSWD_OFF = 64;
  private final static int FABRIC_OFF = 128;
  /**
   * Integer fields sit four bytes apart; the checksum slot at 204 is zeroed whenever the sum is
   * taken.
   */
  private final static int PRIV_OFF = 192;
  private final static int WIDTH_OFF = 196;
  private final static int HEIGHT_OFF = 200;
  private final static int CKSUM_OFF = 204;
  /**
   * Time fields hold Date milliseconds, eight bytes each.
   */
  private final static int CREATE_OFF = 208;
  private final static int MODIFIED_OFF = 216;
  private final static int PWEXP_OFF = 224;
  private final static int ACTEXP_OFF = 232;
  /**
   * Millisecond offsets added to the current time for a new user's password and account expiry;
   * UserAdmin uses the same literals for super users.
   */
  private final static long PWEXIRE_TIME = 600000000000L;
  private final static long EXPIRE_TIME = 757788000000L;

  // Password and account encryption key (placeholder).
  private final static byte pubKey[] = { (byte) 0x00 };

  /**
   * Indexed by privileges: bumpPrivs wraps at its length, and getPrivText() throws for any value
   * outside it.
   */
  private final static String[] privText = { new String("Guest"),
                                             new String("Administrator"),
                                             new String("SuperUser") };

  /**
   * Scratch record buffer: preSerialize fills and returns it, and deserialize points it at the
   * caller's array and afterwards replaces it with a fresh zeroed one.
   */
  private byte[] account;
  /**
   * Transient working fields; they reach the record only through preSerialize and are set from it
   * only by collectValues.
   */
  public transient String name;
  public transient String password;
  public transient String fabricFile;
  public transient int privileges;
  public transient int width;
  public transient int height;
  public transient int cksum;
  public transient Date created;
  public transient Date modified;
  public transient Date pwExp;
  public transient Date actExp;

/*************************************************/

  public User()
  { long now = System.currentTimeMillis();
    // Leaves name, password and fabricFile null, so preSerialize throws until they are set;
    // UserAdmin sets name right after construction.
    account = new byte[ACNT_SIZE];
    modified = new Date();
    created = new Date();
    // Expiry is counted from this clock reading, not from created.
    pwExp = new Date(now + PWEXIRE_TIME);
    actExp = new Date(now + EXPIRE_TIME);
    width = 800;
    height = 630;
  }

/*************************************************/

  public User(String name, String password)
  { long now = System.currentTimeMillis();
    account = new byte[ACNT_SIZE];
    this.name = name;
    this.password = password;
    // fabricFile starts empty rather than null, so isValid rejects the user until one is set.
    fabricFile = new String();
    modified = new Date();
    created = new Date();
    pwExp = new Date(now + PWEXIRE_TIME);
    actExp = new Date(now + EXPIRE_TIME);
    width = 800;
    height = 630;
  }

/*************************************************/

  public void bumpPrivs()
  { privileges++;
    if (privileges >= privText.length)
      privileges = 0;
  }

/*************************************************/

  private char[] byteToChar(int offs)
  { int i;
    // First pass finds the length: it reads up to 32 char pairs and stops at the first zero char,
    // e.g. "ab" stored as 00 61 00 62 00 00 gives 2; a full 32-char field needs no terminator.
    for (i=0; i< 32; i++)
    { char c = (char)(((account[offs+i*2]&0xff)<<8) | (account[offs+i*2+1]&0xff));
      if (c == 0)
        break;
    }
    char charStr[] = new char[i];
    for(i=0; i< charStr.length; i++)
      charStr[i] = (char)(((account[offs+i*2]&0xff)<<8) | (account[offs+i*2+1]&0xff));
    return charStr;
  }

/*************************************************/

  private int calcChecksum()
  { int sum = 0;
    // Plain sum of unsigned byte values, at most 240 * 255 = 61200, well inside an int.
    for (int i=0; i<ACNT_SIZE; i++)
      sum += (int) account[i] & 0xff;
    return sum;
  }

/*************************************************/

  private void charToByte(char[] charStr, int offs)
  { int myLen = charStr.length < 32 ? charStr.length : 32;
    for(int i=0; i< myLen; i++)
    { account[offs+i*2] = (byte) ((charStr[i]>>8) & 0xff);
      account[offs+i*2+1] = (byte) (charStr[i]& 0xff);
    }
  }

/*************************************************/

  public Object clone()
  { try
    { User clone = (User) super.clone();
      clone.name = name;
      clone.password = password;
      clone.fabricFile = fabricFile;
      clone.privileges = privileges;
      clone.width = width;
      clone.height = height;
      clone.created = created;
      clone.modified = modified;
      clone.pwExp = pwExp;
      clone.actExp = actExp;
      clone.account = new byte[ACNT_SIZE];
      clone.preSerialize();
      return clone;
    }
    catch(Exception e)
    { return null; }
  }

/*************************************************/

  public void collectValues()
  { cksum = UtilMsg.decodeInt(account, CKSUM_OFF);
    name = new String(byteToChar(USER_OFF));
    password = new String(byteToChar(PASSWD_OFF));
    fabricFile = new String(byteToChar(FABRIC_OFF));
    privileges = UtilMsg.decodeInt(account, PRIV_OFF);
    width = UtilMsg.decodeInt(account, WIDTH_OFF);
    height = UtilMsg.decodeInt(account, HEIGHT_OFF);
    created = new Date(UtilMsg.decodeLong(account, CREATE_OFF));
    modified = new Date(UtilMsg.decodeLong(account, MODIFIED_OFF));
    pwExp = new Date(UtilMsg.decodeLong(account, PWEXP_OFF));
    actExp = new Date(UtilMsg.decodeLong(account, ACTEXP_OFF));
  }

/*************************************************/

  private void crypt(int seed)
  { for (int i=0; i<account.length; i++)
    { int k = (i+seed) % pubKey.length;
      account[i] = (byte) ((int)account[i] ^ (int)pubKey[k]);
    }
  }

/*************************************************/

  public void deserialize(byte source[])
  { account = source;
    // Decrypts in place, inside the caller's array, since account now refers to it.
    crypt(0);
    collectValues();
    // Zeroes the checksum slot so the recomputed sum covers the same bytes that preSerialize
    // summed.
    UtilMsg.encodeInt(0, account, CKSUM_OFF);
    int cksumTest = calcChecksum();
    if (cksumTest != cksum)
    { UtilMsg.encodeInt(cksum, account, CKSUM_OFF);  // Restore original value
      crypt(0);
      collectValues();
    }
    // Detaches from the caller's array, which stays decrypted, so later preSerialize calls write
    // into a fresh buffer.
    account = new byte[ACNT_SIZE];
  }

/*************************************************/

  public int getPrivLevel()
  { return privileges; }

/*************************************************/

  public String getPrivText()
  { return privText[privileges]; }

/*************************************************/

  public static String getPrivText(int priv)
  { if (priv < privText.length)
      return privText[priv];
    else
      return null;
  }

/*************************************************/

  public boolean isEqual(User other)
  { boolean isEqual = name.equals(other.name) &&
                      password.equals(other.password) &&
                      fabricFile.equals(other.fabricFile) &&
                      privileges == other.privileges &&
                      width == other.width &&
                      height == other.height &&
                      created.equals(other.created) &&
                      modified.equals(other.modified) &&
                      pwExp.equals(other.pwExp) &&
                      actExp.equals(other.actExp);
    // Compares every working field except cksum; throws if this user's strings or dates are null.
    return isEqual;
  }

/*************************************************/

  public boolean isValid()
  { boolean isValid = name != null && name.length() > 0 && !name.startsWith("Enter ") &&
                      password != null && password.length() > 0 &&
                                          !password.startsWith("Enter ") &&
                      fabricFile != null && fabricFile.length() > 0 &&
                                          !fabricFile.startsWith("Enter ");
    // Also rejects values beginning with "Enter ", besides null and empty ones.
    return isValid;
  }

/*************************************************/

  private int oldCalcChecksum()
  { int sum = 0;
    for (int i=0; i<ACNT_SIZE; i++)
    { sum = (sum << 1) + ((int) account[i] & 0xff);
    }
    return sum;
  }

/*************************************************/

  public byte[] preSerialize()
  { return preSerialize(fabricFile, width, height, privileges); }

/*************************************************/

  public byte[] preSerialize(String fabricFile)
  { return preSerialize(fabricFile, width, height, privileges); }

/*************************************************/

  public byte[] preSerialize(String fabricFile, int width, int height, int privileges )
  { MKIIApp.zeroMemory(account, 0, ACNT_SIZE);
    // The arguments overwrite the working fields, so the one-argument overload changes fabricFile
    // for good.
    this.fabricFile = fabricFile;
    this.width = width;
    this.height = height;
    this.privileges = privileges;

    charToByte(name.toCharArray(), USER_OFF);
    charToByte(password.toCharArray(), PASSWD_OFF);
    charToByte(this.fabricFile.toCharArray(), FABRIC_OFF);
    UtilMsg.encodeInt(this.privileges, account, PRIV_OFF);
    UtilMsg.encodeInt(this.width, account, WIDTH_OFF);
    UtilMsg.encodeInt(this.height, account, HEIGHT_OFF);
    UtilMsg.encodeLong(created.getTime(), account, CREATE_OFF);
    UtilMsg.encodeLong(modified.getTime(), account, MODIFIED_OFF);
    UtilMsg.encodeLong(pwExp.getTime(), account, PWEXP_OFF);
    UtilMsg.encodeLong(actExp.getTime(), account, ACTEXP_OFF);
    // The slot is zero while summing, matching the check in deserialize; the sum is stored before
    // encryption.
    UtilMsg.encodeInt(0, account, CKSUM_OFF);
    cksum = calcChecksum();
    UtilMsg.encodeInt(cksum, account, CKSUM_OFF);
    // Returns the internal buffer itself; the next preSerialize call overwrites it.
    crypt(0);
    return account;
  }
}
