/*
 * Plain data record pairing a long WWN with a graphics image number and company.
 */
package Mkii;

public class WWNConvert
{
  public long WWN;
  public int graphicsImage;
  public String company;
}
