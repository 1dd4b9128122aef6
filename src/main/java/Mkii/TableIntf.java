package Mkii;

import java.awt.event.MouseEvent;

/**
 * This is the interface for your table model.
 * You will need to implement all these methods
 *
 */
public interface TableIntf
{
   /**  override with the number of columns in the table */
   public int getColumnCount(Table tb);
   
   /**  override to return the class of each column
    */
   public Class getColumnClass(Table tb, int columnIndex);

   /** override to set the name of the column header
    */
   public String getColumnName(Table tb, int columnIndex);

   /** override with the number of rows in the table */
   public int getRowCount(Table tb);

   /** override to return the contents of the table cell.
    * Return the data in whatever form you want, the 
    * renderer uses the getColumnClass to translate 
    * this data into a visible form */
   public Object getValueAt(Table tb, int rowIndex, int columnIndex);

   /** overide to return true if the definition of the cell has changed */
   public boolean isCellChanging(Table tb, int rowIndex, int columnIndex);

   /** override to return true if the cell is editable.
    * If you declare a column to be editable, notice that you will have
    *  to handle the corresponding setValueAt.
    *  For tables for which you do not want editing, simply return false */
   public boolean isCellEditable(Table tb, int rowIndex, int columnIndex);
   
   /**
    * processClick is called when the user clicks a cell, or
    * selects a row.
    */
   void processClick(Table tb,  MouseEvent e,  int rowIndex, int colIndex);

   /** if you have declared that certain or all columns of your table will
    * be editable, override this method to implement the edit operation */
   public boolean setValueAt(Table tb, Object value, int row, int col);
   
}
