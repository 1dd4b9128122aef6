package Mkii;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.util.Date;

/**	RackAdmin implements a table and graphic view of the entire rack.
 *	In this panel one can:
 *	<OL><LI>Increase/decrease the alert level on a particular shelf.</LI>
 *	<LI>Enter and edit the name and contact on each shelf; same as on ShelfAdmin.</LI>
 *	<LI>Enter and edit thr name and contact for the entire fabric.</LI>
 *	<LI>Delete one or more shelves and the associated devices.</LI>
 *	<LI>Open ShelfAdmin for a specific shelf (same as Double Clicking).</LI></OL>
 */
public class RackAdmin extends Panel implements DisplayPanel, TableIntf
{
	private static final String title = new String("Rack Administration");
	private static final String enterStr = new String("Rack profile editing: Double click ALERT to enter shelf, Click LEVEL change the administration level.");

	private static final String ddesc = new String("Enter description here");
	private static final String empty = new String();

	/**	Each row represents a shelf on the rack.	*/
	private static final String[] listCols = {new String("Level"), new String("Name"), new String("Contact"),
												new String("Alerts"), new String("Last Alert"), new String("Last Report")};
	
	/**	Static constants sizing of table list elements. */
	private static final int ROW_HEIGHT = 26;
	private static final int ICON_WIDTH = 36;
	private static final int ALERTS_WIDTH = 40;
	
	private Label lRackName = new Label("Rack Name:");
	
	private Label lContact = new Label("Email Contact:");

	private TextField tfRackName = new TextField(12);
	
	private TextField tfContact = new TextField(30);
	
	private TextArea rackInfo = new TextArea();

	/**	The app is the ancestor to this panel. */
	private MKIIApp app;

	/**	Pointer to the parent topology object. */
	private Topology topology;

	/**	Pointer to the parent rack for which Shelf's are being defined. */
	private Rack rack;
	
	/** This is the actual user Class Table implementation. */
	protected Table listTable;
	
	/**	The association list will be contained with this panel. */
	private ScrollPane listPane = new ScrollPane();

	/**	Remember the previous panel to return to it when EXIT is pressed. */
	private Container previous;
	

	/**	@param app is the master GUI.
	 *	@param topology is the parent topology.
 	 *	@param rack is the selected rack from the RackPanel.
	 */
	RackAdmin(MKIIApp app, Topology topology, Rack rack)
	{
		this.app = app;
		this.topology = topology;
		this.rack = rack;
		
		// Column 0 holds the alert icon and column 3 the alert count, so those two get fixed
		// widths.
		listTable = new Table(this, MKIIApp.boldFont, MKIIApp.smallFont, MKIIApp.smallFont);
		listTable.setColumnWidth(0, ICON_WIDTH);
		listTable.setColumnWidth(3, ALERTS_WIDTH);
		listTable.setRowHeight(ROW_HEIGHT);

		this.app.adjustScrollPane(listPane);
		listPane.add(listTable);

		setLayout(new GridBagLayout());
		int gridY = 0;
		add(lRackName, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(tfRackName, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 55), 0, 0));
		add(lContact, new GridBagConstraints(2, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(tfContact, new GridBagConstraints(3, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		gridY++;
		add(rackInfo, new GridBagConstraints(0, gridY, 4, 1, 0.5, 0.2, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		gridY++;
		add(listPane, new GridBagConstraints(0, gridY, 4, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		loadRackInfo();
	}
	

	/**	@return The class that is associated with a column.
	 *	This is here strictly to support the listener interface.
	 *	@param table is the parent table of interest.
	 *	@param column is the column in question.
	 */
	public Class getColumnClass(Table table, int column)
	{
		if (column == 0)
			return null;
		// Every column other than the icon column is reported as String.
		return listCols[0].getClass();
	}


	/**	@return The column count.
	 */
	public int getColumnCount(Table table)
	{
		return listCols.length;
	}


	public String getColumnName(Table table, int column)
	{
		return listCols[column];
	}


	/**	@return The number of shelves in this rack.
	 */
	public int getRowCount(Table table)
	{
		return rack.getShelfCount();
	}


	public Object getValueAt(Table table, int row, int col)
	{
		Shelf shelf = rack.getShelfAt(row);
		if (shelf == null)
			return null;
		if (col == 0)
			return app.getImage(55 + shelf.alertLevel);
		if (col == 1)
			return shelf.name;
		if (col == 2)
			return shelf.contact;
		if (col == 3)
			return Integer.toString(shelf.alertCnt);
		if (col == 4)
			return shelf.getAlertTime(0);
		if (col == 5)
			return(shelf.lastReport == 0 ? "-" : MKIIApp.formatDate(new Date(shelf.lastReport), 1));

		return empty;
	}

	
	/** 
	 *	@param table is the parent table of interest.
	 */
	public boolean isCellChanging(Table table, int row, int col)
	{
		return false;
	}


	/**	@return The editable status of a given row, col cell.
	 */
	public boolean isCellEditable(Table table, int row, int col)
	{
		boolean selectable = false;
		// Header rows and columns other than Name and Contact are only editable as a header of
		// columns 1 or 2.
		if (row < 0 || (col != 1 && col != 2))
		{
			selectable = (col == 1 || col == 2);
		}	
		else
	{
		// A row whose first device is a switch is editable only when that switch is not a source
		// IP switch; other shelves are always editable.
		Shelf shelf = rack.getShelfAt(row);
		Object object = shelf.getDeviceAt(0);
		if (object instanceof Switch)
		{
			Switch sw = (Switch)object;
			if (!sw.isSourceIp())
				selectable = true;
		}
		else
			selectable = true;
		}

		return selectable;
	}
	
	
	/**	Load the rack information.
	 */
	private void loadRackInfo()
	{
		tfRackName.setText(rack.name);
		if (rack.contact != null)
			tfContact.setText(rack.contact);
		rackInfo.setText(rack.description != null ? rack.description : ddesc);
	}


	/**	If there is a double click on a row go to the shelf for the same row.
	 */
	public void processClick(Table table, MouseEvent e, int row, int col)
	{
		if (e.getClickCount() > 1)
		{
			if (col == 1 || col == 2)
			{
				// A double click on the Name or Contact header opens the selected shelf, the same
				// as toolbar button 2.
				if (row < 0)
				{
					toolbarButtons(2);
					return;
				}
	
				Shelf shelf = rack.getShelfAt(row);
				Object object = shelf.getDeviceAt(0);
				if (object instanceof Switch)
				{
					Switch sw = (Switch)object;
					// The network configuration is only opened for a switch that has a version and
					// is in state 1; otherwise an offline status is shown.
					if (!sw.hasVersion || sw.getState() != Switch.SWITCH_ACTIVE)
						app.showStatus(Topology.offline, Color.red);
					else
					{
						// The NetConfig panel is built once per switch and reused on later double
						// clicks.
						if (sw.netConfig == null)
							sw.netConfig = new NetConfig(app, sw);
						app.showZoomedPanel(sw.netConfig);
					}
				}
			}
			else
				toolbarButtons(2);
		}
	}


	/**	For VENDOR_SUN, clear the topology when the first switch of the actual topology is offline.
 	 */
	public void rescan(long tm)
	{
		if (app.getVendor() == MKIIApp.VENDOR_SUN)
		{
			Topology topology = MKIIApp.getAppTopology(0);
			Switch sw = topology.getSwitchAt(0);
			// This assumes topology 0 holds at least one switch; state other than 1 clears that
			// switch's topology.
			if (sw.getState() != Switch.SWITCH_ACTIVE)
			{
				app.showMsg(Topology.swOffline, MKIIApp.MSG_ERROR);
				
				// A NullPointerException while clearing is swallowed so the rescan goes on.
				try	{
					app.clearTopology(sw.topology);	}
				catch (NullPointerException e2) {}
			}
		}
	}


	/**	True while this screen is active. */
	protected boolean isActive;

	/**	This method is called every time this GUI is made active.
	 *	@param panel is the GUI that called this method; null if not previused.
	 *	@param activate Activate this screen if "true"; deactivate otherwise"
	 */
	public void screenActive(Container panel, boolean activate)
	{
		isActive = activate;
		if (activate)
		{
			listTable.clearSelection();

			// A null caller keeps the earlier previous panel, so EXIT still returns somewhere when
			// the screen is reshown.
			if (panel != null)
				previous = panel;
			app.showStatus(enterStr, Color.white);
			app.activateButton(0, true);
			app.activateButton(1, true);
			app.activateButton(2, true);
			app.activateButton(3, true);
			app.activateButton(6, true);
			app.activateButton(7, true);
			app.activateButton(8, true);
			app.toolBar.setTitle(title);
			app.setFabricOpenMenuEnabled(false);
		}
		else
		{
			// Leaving the screen finishes any open cell edit before fields are copied back to the
			// rack.
			listTable.completeEdit();
			storeChanges();
		}
	}

	
	/**	Receives updated data from the table.
	 *	@return Always true for updated data.
	 */
	public boolean	setValueAt(Table table, Object obj, int row, int col)
	{
		Shelf shelf = rack.getShelfAt(row);
		if (shelf == null)
			return false;

		if (col == 1)
			shelf.name = (String)obj;
		else if (col == 2)
			shelf.contact = (String)obj;

		return true;
	}


	/**	Store any changed information from the list box.
	 */
	private void storeChanges()
	{
		rack.name = tfRackName.getText();
		rack.contact = tfContact.getText();
		rack.description = rackInfo.getText();

		// Shelves with no contact of their own (null or the placeholder) take the rack's contact.
		if (rack.contact != null)
		{
			// The loop ends at the first index where getShelfAt returns null, i.e. past the last
			// shelf.
			for (int i = 0; rack.getShelfAt(i) != null; i++)
			{
				Shelf shelf = rack.getShelfAt(i);
				if (shelf.contact == null || shelf.contact.equals(Shelf.DEFAULT_CONTACT))
					shelf.contact = rack.contact;
			}
		}
	}
	
	
	/** The user has clicked on the screen and we are active */
	public void toolbarButtons(int id)
	{
		Shelf shelf;
		
		// The selection is read before completeEdit, which may change table state.
		int selected = listTable.getSelectedRow();
		listTable.completeEdit();
		
		if (id == 0)
			app.showPreviousPanel(previous);

		else if (id == 3)
			loadRackInfo();
		
		else if (id == 2)
		{
			if (selected == -1)
				return;
			if ((shelf = rack.getShelfAt(selected)) == null)
				return;
			if (shelf.admin == null)
				shelf.admin = new ShelfAdmin(app, topology, rack, shelf);
			app.showZoomedPanel(shelf.admin);
		}

		else if (id == 1)
		{
			listTable.completeEdit();
			storeChanges();
			// Edits are copied into the rack before the privilege check, so they stay in memory
			// even when saving is refused.
			if (app.checkPrivs(true))
				app.saveAll(null, topology, true);
		}
		
		else if (id == 6)
		{
			int[] sel = listTable.getSelectedRows();
			for (int i = 0; i < sel.length; i++)
			{
				shelf = rack.getShelfAt(sel[i]);
				if (shelf != null)
				{
					Object o;
					// Device 0 is deleted until the shelf is empty; this relies on deleteDevice
					// taking the device off its shelf, or the loop never ends.
					while ((o = shelf.getDeviceAt(0)) != null)
						topology.deleteDevice(o);
				}
			}
			int i = 0;
			// Every empty shelf is removed, not only those selected; i advances only past kept
			// shelves since removal shifts the rest down.
			while ((shelf = rack.getShelfAt(i)) != null)
				if (shelf.getDeviceCount() == 0)
					rack.removeShelf(shelf);
				else
					i++;
		}
		
		else if (id == 7)
		{
			if (selected >= 0)
			{
				shelf = rack.getShelfAt(selected);
				// Level goes down and wraps from 0 to ALERT_HIGHEST.
				if (--shelf.alertLevel < 0)
					shelf.alertLevel = Shelf.ALERT_HIGHEST;
			}
		}
		else if (id == 8)
		{
			if (selected >= 0)
			{
				shelf = rack.getShelfAt(selected);
				// Level goes up and wraps from ALERT_HIGHEST back to 0, giving the cycle 0, 1, 2,
				// 0.
				if (++shelf.alertLevel > Shelf.ALERT_HIGHEST)
					shelf.alertLevel = 0;
			}
		}
	}
}
