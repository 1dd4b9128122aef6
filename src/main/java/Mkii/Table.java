/*
 * Draws a grid of cells for a TableIntf owner and lets the user select rows and edit cells in
 * place. paint draws the border, rules and header, then showValues fills each cell from the owner,
 * as clipped text or, when the owner reports a null column class, as an Image. A mouse press finds
 * the cell under the pointer and commits any open edit, then either opens a TextField over an
 * editable cell or reports the click to the owner. Tab or Enter commits the edit through the
 * owner's setValueAt and moves to the next editable column. Selected rows live in a 32-slot array
 * where -1 marks a free slot, beside the current row kept in editRow.
 */
package Mkii;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

//
//  NOTE: The client interface is the 'TableIntf' interface for the data (model).
//

public class Table extends Panel 
  implements MouseListener, KeyListener, ComponentListener {

  /**
   * PAD is added to font sizes for row heights and indents cell text; VPAD insets header text and
   * bottom-aligned text.
   */
  private static final int  PAD = 3,
                        VPAD = 3,
                        EDIT_PAD = 8,
                        HDR_PAD = 15;

  /**
   * Background of selected rows.
   */
  private static final Color  selColor = new Color ( 240, 240, 200 );

  /**
   * Kept false while initializeCols rebuilds the edit fields; mousePressed ignores clicks until it
   * is true.
   */
  private boolean     tableInitialized = false;              // node table initialized

  /**
   * editRow and editCol are -1 when no cell is current; editRow also counts as a selected row, and
   * getSelectedRow returns it.
   */
  private int         cols,                                  // number of columns shown
                      numRows,                               // number of rows shown
                      rowHt,                                 // height of a row of text
                      hdrHt,                                 // height of the header
                      defWidth,                              // default column width
                      editRow,                               // row recently edited
                      editCol,                               // column recently edited
                      editX,                                 // coordinates where node edit was last shown
                      editY;

  private TextField[] editText;                              // text for editing node information
  /**
   * A width of 0 means the column shares the leftover width that paint stores in defWidth.
   */
  private int[]       colWidth;                              // width of each column

  /**
   * Fetched in paint from its Graphics; showValues() does nothing until bFontMet is set.
   */
  private FontMetrics hFontMet,
                      bFontMet;

  private Font        hFont,                                 // header font
                      bFont,                                 // body font
                      eFont;                                 // edit font

  private TableIntf   tableOwner;                            // supplies the table data

  private Color       fillColor;

  /**
   * Set by the first showValues() call that repaints everything; later calls redraw only cells
   * while the row count is unchanged.
   */
  private boolean hasPainted = false;

  // Selection Stuff

  private int mSelSize,
              mSelCnt,
              mSelect[] = new int[32];                       // holds current selections

  /**
   * rowHt and hdrHt start as font size plus PAD, e.g. 13 for a 10-point font; setRowHeight can
   * override rowHt afterwards.
   */
  public Table ( TableIntf tableOwner, Font header, Font body, Font edit ) {

    hFont = header;
    bFont = body;
    eFont = edit;
    bFontMet = null;
    hFontMet = null;

    this.tableOwner = tableOwner;

    addMouseListener ( this );
    editRow = editCol = -1;
    rowHt = bFont.getSize () + PAD;
    hdrHt = hFont.getSize () + PAD;
    setLayout ( new FlowLayout () );
    addComponentListener ( this );
    // Setting the count to the array length keeps clearSelections from returning early, so every
    // slot starts at -1 and both counters at 0.
    mSelCnt = mSelect.length;
    clearSelections ();
  }

  /**
   * Scans only the first mSelSize slots: an existing entry is removed when toggle is set and
   * otherwise left alone, and a new row reuses a -1 slot or is appended. E.g. slots [3, -1, 5]
   * take a new row 7 in slot 1, and a toggle of 5 frees slot 2. Negative rows are ignored.
   */
  private void addSelection ( int row, boolean toggle ) {

    int   freeIdx = -1;

    if ( row < 0 ) {

      return;
    }

    for ( int i = 0; i < mSelSize; i++ ) {

      if ( mSelect[i] == row ) {

        if ( toggle ) {

          mSelect[i] = -1;
          mSelCnt--;
        }
        return;
      } else if ( mSelect[i] == -1 ) {

        freeIdx = i;
      }
    }
    // The count rises only for a row that is stored; a row that finds the array full is dropped.
    if ( freeIdx != -1 ) {

      mSelect[freeIdx] = row;
      mSelCnt++;
    } else if ( mSelSize < mSelect.length ) {

      mSelect[mSelSize++] = row;
      mSelCnt++;
    }
  }

  /**
   * Forgets only the current cell; rows in the selection slots stay selected.
   */
  public void clearSelection () {

    editRow = editCol = -1;
  }

  /**
   * When the count is 0 every used slot already holds -1, so it returns without resetting
   * mSelSize.
   */
  private void clearSelections () {

    if ( mSelCnt == 0 ) {

      return;
    }
    for ( int i = 0; i < mSelect.length; i++ ) {

      mSelect[i] = -1;
    }
    mSelSize = mSelCnt = 0;
  }

  /**
   * Hides the open edit field and passes its text to the owner; returns false when no edit is
   * open, that is when no edit field shows.
   */
  public boolean completeEdit () {

    String temp;

    if ( editCol == -1 || editCol >= editText.length || !editText[editCol].isVisible () ) {

      return ( false );
    }

    temp = editText[editCol].getText ();

    editText[editCol].setVisible ( false );

    // The field is hidden before the owner is called; the owner's answer is what keyPressed uses
    // to decide whether to move on.
    return ( tableOwner.setValueAt ( this, temp, editRow, editCol ) );

  }

  public void componentHidden ( ComponentEvent event ) { }

  public void componentMoved ( ComponentEvent event ) { }

  public void componentResized ( ComponentEvent event ) {

    // A resize can move cells out from under an open field, so the edit is committed first.
    completeEdit ();

  }

  public void componentShown ( ComponentEvent event ) { }

  /**
   * Looks right of the edit cell for the next editable column in the same row, adding each passed
   * column's width to editX: while editing column 2 at x 56 with a width of 100, an editable
   * column 3 opens at x 156. Nothing opens when no editable column follows.
   */
  private void editNext () {

    int width = 0;

    for ( int i = editCol + 1; i < cols; i++ ) {

      width += colWidth[i - 1] != 0 ? colWidth[i - 1] : defWidth;
      if ( tableOwner.isCellEditable ( this, editRow, i ) ) {

        prepareEdit ( editRow, i, editX + width, editY );
        break;
      }
    }
  }


  /**
   * Height is the header plus one rowHt per owner row, at least 50; e.g. a 13-pixel header and 7
   * rows of 26 give 195.
   */
  public Dimension getPreferredSize () {

    Dimension size;
    int   height;

    height = hdrHt + tableOwner.getRowCount ( this ) * rowHt;
    if ( height < 50 ) {

      height = 50;
    }

    size = new Dimension ( 100, height );

    return ( size );

  }

  public int getSelectedRow () {

    return ( editRow );
  }

  /**
   * Returns the stored rows plus the current row, in slot order rather than sorted, then empties
   * the slots and redraws; the current row itself stays set.
   */
  public int[] getSelectedRows () {

    int[] rows;
    int   index = 0;

    addSelection ( editRow, false );
    // Rows are sized by mSelCnt, the number of stored entries.
    rows = new int[mSelCnt];
    for ( int i = 0; i < mSelSize; i++ ) {

      if ( mSelect[i] != -1 ) {

        rows[index++] = mSelect[i];
      }
    }
    clearSelections ();
    showValues ( true );

    return ( rows );

  }

  /**
   * Trims characters from the end until the pixel width is below width; returns null for null, for
   * an empty string, or when not even one character fits.
   */
  private String getTextFit ( String str, int width, FontMetrics fontMet ) {

    int   len;

    if ( str == null ) {

      return ( null );
    }

    len = str.length ();
    while ( fontMet.stringWidth ( str.substring ( 0, len ) ) >= width ) {

      if ( --len <= 0 ) {

        break;
      }
    }

    return ( len > 0 ? str.substring ( 0, len  ) : null );

  }

  /**
   * Rebuilds the width array and edit fields only when the owner's column count differs from cols;
   * a rebuild resets every width to 0.
   */
  private void initializeCols () {

    int   columns = tableOwner.getColumnCount ( this );

    if ( cols != columns ) {

      tableInitialized = false;

      // remove old edit fields

      for ( int i = 0; i < cols; i++ ) {

        // Uses the old cols, so each field added by the previous build is removed.
        remove ( editText[i] );
      }

      cols = columns;
      colWidth = new int[cols];
      editText = new TextField[cols];

      for ( int i = 0; i < cols; i++ ) {

        editText[i] = new TextField ();
        editText[i].setVisible ( false );
        editText[i].setFont ( eFont );
        editText[i].addKeyListener ( this );
        // Tab ends the edit here, not a move of the focus.
        editText[i].setFocusTraversalKeysEnabled ( false );
        add ( editText[i] );

      }
      tableInitialized = true;
    }

  }

  /**
   * The current row counts as selected even when it is not in the slots.
   */
  private boolean isSelected ( int row ) {

    for ( int i = 0; i < mSelSize; i++ ) {

      if ( mSelect[i] == row ) {

        return ( true );
      }
    }

    if ( row == editRow ) {

      return ( true );
    }

    return ( false );

  }

  public void keyPressed ( KeyEvent event ) {

    // Only Tab and Enter end an edit; other keys go to the field.
    if ( event.getKeyChar () != '\t' && event.getKeyChar () != '\n' ) {

      return;
    }

    if ( completeEdit () ) {

      // Moves on only when the owner accepted the value.
      editNext ();
    }

  }

  public void keyReleased ( KeyEvent event ) { }

  public void keyTyped ( KeyEvent event ) { }

  public void mouseClicked ( MouseEvent event ) { }

  public void mouseEntered ( MouseEvent event ) { }

  public void mouseExited ( MouseEvent event ) { }

  /**
   * Maps the press to a cell and commits any open edit. A ctrl press toggles the row and a shift
   * press adds rows 0 to the clicked row. A plain press clears the other selections and either
   * edits the cell or passes the click to the owner.
   */
  public void mousePressed ( MouseEvent event ) {

    Point point = event.getPoint ();
    int   curCol = 0,
          curRow = 0,
          rows,
          curCOff = 0,
          width,
          curROff = 0;

    if ( !tableInitialized ) {

      return;
    }

    // A point exactly on a boundary falls in the left column; a point past all columns leaves
    // curCol equal to cols.
    for ( curCol = 0; curCol < cols; curCol++ ) {

      width = colWidth[curCol] != 0 ? colWidth[curCol] : defWidth;

      if ( point.x < curCOff || point.x > curCOff + width ) {

        curCOff += width;
      } else {

        break;
      }
    }

    rows = tableOwner.getRowCount ( this );
    // Rows start below the header: with hdrHt 13 and rowHt 26, y 50 lies in row 1 (39 to 65). A
    // press in the header matches no row and is treated like one below the rows.
    for ( curROff = hdrHt, curRow = 0; curRow < rows; curROff += rowHt, curRow++ ) {

      if ( point.y < curROff || point.y > curROff + rowHt ) {

        continue;
      }

      break;
    }

    // Outside the rows, only a table with a current column reacts: it commits, clears the
    // selection and sends row and column -1 to the owner.
    if ( curRow >= rows ) {

      if ( editCol != -1 ) {

        if ( editCol >= 0 && editText[editCol].isVisible () ) {

          completeEdit ();
        }
        clearSelections ();
        editCol = editRow = -1;
        tableOwner.processClick ( this, event, -1, -1 );
        showValues ( true );
      }

      return;
    }

    if ( editCol >= 0 && editText != null && editText[editCol] != null &&
       editText[editCol].isVisible () ) {

      completeEdit ();
    }

    // The clicked cell becomes the current cell before any modifier handling, so getSelectedRow
    // reports it even for a ctrl or shift click; a ctrl or shift click opens no edit, so editCol is
    // cleared, and a row that a ctrl click deselects is no longer the current row.
    editRow = curRow;
    editCol = curCol;

    if ( event.isControlDown () ) {

      int before = mSelCnt;
      editCol = -1;
      addSelection ( curRow, true );
      if ( mSelCnt < before ) editRow = -1;
      showValues ( true );
      return;
    } else if ( event.isShiftDown () ) {

      editCol = -1;
      // Shift selects from the top row, not from an earlier click: shift-clicking row 3 adds rows
      // 0 to 3.
      for ( int i = 0; i <= curRow; i++ ) {

        addSelection ( i, false );
      }
      showValues ( true );
      return;
    }

    if ( editCol >= 0 && editCol < cols && editText != null && editText[editCol] != null &&
         editText[editCol].isVisible () ) {

      completeEdit ();
    }

    // A plain click drops the other selected rows.
    clearSelections ();
    // A click past the last column selects the row and opens no edit.
    if ( curCol < cols && tableOwner.isCellEditable ( this, curRow, curCol ) ) {

      prepareEdit ( curRow, curCol, curCOff, curROff );
    } else {

      // Non-editable cells go to the owner, and editCol is cleared because no field is open.
      tableOwner.processClick ( this, event, curRow, curCol );
      editCol = -1;
    }

    showValues ( true );

  }

  public void mouseReleased ( MouseEvent event ) { }

  /**
   * Paints the frame and header and then every cell; any exception during painting is swallowed,
   * leaving the drawing as far as it got.
   */
  public void paint ( Graphics g ) {

    Dimension size;
    String  str;
    int   width,
          curROff,
          fullCols,
          allWidth,
          eqWidth;

    try {

      size = getSize ();

      if ( g == null ) {

        return;
      }

      // set up font metrics if needed
      if ( hFontMet == null ) {

        hFontMet = g.getFontMetrics ( hFont );
      }

      if ( bFontMet == null ) {

        bFontMet = g.getFontMetrics ( bFont );
      }

      // A zero height falls back to the font's measured height plus PAD.
      if ( rowHt == 0 ) {

        rowHt = bFontMet.getHeight () + PAD;
      }

      if ( hdrHt == 0 ) {

        hdrHt = hFontMet.getHeight () + PAD;
      }

      // set up the columns if needed
      if ( cols == 0 ) {

        initializeCols ();
      }

      g.clearRect ( 0, 0, size.width, size.height );
      g.setColor ( Color.black );
      // draw main border
      g.drawRect ( 0, 0, size.width - 1, size.height - 1 );
      // draw separator rule
      g.drawLine ( 0, hdrHt, size.width - 1, hdrHt );

      // Records the row count painted, which showValues() compares to decide on a full repaint.
      numRows = tableOwner.getRowCount ( this );
      curROff = hdrHt;
      for ( int row = 0; row < numRows; row++ ) {

        curROff += rowHt;
        g.drawLine ( 0, curROff, size.width - 1, curROff );
      }
      // Counts the columns with a set width and totals those widths.
      for ( int x = allWidth = fullCols = 0; x < cols; x++ ) {

        if ( colWidth[x] == 0 ) {

          continue;
        }

        fullCols++;
        allWidth += colWidth[x];
      }

      // calculate the default width if needed
      eqWidth = fullCols != cols ? ( size.width - allWidth ) / ( cols - fullCols ) : allWidth;

      // Columns with width 0 share what is left equally, e.g. 476 - 276 = 200 split over two gives
      // 100 each; when fixed widths exceed the table the share is clamped to 0. With no zero-width
      // columns eqWidth is just the total and is never used.
      defWidth = eqWidth < 0 ? 0 : eqWidth;

      // draw vertical rules
      for ( int count = 0, rules = hdrHt + numRows * rowHt, x = 0; count < cols; count++ ) {

        // Each rule sits at the right edge of its column and stops at the last row.
        x += colWidth[count] != 0 ? colWidth[count] : defWidth;
        g.drawLine ( x, 0, x, rules );
      }
      g.setPaintMode ();

      g.setFont ( hFont );

      // The owner is asked with row -1 whether a column is editable, and such headers are drawn
      // orange; a null column name stops the header there.
      for ( int xOff = 0, star = 0; star < cols; star++ ) {

        str = tableOwner.getColumnName ( this, star );
        if ( str == null ) {

          break;
        }

        width = colWidth[star] != 0 ? colWidth[star] : defWidth;

        // Header text is clipped to the cell width less its inset.
        str = getTextFit ( str, width - VPAD, hFontMet );

        g.setColor ( tableOwner.isCellEditable ( this, -1, star ) ?
          Color.orange : Color.white );
        g.fill3DRect ( xOff, 0, width, hdrHt, true );
        g.setColor ( Color.black );
        if ( str != null ) {

          g.drawString ( str , xOff + VPAD, hdrHt - VPAD );
        }
        xOff += width;
      }

      showValues ( g, true );

    } catch ( Exception exc ) {

      // Ignore the exception
    }
  }

  /**
   * Opens the column's field over a cell at pixel x,y, showing its current text or, when that is
   * empty, a prompt such as "Enter Name". The owner's value must be a String here.
   */
  private void prepareEdit ( int row, int col, int x, int y ) {

    int   textSize,
          height,
          width;
    String  str;

    editRow = row;                      // row being edited
    editCol = col;                      // col being edited
    editX   = x;                        // coordinates for edit...
    editY   = y;

    width = colWidth[editCol] != 0 ? colWidth[editCol] : defWidth;

    str = (String) tableOwner.getValueAt ( this, row, col );

    if ( ( textSize = str != null ? str.length () : 0 ) == 0 ) {

      str = new StringBuffer ( "Enter " ).append ( tableOwner.getColumnName ( this, col ) ).toString ();
      textSize = str.length ();
    }

    // get the font height to set height of text field
    height = eFont.getSize () + 18;
    // The field is the edit font size plus 18 but at least a row tall: a 10-point font gives 28,
    // above a 26-pixel row.
    height = height < rowHt ? rowHt : height;

    // setup text editing field
    editText[editCol].setBounds ( x, y, width, height );
    editText[editCol].setText ( str );
    editText[editCol].setCaretPosition ( textSize );
    // All text is selected, so typing replaces the value or the prompt.
    editText[editCol].selectAll ();
    editText[editCol].setVisible ( true );
    editText[editCol].requestFocus ();

  }

  /**
   * Builds the columns first when column is beyond the current count; the width applies on the
   * next paint.
   */
  public void setColumnWidth ( int column, int width ) {

    if ( cols <= column ) {

      initializeCols ();
    }

    colWidth[column] = width;

  }

  /**
   * Takes effect on the next paint; nothing is redrawn here.
   */
  public void setRowHeight ( int height ) {

    rowHt = height;

  }

  /**
   * Redraws with a fresh Graphics. The first time, and whenever the row count differs from the
   * last paint, it does a full paint, since the rules depend on the count; otherwise it redraws
   * only the cells the owner reports as changing. Does nothing until paint has set the body font
   * metrics.
   */
  public void showValues () {

    Graphics  g = getGraphics ();
    int   rows = tableOwner.getRowCount ( this );


    if ( g == null ) {

      return;
    }

    if ( bFontMet != null && hdrHt != 0 ) {

      if ( hasPainted == true && numRows == rows ) {

        showValues ( g, false );
      } else {

        hasPainted = true;
        paint ( g );
      }
    }
    g.dispose ();

  }

  /**
   * Fills cells column by column; when clear is false only cells the owner reports changing are
   * redrawn. Backgrounds are inset by one pixel so the grid rules stay intact.
   */
  private void showValues ( Graphics g, boolean clear ) {

    Image   img;
    Class   cls;
    int   width,
          height,
          yOff,
          xOff,
          col,
          numRows;
    String  line;

    g.setFont ( bFont );
    g.setPaintMode ();
    g.setColor ( Color.black );

    numRows = tableOwner.getRowCount ( this );
    for ( col = xOff = 0, yOff = hdrHt; col < cols; col++ ) {

      width = colWidth[col] != 0 ? colWidth[col] : defWidth;
      cls = tableOwner.getColumnClass ( this, col );

      for ( int row = 0, y = hdrHt; row < numRows; row++ ) {

        if ( clear || tableOwner.isCellChanging ( this, row, col ) ) {

          if ( isSelected ( row ) ) {

            g.setColor ( selColor );
            g.fillRect ( xOff + 1, y + 1, width - 1, rowHt - 1 );
            g.setColor ( Color.black );
          } else {

            g.clearRect ( xOff + 1, y + 1, width - 1, rowHt - 1 );
          }

          // a null column class marks an image column
          if ( cls == null ) {

            // The image is drawn unscaled at the cell's top-left corner.
            img = (Image) tableOwner.getValueAt ( this, row, col );
            if ( img != null ) {

              g.drawImage ( img, xOff + 1, y + 1, this );
            }
          } else if ( bFontMet != null ) {

            // Rows taller than the text put the baseline at mid-row, e.g. y + 13 for a 26-pixel
            // row; otherwise it sits VPAD above the row's bottom.
            if ( rowHt > bFontMet.getHeight () + PAD ) {

              height = y + rowHt / 2;
            } else {

              height = y + rowHt - VPAD;
            }

            line = getTextFit ( (String) tableOwner.getValueAt ( this, row, col ), width, bFontMet );
            if ( line != null ) {

              g.drawString ( line, xOff + PAD, height );
            }
          }
        }
        y += rowHt;
      }
      xOff += width;
    }

  }

  /**
   * Does nothing when the panel has no Graphics, as before it is displayed.
   */
  private void showValues ( boolean clear ) {

    Graphics    g = getGraphics ();

    if ( g != null ) {

      showValues ( g, clear );
      g.dispose ();
    }

  }

}
