/*
 * Shows one shelf for editing: two text fields for its name and email contact above an alert table
 * and a device table. This panel is the TableIntf model for both tables and tells them apart by
 * comparing the Table reference. The tables call back into getValueAt, setValueAt and
 * processClick. Clicks open a port or switch faceplate view or cycle a device icon, and a name
 * typed into the Name column is written straight onto the device or, for a switch row, onto the
 * shelf. loadShelfInfo fills the text fields from the shelf, and storeChanges writes them back
 * when the screen is left or saved.
 */
package Mkii;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.MouseEvent;

public class ShelfAdmin extends Panel implements DisplayPanel, TableIntf {

  /**
   * Pixel sizes for the two tables; columns given no width here share whatever width is left, as
   * Table divides it.
   */
  private static final int ROW_HEIGHT = 26,
                           ICON_WIDTH = 36,
                           NUM_WIDTH = 20,
                           PORT_WIDTH = 40,
                           ADDR_WIDTH = 60,
                           WWN_WIDTH = 120,
                           ALERTS_WIDTH = 140,
                           MAX_ICON = 6;

  private static final String title = new String ( "Shelf Administration" ),
    enterStr = new String ( "Shelf editing: Click on World-Wide-Name to toggle icon, " +
    "Double click icon to view device." ),
    empty = new String ();

  private static final String[] deviceCols =
    { new String ( "Icon" ),
      new String ( "##" ),
      new String ( "Name" ),
      new String ( "Port" ),
      new String ( "Address" ),
      new String ( "World-Wide-Name" ),
      new String ( "Company" ) };

  private static final String[] alertCols =
    { new String ( "Date & Time" ),
      new String ( "Alert Descriptions" ) };

  private static final int[] deviceIcons =
    { 8, 9, 10, 11, 12, 13, 14 };

  private Label       lShelfName    = new Label ( "Shelf Name:" ),
                      lContact      = new Label ( "Email Contact:" );

  private TextField   tfShelfName   = new TextField ( 12 ),
                      tfContact     = new TextField ( 30 );

  /**
   * The shelf whose devices and alerts are shown; the topology is used to delete devices and to
   * save.
   */
  private Rack        rack;
  private Shelf       shelf;
  private Topology    topology;

  private Table       alertTable;
  private ScrollPane  alertPane     = new ScrollPane ();
  private Table       deviceTable;
  private ScrollPane  devicePane    = new ScrollPane ();

  /**
   * Panel to return to on toolbar button 0; screenActive keeps the last non-null one it was given.
   */
  private Container   previous;

  private MKIIApp     app;

  /**
   * Set by screenActive; true while this screen is the one shown.
   */
  protected boolean isActive;

  ShelfAdmin ( MKIIApp app, Topology topology, Rack rack, Shelf shelf ) {

    this.app      = app;
    this.topology = topology;
    this.rack     = rack;
    this.shelf    = shelf;
    alertTable    = new Table ( this, MKIIApp.boldFont,
      MKIIApp.smallFont, MKIIApp.smallFont );
    // Only the time column is fixed; the description column takes the rest of the table width.
    alertTable.setColumnWidth ( 0, ALERTS_WIDTH );
    this.app.adjustScrollPane ( alertPane );
    alertPane.add ( alertTable );
    deviceTable = new Table ( this, MKIIApp.boldFont,
      MKIIApp.smallFont, MKIIApp.smallFont );
    // Name (2) and Company (6) get no width, so Table splits what is left between them: at a width
    // of 476 pixels the fixed columns take 36+20+40+60+120 = 276, leaving 100 for each.
    deviceTable.setColumnWidth ( 0, ICON_WIDTH );
    deviceTable.setColumnWidth ( 1, NUM_WIDTH );
    deviceTable.setColumnWidth ( 3, PORT_WIDTH );
    deviceTable.setColumnWidth ( 4, ADDR_WIDTH );
    deviceTable.setColumnWidth ( 5, WWN_WIDTH );
    // Rows are taller than the text so the icons fit; Table then draws text at mid-row instead of
    // near the bottom.
    deviceTable.setRowHeight ( ROW_HEIGHT );
    this.app.adjustScrollPane ( devicePane );
    devicePane.add ( deviceTable );
    // Labels and fields sit on row 0, the alert pane on row 1 and the device pane on row 2, each
    // pane spanning all four columns.
    setLayout ( new GridBagLayout () );
    add ( lShelfName, new GridBagConstraints ( 0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTH, GridBagConstraints.NONE,
      new Insets ( 0, 0, 0, 0 ), 0, 0 ) );
    // The right inset of 55 spaces the name field from the contact label.
    add ( tfShelfName, new GridBagConstraints ( 1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTH, GridBagConstraints.NONE,
      new Insets ( 0, 0, 0, 55 ), 0, 0 ) );
    add ( lContact, new GridBagConstraints ( 2, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTH, GridBagConstraints.NONE,
      new Insets ( 0, 0, 0, 0 ), 0, 0 ) );
    add ( tfContact, new GridBagConstraints ( 3, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTH, GridBagConstraints.NONE,
      new Insets ( 0, 0, 0, 0 ), 0, 0 ) );
    // Weights 0.1 and 0.9 give the device pane nine tenths of any extra height.
    add ( alertPane, new GridBagConstraints ( 0, 1, 4, 1, 0.1, 0.1,
      GridBagConstraints.NORTH, GridBagConstraints.BOTH,
      new Insets ( 0, 0, 0, 0 ), 0, 0 ) );
    add ( devicePane, new GridBagConstraints ( 0, 2, 4, 1, 0.9, 0.9,
      GridBagConstraints.NORTH, GridBagConstraints.BOTH,
      new Insets ( 0, 0, 0, 0 ), 0, 0 ) );

    loadShelfInfo ();

  }

  /**
   * A null class for the device table's column 0 makes Table draw that cell's value as an Image;
   * every other column reports String, so its value is drawn as clipped text.
   */
  public Class getColumnClass ( Table table, int col ) {

    return ( table == alertTable ? alertCols[col].getClass () :
      ( col == 0 ? null : deviceCols[0].getClass () ) );

  }

  public int getColumnCount ( Table table ) {

    return ( table == alertTable ? alertCols.length : deviceCols.length );

  }

  public String getColumnName ( Table table, int col ) {

    return ( table == alertTable ? alertCols[col] : deviceCols[col] );

  }

  public int getRowCount ( Table table ) {

    // The alert table always shows 10 rows, whatever number of alerts the shelf holds.
    return ( table == alertTable ? 10 : shelf.getDeviceCount () );

  }

  public Object getValueAt ( Table table, int row, int col ) {

    Object  obj = null;
    NameServer ns = null;
    Switch  sw = null;
    int     num, icon;


    if ( table == alertTable ) {

      if ( col == 0 ) {

        return ( shelf.getAlertTime ( row ) );
      } else if ( col == 1 ) {

        return ( shelf.getAlert ( row ) );
      }

    } else {

      // A missing device yields null, which Table draws as nothing.
      if ( ( obj = shelf.getDeviceAt ( row ) ) == null ) {

        return ( null );
      }

      // Only one of sw and ns ends up set, and the columns below choose by which one is non-null.
      if ( obj instanceof Switch ) {

        sw = (Switch) obj;
      } else if ( obj instanceof NameServer ) {

        ns = (NameServer) obj;
      }

      if ( col == 0 ) {

        // A name server uses its own chosen image, changed by clicks on column 5; a switch uses
        // image 13; each is combined with the device's icon effect.
        if ( ns != null ) {

          num = ns.getIconEffect ();
          icon = ns.displayImage;
        } else {

          num = sw.getIconEffect ();
          icon = 13;
        }

        return ( app.getImage ( icon, num ) );

      } else if ( col == 1 ) {

        // Row index as shown, counted from 0.
        return ( Integer.toString ( row ) );
      } else if ( col == 2 ) {

        // A switch row shows and edits the shelf name.
        return ( ns != null ? ns.name : shelf.name );
      } else if ( col == 3 ) {

        // Ports are stored from 0 and shown from 1: a portNumber of 0 appears as "1".
        return ( ns != null ? Integer.toString ( ns.portNumber + 1 ) : "N/A" );
      } else if ( col == 4 ) {

        // Addresses and world-wide names are shown in hex, e.g. an fcAddr of 66048 appears as
        // "10200".
        return ( ns != null ? Integer.toHexString ( ns.fcAddr )
          : ( sw != null ? Integer.toHexString ( sw.getChassisAddr () ) : null ) );
      } else if ( col == 5 ) {

        return ( ns != null ? Long.toHexString ( ns.portWWName )
          : ( sw != null ? Long.toHexString ( sw.getWWName () ) : null ) );
      } else if ( col == 6 ) {

        // The company is looked up from the world-wide name; when getCompany returns null the cell
        // falls through to the empty string.
        long wwn = ns != null ? ns.portWWName : ( sw != null ? sw.getWWName () : 0 );
        WWNConvert conv = app.getCompany ( wwn );
        if ( conv != null ) {

          return ( conv.company );
        }
      }

    }

    // Anything not handled above, such as an alert column past 1, is shown blank.
    return ( empty );

  }

  public boolean isCellChanging ( Table table, int row, int col ) {

    // No cell reports a change, so Table redraws cells only on a clearing repaint.
    return false;

  }

  public boolean isCellEditable ( Table table, int row, int col ) {

    // Only the device Name column is editable; Table also asks with row -1 to colour that header
    // orange, and opens an edit instead of calling processClick for clicks on it.
    return ( table != alertTable && col == 2 );

  }

  private void loadShelfInfo () {

    // Overwrites whatever was typed in the fields; the contact field is left as it stands when the
    // shelf has none.
    tfShelfName.setText ( shelf.name );

    if ( shelf.contact != null ) {

      tfContact.setText ( shelf.contact );
    }

  }

  /**
   * Table calls this for clicks on non-editable cells, and with row and column -1 for a click
   * below the rows that ends an edit; only the device table reacts.
   */
  public void processClick ( Table table, MouseEvent event, int row, int col ) {

    NameServer ns = null;
    Switch  sw = null;

    if ( table == deviceTable ) {

      Object obj = shelf.getDeviceAt ( row );

      // A double click on a switch row opens its faceplate through toolbar button 2, which reads
      // the table's current row.
      if ( obj instanceof Switch && event.getClickCount () > 1 ) {

        toolbarButtons ( 2 );
      } else if ( col == 3 && obj instanceof NameServer ) {

        ns = (NameServer) obj;
        sw = ns.devSwitch;
        // Prefer the device's own port on its switch, fall back to the whole faceplate only when
        // the switch state is 1, and otherwise report it offline.
        if ( sw.portList != null && ns.portNumber >= 0 && sw.portList[ns.portNumber] != null ) {

          app.showZoomedPanel ( sw.portList[ns.portNumber] );
        } else if ( sw.getState () == 1 ) {

          if ( sw.faceplate == null ) {

            // The faceplate is built once and kept on the switch for later views.
            sw.faceplate = new Faceplate ( app, sw );
          }
          app.showZoomedPanel ( sw.faceplate );
        } else {

            app.showStatus ( Topology.offline, Color.red );
        }
      } else if ( col == 5 ) {

        if ( obj == null ) {

          return;
        }
        if ( obj instanceof NameServer ) {

          // cycle the device icon through images 8..14
          ns = (NameServer) obj;
          // A value below 8 starts at 8; 14 steps to 15, which wraps back to 8.
          if ( ns.displayImage < 8 ) {

            ns.displayImage = 8;
          } else {

            if ( ++ns.displayImage > 14 ) {

              ns.displayImage = 8;
            }
          }
        }
      }
    }

  }

  public void rescan ( long instance ) {


  }

  public void screenActive ( Container previous, boolean active ) {

    this.isActive = active;
    if ( active ) {

      deviceTable.repaint ();
      alertTable.repaint ();
      // A null previous keeps the panel recorded on an earlier activation.
      if ( previous != null ) {

        this.previous = previous;
      }
      app.showStatus ( enterStr, Color.white );

      // Enables buttons 0 to 8 except button 4, which is disabled.
      for ( int i = 0; i <= 8; i++ ) {

        app.activateButton ( i, i != 4 );
      }
      app.setFabricOpenMenuEnabled ( false );
      app.toolBar.setTitle ( title );
    } else {

      // Leaving the screen writes the name and contact fields back to the shelf.
      storeChanges ();
    }

  }

  public boolean setValueAt ( Table table, Object value, int row, int col ) {

    Object obj;

    if ( table == alertTable ) {

      return ( false );
    }

    // Returns true for any existing device row, even when the column is not 2 and nothing changes.
    if ( ( obj = shelf.getDeviceAt ( row ) ) == null ) {

      return ( false );
    }

    if ( col == 2 ) {

      // Renaming a switch row renames the shelf, and the name field is updated to match so that
      // storeChanges does not put the old name back.
      if ( obj instanceof Switch ) {

        shelf.name = (String) value;
        tfShelfName.setText ( shelf.name );
      } else if ( obj instanceof NameServer ) {

        ( (NameServer) obj ).name = (String) value;
      }
    }
    return ( true );

  }

  /**
   * The name and contact fields go back to the shelf, where loadShelfInfo reads them.
   */
  private void storeChanges () {

      shelf.name = tfShelfName.getText ();
      shelf.contact = tfContact.getText ();

  }

  public void toolbarButtons ( int button ) {

    Object  obj;
    Switch  sw;
    int[] selected;
    int   row;

    // Commits an open Name edit first, so a save or reload sees the typed name and the edit field
    // does not stay visible.
    deviceTable.completeEdit ();

    if ( button == 0 ) {

      app.showPreviousPanel ( previous );
    } else if ( button == 1 ) {

      // The fields are written to the shelf before saving so the save includes them; nothing is
      // saved without privileges.
      storeChanges ();
      if ( app.checkPrivs ( true ) ) {

        app.saveAll ( null, topology, true );
      }
    } else if ( button == 2 ) {

      // The table's current row, or -1 when there is none.
      row = deviceTable.getSelectedRow ();
      obj = shelf.getDeviceAt ( row );
      if ( obj != null && obj instanceof Switch ) {

        sw = (Switch) obj;
        // A switch without version data or not in state 1 shows no faceplate.
        if ( !sw.hasVersion || sw.getState () != 1 ) {

          app.showStatus ( Topology.offline, Color.red );
          return;
        }
        if ( sw.faceplate == null ) {

          sw.faceplate = new Faceplate ( app, sw );
        }
        app.showZoomedPanel ( sw.faceplate );
      }

    } else if ( button == 3 ||
                button == 5 ) {

      // Buttons 3 and 5 discard the typed name and contact text by reloading it from the shelf.
      loadShelfInfo ();
    } else if ( button == 6 ) {

      // getSelectedRows also clears the table's selection, so each table is read once. Rows are
      // removed from the highest index down, so a deletion never shifts a row still to be deleted.
      selected = deviceTable.getSelectedRows ();
      java.util.Arrays.sort ( selected );
      for ( int i = selected.length - 1; i >= 0; i-- ) {

        obj = shelf.getDeviceAt ( selected[i] );
        if ( obj != null ) {

          topology.deleteDevice ( obj );
        }
      }
      selected = alertTable.getSelectedRows ();
      java.util.Arrays.sort ( selected );
      for ( int i = selected.length - 1; i >= 0; i-- ) {

        shelf.deleteAlert ( selected[i] );
      }
      alertTable.repaint ();
      deviceTable.repaint ();
    }

  }


}
