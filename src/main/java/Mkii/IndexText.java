/*
 * Holds an int value paired with a short and a long text.
 */
package Mkii;

class IndexText
{
   public int 	 value;
   public String shortText, text;

   public IndexText(int v1, String s1, String s2)
   {
      value     = v1;
      shortText = s1;
      text      = s2;
   }
}
