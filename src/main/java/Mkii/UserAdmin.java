/*
 * Shows stored user accounts in an editable table and writes changes back through the application.
 * It serves as the table's data model: rows come from the users array, filled by loadUsers from
 * app.getUserByIndex, and one extra blank row follows the last user, where typing creates a new
 * User. setValueAt validates and applies cell edits and flags the row in modificationsWereMade.
 * Toolbar button 1 stamps flagged rows with setModifiedFlag and then writes valid users with
 * saveUsers, buttons 3 and 5 reload, and 6 deletes the selected row. Checks in processClick and
 * toolbarButtons refuse to demote or delete the last SuperUser, and super users' expiry dates are
 * reset to fixed values.
 */
package Mkii;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Date;

public class UserAdmin extends Panel implements DisplayPanel, ActionListener,
                                                TableIntf
{
  /**
   * Capacity of users and modificationsWereMade; loadUsers stops reading at this count.
   */
  private final static int MAX_USERS = 128;

  /**
   * Columns 5 to 8, the dates, keep the table's default width.
   */
  private static final int ADM_WIDTH = 72;  //Std column width
  private static final int LRG_WIDTH = 120;  //Name column width
  private static final int HW_WIDTH = 45;   //Width & Height Columns widths
  private static final int ROW_HEIGHT = 30;
  private static final int ICON_WIDTH = 30;

  private static final String title =
                  new String("User Administration");
  private static final String enterStr =
                  new String("Add/Edit/Remove users.");
  private static final String errStr =
                  new String("An error occurred while accessing the users file.");
  private static final String saveStr =
                  new String("New user file saved!");
  private static final String saveErr =
                  new String("Errors detected in user list.  Not all users could be saved.");
  private static final String invalStr =
                  new String("Invalid value entered!");
  /**
   * Returned for text cells of the blank row.
   */
  private static final String empty = new String();
  /**
   * Shown in place of every password; setValueAt ignores this exact text, so a password cell
   * submitted unchanged never becomes "********".
   */
  private static final String passwd = new String("********");

  /**
   * This order fixes the column indexes used throughout: 0 icon, 1 name, 2 password, 3 fabric, 4
   * security, 5 created, 6 modified, 7 and 8 expiries, 9 width, 10 height.
   */
  private static final String[] listCols = { new String("Icon"),
                                             new String("Name"),
                                             new String("Password"),
                                             new String("Fabric Name"),
                                             new String("Security"),
                                             new String("Created"),
                                             new String("Modified"),
                                             new String("PW Expires"),
                                             new String("Acnt Expires"),
                                             new String("Wd"),
                                             new String("Ht") };

  private static final String admApply = new String("Saves password file changes.  Quitting the applet without saving will lose your changes.");
  private static final String admUndo = new String("Reverses any changes made to EXISTING users (but not already applied).");
  private static final String admRefresh = new String("Reloads the saved user profiles.");
  private static final String admDelete = new String("Deletes currently selected user.");
  private static final String logCreate = new String("A default superuser account\n"+
                        "has been created.  You\n"+
                        "should modify the users accounts\n"+
                        "after logging in!");
  private static final String lastSuperUserStr = new String("can't delete\n LAST SUPER USER. ");
  private static final String nullRow = new String("Can't delete this row.");
  private static final String pwDateError = new String("The password expiration date you have entered\n"+
                                                "is a date prior to the current date.");
  private static final String actDateError = new String("The account expiration date you have entered\n"+
                                                "is a date prior to the current date.");

  private Table listTable;
  private ScrollPane listPane = new ScrollPane();
  /**
   * Rows 0 to numRows-1 are filled; deletion shifts later rows up, so no gaps remain.
   */
  private User users[] = new User[MAX_USERS];

  private Container previous;
  private MKIIApp app;
  private boolean isActive;
  private boolean isSaveErr;
  private int numRows;
  private String fabFileName;
  /**
   * True only while button 0 runs app.showPreviousPanel; setValueAt skips its past-date warnings
   * while it is set.
   */
  private boolean editCompleted = false;
  /**
   * One flag per row, set by edits and privilege clicks, cleared by setModifiedFlag and by
   * reloading; deletion shifts the flags with their rows.
   */
  private boolean modificationsWereMade[] = new boolean[MAX_USERS];

/*************************************************/

  UserAdmin(MKIIApp app)
  { this.app = app;
    numRows = 0;

    listTable = new Table(this, MKIIApp.boldFont, MKIIApp.smallFont, MKIIApp.smallFont);
    listTable.setColumnWidth(0, ICON_WIDTH);
    listTable.setColumnWidth(1, LRG_WIDTH);
    listTable.setColumnWidth(2, LRG_WIDTH);
    listTable.setColumnWidth(3, LRG_WIDTH);
    listTable.setColumnWidth(4, ADM_WIDTH);
    listTable.setColumnWidth(9, HW_WIDTH);
    listTable.setColumnWidth(10, HW_WIDTH);
    listTable.setRowHeight(ROW_HEIGHT);

    this.app.adjustScrollPane(listPane);
    listPane.add(listTable);
    UserAdmin.this.setLayout(new BorderLayout());
    UserAdmin.this.add(listPane, BorderLayout.CENTER);

    for (int i=0; i<MAX_USERS; i++)
      modificationsWereMade[i] = false;

  }

/*************************************************/

  public void actionPerformed(ActionEvent event)
  { }

/*************************************************/

  public Class getColumnClass(Table table, int columnIndex)
  { if (columnIndex == 0)
      return null;
    else
      return listCols[0].getClass();
  }

/*************************************************/

  public int getColumnCount(Table table)
  { return listCols.length; }

/*************************************************/

  public String getColumnName(Table table, int columnIndex)
  { return listCols[columnIndex];
  }

/*************************************************/

  public int getRowCount(Table table)
  { return numRows+1; }

/*************************************************/

  public Object getValueAt(Table table, int rowIndex, int columnIndex)
  { if ( rowIndex >= numRows )
    { if (columnIndex == 0)
        return null;
      else
        return empty;
    }
    // The icon appears only when the user passes isValid.
    if (columnIndex == 0)               // Icon
      return users[rowIndex].isValid() ? app.getImage(MKIIApp.IMG_USER1) : null;
    else if (columnIndex == 1)          // "Name"),
      return users[rowIndex].name;
    else if (columnIndex == 2)          // "Password"),
      return passwd;
    else if (columnIndex == 3)          // "Fabric Name"),
      return users[rowIndex].fabricFile;
    else if (columnIndex == 4)          // "Security"),
      return users[rowIndex].getPrivText();
    else if (columnIndex == 5)          // "Created"),
   return MKIIApp.formatDate(users[rowIndex].created, 0);
    else if (columnIndex == 6)          // "Modified"),
      return MKIIApp.formatDate(users[rowIndex].modified, 0);
    else if (columnIndex == 7)          // "PW Expires"),
    { if (users[rowIndex].name.equalsIgnoreCase("su") &&
          users[rowIndex].getPrivText().equalsIgnoreCase("superuser"))
      { Date checkDate = new Date(users[rowIndex].created.getTime() + (long)600000000000L);
        // Reading this cell also changes data: for a user named su in any case at SuperUser level,
        // a password expiry before created plus the fixed offset is moved out to it, along with
        // the account expiry. These writes do not set modificationsWereMade.
        if (users[rowIndex].pwExp.before(checkDate))
        { users[rowIndex].pwExp = checkDate;
          users[rowIndex].actExp = new Date(users[rowIndex].created.getTime() + (long)757788000000L);
        }
      }
      return MKIIApp.formatDate(users[rowIndex].pwExp, 0);
    }
    else if (columnIndex == 8)          // "Acnt Expires")
    { if (users[rowIndex].name.equalsIgnoreCase("su") &&
          users[rowIndex].getPrivText().equalsIgnoreCase("superuser"))
      { Date checkDate = new Date(users[rowIndex].created.getTime() + (long)757788000000L);
        // Same repair for the account expiry alone.
        if (users[rowIndex].actExp.before(checkDate))
          users[rowIndex].actExp = checkDate;
      }
      return MKIIApp.formatDate(users[rowIndex].actExp, 0);
    }
    else if (columnIndex == 9)          // "Wd"),
      return String.valueOf(users[rowIndex].width);
    else if (columnIndex == 10)         // "Ht")
      return String.valueOf(users[rowIndex].height);
    // Any column past 10 shows empty text.
    return empty;
  }

/*************************************************/

  public boolean isCellChanging(Table table, int rowIndex, int columnIndex)
  { return false; }

/*************************************************/

  public boolean isCellEditable(Table table, int rowIndex, int columnIndex)
  { boolean isEditable = true;

    // Super users' expiry columns 7 and 8 are locked; setModifiedFlag resets those dates on save
    // in any case.
    if ( rowIndex >= 0 && users[rowIndex] != null &&                   // Can't change password expiration date or Accnt
        users[rowIndex].getPrivText().equalsIgnoreCase("superuser") && // expirations for Super Users.
        (columnIndex == 7 || columnIndex == 8) )
      isEditable = false;
    // Otherwise only columns 1 to 3 and 7 to 10 are editable; icon, security and the created and
    // modified stamps never are, and security changes through clicks in processClick.
    if (isEditable)
      isEditable = columnIndex > 0 && columnIndex < 4 || columnIndex > 6;
    return isEditable;
  }

/*************************************************/

  private void loadUsers()
  { int i = 0;

    // Stops at the first null from the app or at MAX_USERS, whichever comes first.
    while (i<MAX_USERS && (users[i]=app.getUserByIndex(i)) != null)
      i++;
    numRows = i;
    // The users are read anew, so no row holds an edit any more
    modificationsWereMade = new boolean[MAX_USERS];
    listPane.validate();
    listTable.repaint();
  }

/*************************************************/

  public void processClick(Table table, MouseEvent event,
                           int rowIndex,int columnIndex)
  { int i;
    int superUserCount = 0;

    if (rowIndex < 0)
      return;
    else if (users[rowIndex] == null)  // Can't change priv if this is a NULL row
      return;

    // Only the Security column reacts to clicks; each click advances the level one step with
    // bumpPrivs.
    if (columnIndex == 4)     // Priv field?
    { if (numRows > 0)
      { for (i=0; i < numRows; i++)
        { if (users[i].getPrivText().equalsIgnoreCase("SuperUser"))
            superUserCount++;
        }
      }

      // Refuses when exactly one SuperUser exists and the table's selected row, not rowIndex, is
      // that user. With two super users, one may still be bumped down to Guest.
      if (superUserCount == 1 && (users[listTable.getSelectedRow()].getPrivText().equalsIgnoreCase("SuperUser")))
      { app.showMsg("Last Super User privileges can't \nbe changed", MKIIApp.MSG_ERROR);
        return;
      }

      users[rowIndex].bumpPrivs();
      modificationsWereMade[rowIndex] = true;
      listTable.repaint();
    }
  }

/*************************************************/

  public void rescan(long timestamp)
  { if (app.userCreated)
    { app.userCreated = false;
      app.showMsg(logCreate, MKIIApp.MSG_INFO);
    }

   // For VENDOR_SUN, a topology without a fabric switch is reported offline and cleared, and a
   // NullPointerException from clearing is ignored.
   if (app.getVendor() == MKIIApp.VENDOR_SUN)
   {  Topology topo = MKIIApp.getAppTopology(0);
      if (topo != null)
        if (topo.getFabricNetSwitch() == null)
        { app.showMsg(Topology.swOffline, MKIIApp.MSG_ERROR);
          try {
            app.clearTopology(topo);
          }
          catch(NullPointerException e){}
        }
   }

  }

/*************************************************/

  private void saveUsers()
  { String retStr = saveStr;
    isSaveErr = false;

    app.setUserSize(numRows-1);
    // Invalid rows are skipped but keep their index, so each saved user is written at the same
    // index as its table row.
    for (int i=0; i<numRows; i++)
    { if (users[i].isValid())
      { app.saveUserByIndex(users[i], i);
        //create a default fabric if one does not exist
        String myFabStr = app.defDir +users[i].fabricFile;
        if (!myFabStr.endsWith(".fab"))myFabStr = myFabStr + ".fab";
        File tmpFile = new File( myFabStr );
        if (!tmpFile.isFile())
        { app.saveAll( myFabStr, null,false);
        }
      }
      else
      { retStr = saveErr;
        isSaveErr = true;
      }
    }
    // The user list is written once, after all rows.
    app.saveUserList(null, MKIIApp.appFile);

    if (isSaveErr)
      app.showStatus(retStr, Color.red);
    else
      app.showStatus(retStr, Color.green);
  }

/*************************************************/

  public void screenActive(Container previous, boolean isActive)
  { this.isActive = isActive;

    if (isActive)    // Activated?
    { listTable.clearSelection();
      if (previous != null)   // New previous?
        this.previous = previous;
      app.showStatus(enterStr, Color.white);
      // Loads only while the list is empty, so returning to this panel keeps unsaved edits.
      if (users[0] == null)
        loadUsers();
      app.activateButton(0, true);
      app.activateButton(1, true, admApply);
      app.activateButton(3, true, admUndo);
      app.activateButton(5, true, admRefresh);
      app.activateButton(6, true, admDelete);
      app.toolBar.setTitle(title);

      int cnt = app.viewMenu.getItemCount();
      // Only the first two view-menu items are enabled.
      for (int i=0; i<cnt; i++)
      { if (i == 0 || i == 1 )
          app.viewMenu.getItem(i).setEnabled(true);
      }
      app.setFabricOpenMenuEnabled(false);
    }
    else
    { listTable.completeEdit();
    }
  }

/*************************************************/

  private void setModifiedFlag()
  { for (int i=0; i<MAX_USERS; i++)
    { if (modificationsWereMade[i] == true)
      { modificationsWereMade[i] = false;
	// For each flagged row: clears the flag, stamps modified with now, and for a SuperUser resets
	// both expiries to created plus the fixed offsets, overriding any edit.
	if (users[i] != null)
	{ Date tmpDate = new Date(System.currentTimeMillis());
	  users[i].modified = tmpDate;
	  if (users[i].getPrivText().equalsIgnoreCase("superuser"))  //This can't change pw or account expiration fields.
	  { users[i].pwExp = new Date(users[i].created.getTime() + (long)600000000000L);
	    users[i].actExp = new Date(users[i].created.getTime() + (long)757788000000L);
	    listTable.repaint();
	  }
	}
      }
    }
  }

/*************************************************/

  public boolean setValueAt(Table table, Object aValue,
                            int rowIndex, int columnIndex)
  { String newValue = (String) aValue;
    Date newDate = null;
    int newInt = 0;

    // Empty input or input beginning with "Enter " is rejected before any column check.
    if ( newValue == null || newValue.length() == 0 ||
                newValue.startsWith("Enter ") )
      return false;

    // Names must be unique among the other rows; the comparison is case-sensitive, so "Bob" and
    // "bob" can both exist.
    if ( columnIndex == 1 )
    { if (newValue != null)
      { for (int i=0; i< numRows; i++)
          if (i != rowIndex)                   // skip current row
            if (users[i].name != null)
              if (users[i].name.equals(newValue))
              { app.showMsg("Duplicate user names are not allowed.", MKIIApp.MSG_ERROR);
                listTable.clearSelection();
                listTable.repaint();
                return false;
              }
      }
    }
    else if (columnIndex == 7 || columnIndex == 8 )  // "Expires" columns
    { newDate = MKIIApp.parseDate((String) aValue);
      if (newDate == null)
      { app.showMsg(invalStr, MKIIApp.MSG_ERROR);
        listTable.clearSelection();
        listTable.repaint();
        return false;
      }
      else
      { if (newDate.getTime() < 0L)
        { String tmp = invalStr + "\nEnter a date newer than 01/01/1970.";
          app.showMsg(tmp, MKIIApp.MSG_ERROR);
          listTable.clearSelection();
          listTable.repaint();
          return false;
        }
      }
    }
    else if ( columnIndex == 9 || columnIndex == 10 )  // "W" & "H" columns
    { try
      { newInt = Integer.parseInt((String) aValue);
        if (newInt < 0)
        { app.showMsg(invalStr, MKIIApp.MSG_ERROR);
          listTable.clearSelection();
          listTable.repaint();
          return false;
        }
      }
      catch(Exception e)
      { app.showMsg(invalStr, MKIIApp.MSG_ERROR);
        listTable.clearSelection();
        listTable.repaint();
        return false;
      }
    }

    // A value typed into the blank row creates a User only if the row above is valid; the new user
    // has an empty name, null password and fabric, and default dates and size.
    if (users[rowIndex] == null)
    {
	// Force user to make row valid before selecting another
      if (rowIndex > 0)
      { if (! users [rowIndex-1].isValid())
          return false;
      }

      users[rowIndex] = new User();
      users[rowIndex].name = "";
      numRows++;
      listPane.validate();
    }

    // Counts a row that already exists past numRows.
    if (numRows <= rowIndex && users[rowIndex] != null)
    { numRows++;
    }

    // Each column below writes only when the value differs, and then flags the row.
    if ( columnIndex == 1 )      // "Name" column
    { if (users[rowIndex].name == null)
      { users[rowIndex].name = newValue;
	modificationsWereMade[rowIndex] = true;
      }
      else if (!users[rowIndex].name.equals(newValue))
      { users[rowIndex].name = newValue;
	modificationsWereMade[rowIndex] = true;
      }
    }
    else if ( columnIndex == 2 )      // "password" column
    { if (newValue.length()>30)
        newValue = newValue.substring(0,30);
      if (users[rowIndex].password == null)
      { if (!newValue.equals(passwd))
	{ users[rowIndex].password = newValue;
	  modificationsWereMade[rowIndex] = true;
	}
      }
      else if (!users[rowIndex].password.equals(newValue) && !newValue.equals(passwd))
      { users[rowIndex].password = newValue;
	modificationsWereMade[rowIndex] = true;
      }
    }
    else if ( columnIndex == 3 )      // "Fabric File Name" column
    { if (users[rowIndex].fabricFile == null)
      { users[rowIndex].fabricFile = newValue;
	modificationsWereMade[rowIndex] = true;
      }
      else if (!users[rowIndex].fabricFile.equals(newValue))
      { users[rowIndex].fabricFile = newValue;
	modificationsWereMade[rowIndex] = true;
      }
    }
    else if ( columnIndex == 7 )
    { if (!newDate.equals(users[rowIndex].pwExp))
      { long aDay = 24 * 60 * 60 * (long) 1000; // MILLI SECS PER DAY
        Date todayDate = new Date(System.currentTimeMillis()- aDay);

        if (newDate.before(todayDate) && !editCompleted)
          app.showMsg(pwDateError, MKIIApp.MSG_ERROR);
        users[rowIndex].pwExp = newDate;
	modificationsWereMade[rowIndex] = true;
      }
    }
    else if ( columnIndex == 8 )
    { if (!newDate.equals(users[rowIndex].actExp))
      { long aDay = 24 * 60 * 60 * (long) 1000; // MILLI SECS PER DAY
        Date todayDate = new Date(System.currentTimeMillis() - aDay);

        if (newDate.before(todayDate) && !editCompleted)
          app.showMsg(actDateError, MKIIApp.MSG_ERROR);
        users[rowIndex].actExp = newDate;
	modificationsWereMade[rowIndex] = true;
      }
    }
    else if ( columnIndex == 9 )
    { if (users[rowIndex].width != newInt)
      { users[rowIndex].width = newInt;
	modificationsWereMade[rowIndex] = true;
      }
    }
    else if ( columnIndex == 10 )
      if (users[rowIndex].height != newInt)
      { users[rowIndex].height = newInt;
	modificationsWereMade[rowIndex] = true;
      }
    // Re-lays out the scroll pane, since the row count may have grown.
    listPane.invalidate();
    listPane.validate();
    listTable.repaint();

    return true;
  }

/*************************************************/

  public void toolbarButtons(int id)
  {
    // Commits any open cell edit first, so every button acts on the latest values.
    listTable.completeEdit();

    if (id == 0)
    { editCompleted = true;
      app.showPreviousPanel(previous);
      editCompleted = false;
    }
    else if ( id == 1 )
    { if (app.isSuperUser(true))
      { fabFileName = app.login.fabricFile.toString();
        setModifiedFlag();
        saveUsers();
        app.login.fabricFile = fabFileName;
      }
    }
    else if ( id == 3 ||
              id == 5 )
    { loadUsers();
      listTable.repaint();
    }
    else if ( id == 6 )
    { if (listTable.getSelectedRow() < 0)
        return;
      int i = 0;
      int superUserCount = 0;

      if (numRows > 0)
      { for (i=0; i < numRows; i++)
        { if (users[i].getPrivText().equalsIgnoreCase("SuperUser"))
            superUserCount++;
        }
      }
      // Nothing is deleted when no SuperUser is counted.
      if (superUserCount == 0)
        return;

      int x = listTable.getSelectedRow();
      if (users[x] == null)
      { app.showMsg(nullRow, MKIIApp.MSG_INFO);
        return;
      }
      // The last SuperUser can't be deleted.
      if (superUserCount == 1 && (users[x].getPrivText().equalsIgnoreCase("SuperUser")))
      { app.showMsg(lastSuperUserStr, MKIIApp.MSG_ERROR);
        return;
      }
      else
      {
	      try
	      { int rowToBeDeleted = listTable.getSelectedRow();
		      // Rows below move up one with their flags, and the old last slot becomes null; e.g.
		      // deleting row 1 of 4 moves rows 2 and 3 to 1 and 2 and leaves numRows at 3. Nothing
		      // is stored until button 1 saves.
		      users[rowToBeDeleted] = null;
	        for (i = rowToBeDeleted; i < (numRows-1); i++)
	        { users[i] = users[i+1];
		        users[i+1] = null;
		        modificationsWereMade[i] = modificationsWereMade[i+1];
		        modificationsWereMade[i+1] = false;
	        }
	        if (numRows > 0)
	          numRows--;
	        listTable.clearSelection();
	        listTable.repaint();

	      }
	      catch(Exception e)
	      {
	      }
      }
    }
  }
}
