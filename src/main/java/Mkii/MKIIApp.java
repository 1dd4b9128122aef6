package Mkii;

import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import netscape.security.PrivilegeManager;

public class MKIIApp extends Applet
 		   implements ActionListener, WindowListener, FilenameFilter, ToolBarIntf, KeyListener, UtilMsgReceiver, ComponentListener
   {
   				private final static String title		  	  = new String("Web GUI");
   				private final static String topoTitle		  = new String("Topo_1");
   				public static final String appFile			  = new String("app.dat");
   				public static final String defaultFab		  = new String("default.fab");
   				private final static String nothing		  	  = new String(" ");
   				private final static String smVersion		  = new String("2.08.30 08/22/2001");
   				private final static String smVersion1	      = new String("Version: 2.08.30");
   				private final static String smVersion2		  = new String("Date: 2001.08.22.13.30");
   				public final static String smSunVersionStr	  = new String("VERSION=2.08.30, REV=2001.08.22.13.30");
    			private final static String guiTitle		  = new String("SANsurfer");
   				private final static String copyright0	      = new String("Copyright 2000");
   				private final static String copyright1	      = new String("Sample Systems Inc.");
   				private final static String startupStr	      = new String("Fibre Channel Management Utility started");

   				public final static boolean _ssDebugMode	  = false;

   				private static Fabrics fabrics=null;
   				public  final static int APPWIDTH				= 800;
   				public  final static int APPHEIGHT				= 630;
   				public  final static int TOPOWIDTH				= 780;
   				public  final static int TOPOHEIGHT			= 530;
   				public  final static int STATUSHEIGHT			=  12;
   				private static final int BUG_MAX_TEXT_LEN		= 20000;
   				private static final int BUG_TRUNK_LEN			= 3000;
   				public static int LIST_ROWS                     = 64;
  				private final static int MAX_BUF			  	= 65535;
  				private final static long MAX_WAIT				= 5000;
  				private final static byte TOPO_GDB				= 0x07;
  				private final static int TOPO_GDB_SIZE			= 440;
  				private final static int TOPO_MAX_SIZE			= 65536;

    		/**
    		 * These are dialog types for showMsg. The results below reuse the same numbers, so a
    		 * result must never be compared with a type.
    		 */
    		public final static int MSG_INFO   =1;
    		public final static int MSG_ERROR  =2;
    		public final static int MSG_YNC    =3;
    		public final static int MSG_OK    =0;
    		public final static int MSG_CANCEL =1;
    		public final static int MSG_YES    =2;
    		public final static int MSG_NO     =3;

    		private static final int MSG_WIDTH	=280;
    		private static final int MSG_HEIGHT=300;
    		private static final int MSG_WIDTH_SUN	=290;
    		private static final int MSG_HEIGHT_SUN=340;

    		public final static int BUTTON_BACK   = 0;
    		public final static int BUTTON_APPLY  = 1;
    		public final static int BUTTON_ZOOM   = 2;
    		public final static int BUTTON_UNDO   = 3;
    		public final static int BUTTON_ZONE   = 4;
    		public final static int BUTTON_REFRESH= 5;
    		public final static int BUTTON_DELETE = 6;
    		public final static int BUTTON_MINUS  = 7;
    		public final static int BUTTON_PLUS   = 8;
    		public final static int BUTTON_LAST   = BUTTON_PLUS;

			public final static int FACEWIDTH		= 600;
			public final static int FACEHEIGHT		= 125;
			public final static int FACEX0_8		= 268;
			public final static int FACEY0_8	 	=  33;
			public final static int FACEX1_8		= 307;
			public final static int FACEY1_8		=  11;

			public final static int FACEX0_16	 	=  36;
			public final static int FACEY0_16		=  78;
			public final static int FACEX1_16		=  66;
			public final static int FACEY1_16		=  59;

			public final static int GBSPACE16	    =  65;
			public final static int GBSPACE8	    =  79;
			public final static int GBWIDTH			=  41;
			public final static int GBHEIGHT		=  15;


			public final static int SELECTED_EFFECT = 6;

			public final static int IMG_MD1			=  0;
			public final static int IMG_DB9		 	=  1;
			public final static int IMG_MD3			=  2;
			public final static int IMG_NOFC		=  3;
			public final static int IMG_OFC			=  4;
			public final static int IMG_8CHASSIS	=  5;
			public final static int IMG_16CHASSIS	=  6;
			public final static int IMG_64CHASSIS	=  7;
			public final static int IMG_UNKNOWN		=  8;
			public final static int IMG_DISK		=  9;
			public final static int IMG_LLC			= 10;
			public final static int IMG_SAN			= 11;
			public final static int IMG_TAPE		= 12;
			public final static int IMG_SWITCH		= 13;
			public final static int IMG_HIPPI		= 14;
			public final static int IMG_FABRIC		= 15;
			public final static int IMG_FACEPLATE16	= 16,
									 IMG_FACEPLATE8	= 17;
			public final static int IMG_ETHPLUG  	= 18;
			public final static int IMG_BLANK  		= 19;
			public final static int IMG_PROM  		= 20;
			public final static int IMG_LOCKED  	= 21;
			public final static int IMG_UNLOCKED	= 22;
			public final static int IMG_LOGO  		= 23;
			public final static int IMG_BACKBUTTON 	= 24;
			public final static int IMG_FPORT     = 33,
									 IMG_FLPORT	  = 34,
									 IMG_TPORT	  = 35,
									 IMG_SLPORT	  = 36,
									 IMG_TLPORT	  = 37,
									 IMG_TEST	  = 38,
									 IMG_POFFLINE = 39,
									 IMG_PFAILED  = 40,
									 IMG_RECORD   = 41,
									 IMG_STOP     = 42,
									 IMG_USER1 	  = 43,
									 IMG_USER2 	  = 44,
									 IMG_STARTTST = 45,
									 IMG_STOPTST  = 46,
									 IMG_TRANSLATE= 47,
									 IMG_HLPCLOSE = 48,
									 IMG_HLPOPEN  = 49,
									 IMG_HLPDOC   = 50,
									 IMG_UPDOWN	  = 51,
									 IMG_TREECLS  = 52,
									 IMG_TREEOPN  = 53,
									 IMG_BEACON   = 54,
									 IMG_REPOFF	  = 55,
									 IMG_PORTTREE = 58;

			public final static int IMG_FEXT   	 = 65,
			                         IMG_FDONOR	 = 66,
									 IMG_TLCONF	 = 67,
									 IMG_BKUP	 = 68;

			public final static int IMG_ONLINE	  = 0,
									 IMG_ALARM	  = 1,
									 IMG_OFFLINE  = 2,
									 IMG_TESTING  = 3,
									 IMG_SELECTED = 4,
									 IMG_MARGINAL = 5;

			/**
			 * Replacement colors for effects 0-5 (IMG_ONLINE through IMG_MARGINAL).
			 * SELECTED_EFFECT (6) is the extra tinted variant, so each image has 7 variants.
			 */
			public static final int [] effectFilter = { 0x00FF00,
														0xFF0000,
														0xD0D0D0,
														0xFFFF00,
														0x30AADD,
														0xFF00FF };

			/**
			 * Array position is the image id. Each IMG_ constant, and IMG_BACKBUTTON+button,
			 * indexes this array, so inserting a file shifts every later id.
			 */
			private static final String[] imageFiles= {	"Images/Md1.gif",
														"Images/Db9.gif",
														"Images/Md3.gif",
														"Images/Nofc.gif",
														"Images/Ofc.gif",
														"Images/Chassis8.gif",
														"Images/Chassis16.gif",
														"Images/Chassis64.gif",
														"Images/Unknown.gif",
														"Images/Disk3.gif",
														"Images/Llc.gif",
														"Images/San.gif",
														"Images/Tape.gif",
														"Images/Switch.gif",
														"Images/Hippi.gif",
														"Images/Fabric.gif",
														"Images/Mkii16Faceplate.gif",
														"Images/Mkii8Faceplate.gif",
														"Images/hlpEplug.gif",
														"Images/Blank.gif",
														"Images/Prom.gif",
														"Images/Locked.gif",
														"Images/Unlocked.gif",
														"Images/Logo.gif",
														"Images/Arrow.gif",
														"Images/Apply.gif",
														"Images/Zoom.gif",
														"Images/Undo.gif",
														"Images/Zone.gif",
														"Images/Refresh.gif",
														"Images/Delete.gif",
														"Images/Minus.gif",
														"Images/Plus.gif",
														"Images/FPort.gif",
														"Images/FLPort.gif",
														"Images/TPort.gif",
														"Images/SLPort.gif",
														"Images/TLPort.gif",
														"Images/Test.gif",
														"Images/Offline.gif",
														"Images/Failed.gif",
														"Images/Record.gif",
														"Images/Stop.gif",
														"Images/User1.gif",
														"Images/User2.gif",
														"Images/Startest.gif",
														"Images/Endtest.gif",
														"Images/Tlate.gif",
														"Images/HelpBk0.gif",
														"Images/HelpBk1.gif",
														"Images/HelpDoc.gif",
														"Images/Updown.gif",
														"Images/TreeCls.gif",
														"Images/TreeOpn.gif",
														"Images/Beacon.gif",
														"Images/Alert0.gif",
														"Images/Alert1.gif",
														"Images/Alert2.gif",
														"Images/PtF.gif",
														"Images/PtFL.gif",
														"Images/PtT.gif",
														"Images/PtSL.gif",
														"Images/PtTL.gif",
														"Images/PtDonor.gif",
														"Images/PtOff.gif",
														"Images/FPortExt.gif",
														"Images/FDonor.gif",
														"Images/TlConf.gif",
														"Images/Backup0.gif",
														"Images/Backup1.gif",
														"Images/Backup2.gif",
														"Images/Backup3.gif",
														"Images/Backup4.gif",
														"Images/hlpUpfl0.gif",
                                                        "Images/hlpTEth0.gif" };


			private static Image[] imageList	  = new Image[imageFiles.length];
			/**
			 * Holds 7 cached variants per image, indexed row*(SELECTED_EFFECT+1)+effect.
			 */
			private static Image[] effectsList	  = new Image[imageFiles.length*(SELECTED_EFFECT+1)];
   			private static final String  WWNFile = new String("Images/WWNShort.txt");
   			public  static final String  HelpFile= new String("Images/Help.txt");
			private static final String  OptFile = new String("Images/Options.txt");

   			private static final String  toolLabel[] = {
   														new String("Back"),
   														new String("Apply"),
   														new String("Zoom"),
   														new String("Undo"),
   														new String("Zoning"),
   														new String("Refresh"),
   														new String("Delete"),
   														new String("Previous"),
   														new String("Next")
	   												  };

   			private static final String toolDesc[] = {
   														new String("Back to previous display"),
   														new String("Apply changes"),
   														new String("Zoom onto selected object"),
   														new String("Undo changes"),
   														new String("Fabric Zoning"),
   														new String("Refresh display"),
   														new String("Delete selected object")
   													 };

   			private byte[] 				imageBytes 	  = new byte [MAX_BUF];
   			private ImageFilter			filter 		  = new ImageFilter(this);

		    public final static int modDefConvert[]={ 4,
		    										  2,
						 						 	  3,
						 						 	  0,
						 						 	  2,
						 						 	  1,
						 						 	  1,
						 						 	 -1 };

   			public static  final String readError   	    		= new String("Failed reading fabric from file\n");
   			public static  final String securityError   		= new String("A security violation has\noccurred.  Please verify\nall security requests\nhave been granted\nfor this applet\n");
   			public static  final String readSaveError   	    = new String("Error encountered while\naccessing selected\nconfiguration file.");
   			public static  final String saveComplete   	    	= new String("Your current topologies have been saved \nto disk.");
   			public static  final String saveCompleteAndWait   	= new String("Your current topology has been saved \nto disk. The topology is currently being \nsaved to the switches. Please wait....");
   			public static  final String guestErr				= new String("This function only\navailable to super user.");
   			public static  final String guestUserErr			= new String("This function is not\navailable to guest user.");
   			public static  final String noAcnts  				= new String("This is not a switch\nor the switch software\nhasn't been properly installed.\nPlease consult switch administration\nmanual.");
	   		public static  final String nmSvrErr 				= new String("Unable to initialize the\nNameService database.");
	   		public static  final String delCmpl	     			= new String("File deleted.");
   			private static final String secStatus   			= new String("A security violation occurred. Please verify SANsurfer is installed properly.");
   			private static final String seclogin	  			= new String("   You are about to change your security login.\n   Do you want to continue?");
   			public static  final String toolText[]				= { new String("Zoom out to previous screen."),
   																    new String("Apply current changes."),
  													   				new String("Zoom into selected object"),
						    					    	   			new String("Undo changes made while in this screen."),
						      								   		new String("Zone current fabric."),
						      								   		new String("Refresh display, rescan if needed."),
						      								   		new String("Delete selected object (if possible)."),
						      								   		new String("Shows the previous object in this screen."),
						      								   		new String("Shows the next object in this screen.") };

   			public static Font toosmallFont= new Font("Terminal", Font.PLAIN, 8);
   			public static Font smallFont   = new Font("Terminal", Font.PLAIN, 9);
			public static Font readFont    = new Font("Terminal", Font.PLAIN, 12);
			public static Font boldFont	 = new Font("Terminal", Font.BOLD, 12);
			public static Font titleFont	 = new Font("Terminal", Font.BOLD, 14);
			public static Font largeFont	 = new Font("Helvetica", Font.PLAIN, 16);

			public static Cursor   busyCursor= new Cursor(Cursor.WAIT_CURSOR);
			public static Cursor defaultCursor= Cursor.getDefaultCursor();

   			private MenuItem fileMenuItems[]  = {
   													new MenuItem("Open Fabrics"),
   													new MenuItem("Save Fabrics"),
   													new MenuItem("Save Fabrics as"),
   													new MenuItem("Delete Fabrics File"),
   													new MenuItem("Security Login"),
   													new MenuItem("Exit") };
   			private MenuItem editMenuItems[]  = { new MenuItem("User Administration"), new MenuItem("Administration") };
	   		private MenuItem viewMenuItems[]  = {
						      						new MenuItem("Zoom In"),
						      						new MenuItem("Zoom Out"),
						      						new MenuItem("Return to Fabric Screen")};
   			private MenuItem helpMenuItems[]  = new MenuItem[2];
   			private String   mailTimes;		// update time and interval that nextMail was computed from
   			private long     nextMail;


  		public  boolean isDeleteSelected   = false;
  		public  boolean flsDownLoadForBinding = false;
  	  	public  String flsDownloadingSwitch = "";
  		public  String defDir;
	   	public  String fileSep;
	   	public  String fileDlgDef;
		public 	String addip     = null;

  		private FileOutputStream logFile = null;
  		private long             logDate = 0;

  		private final static byte PW_GDB = 2;
  		private boolean 		  userLoading, userLoaded, userGDB;
  		private int		 		  gdbSeq, gdbOffset;
  		private byte[]		      userList;

  		private Dialog 			 passDialog;
  		private Frame			 passFrame;
  		private TextField        tfPassName, tfPassword;
  		private Button	   		 bPassOk, bPassCancel;
  		private boolean			 cancelLogin;
  		private Label			 lUserName, lPassword;
  		private Label			 lVersion, lVersion1, lVersion2;
  		private PasswordLogo	 pwLogo;
  		public  static Topology  loginTopology;
  		public  boolean 		 userCreated = false;
    	public  User             login;

   		private Dialog 		  msgDialog;
  		private Frame 		  msgPane;
  		public  int           msgStatus;
  		private Button	 	  bOk, bCancel, bYes, bNo;
  		private Button	 	  bGetRackYes, bGetRackNo;
  		private TextField 	  tfGetRackNo;
  		public  String		  userRackNo;
        private Label 		  paneMsgs[];
        private Dialog 		  msgDialogWCB;
  		private Frame 		  msgPaneWCB;
  		public  int           msgStatusWCB;
  		private Button	 	  bOkWCB, bCancelWCB, bYesWCB, bNoWCB;
        private Label 		  paneMsgsWCB[];
        private Checkbox	  bSaveToNVM;
  		private Button	 	  bSLZoneConfig, bIOTConfig, bConfigCancel;

   		private MenuBar			 menuBar   = new MenuBar();
    	private Menu             fileMenu  = new Menu("File"),
			 	                 editMenu  = new Menu("Edit");
    	public  Menu             viewMenu  = new Menu("View"),
			 	                 specialMenu=new Menu("Special");
    	private Menu             helpMenu  = new Menu("Help");
	   	private Help			 helpFrame;
    	public  ToolBar		 	 toolBar;
   		private TextArea		 statusPanel = new TextArea("",1,10,TextArea.SCROLLBARS_NONE);
   		private UserAdmin        userEdit;
   		public  Admin            guiAdmin;
   		public  Mail             guiMail;
   		private DisplayPanel     currentPanel;
   		private String	   		 msgTitle	 = new String("Switch Utilities");
   		private String			 fileFilter;

   		public  Frame 		  mainFrame = new Frame(title);
	  	private FileDialog	  chooser;
  		private boolean 	  appRunning,
 		                      initialized=false;
  		private Dimension 	  appletSize;
		public  Dimension	  centerScreen = new Dimension();
  		private WWNConvert[]  WWNConversions;
  		private Toolkit       appToolkit;
   		private String  	  OptionsBuffer;
   		private static Topology[] listTopology;
  		private URL 		  appURL;
  		public  AppThread     bgndThread;
   		public  PollingThread pollThread;
  		private boolean 	  isApp = false;

  		public  boolean       busyCursorSet = false;
  		private static boolean showMsgInUse = false;	// guards against bringing up two message dialogs at once

   		private String		  lastFile = null;

		public    static final int VENDOR_SUN	    	= 1;
		public    static final int VENDOR_EMC	    	= 2;
		public    static final int VENDOR_UNKNOWN    	= 7;
		private   static       int vendor     		    = VENDOR_UNKNOWN;

  		private int switchLeftToSaveTo 	= 0;
  		private int switchesThatFailed 	= 0;
  		public  boolean pauseForStatus	= false;
  		public  volatile boolean statusInUse		= false;
  		public  boolean msgCheckBoxState= false;

  		private boolean firstTime= true;  // the added IP address is only checked on the first load
  	    public boolean switchChassisIdChange = false;
  	    public boolean waitForResetAfterRestore = false;
  	    public int resetsAfterRestoreQueued= 0;


	// Larger / smaller of two integers

 	public static int MAX(int x, int y) {
 		return (x>y? x : y);
    }

 	public static int MIN(int x, int y) {
 		return (x>y? y : x);
    }

	public static int ModDefConvert(int mod) {
		// Codes outside the table give -1, as does the last entry.
		return ( (mod<modDefConvert.length && mod>=0) ? modDefConvert[mod]: -1 );
	}

	// Calculate delta between 2 integers

 	public static int absDelta(int a, int b) {
 		a-= b;
 		if (a<0) a= -a;
 		return a;
    }

	// Filename filter support

 	public boolean accept(File dir, String filename)  {
	 	// Matches the bare suffix set by getFile or getDirectory, without a dot, so "xfab" also
	 	// passes for "fab".
	 	return (filename.endsWith(fileFilter));
 	}

 	public void actionPerformed(ActionEvent action) {

	Object source= action.getSource();

	// Support for Login Dialog

	if (source==bPassOk) {
		passDialog.setVisible(false);
	} else if (source==bPassCancel) {
		passDialog.setVisible(false);
		cancelLogin= true;
	} else if (source==tfPassword) {
		passDialog.setVisible(false);
	}

	// Support for OK, CANCEL, YES, or NO Dialog
	else if (source==bOk) {
    	msgStatus=MSG_OK;
    	msgDialog.setVisible(false);
    } else if (source==bCancel) {
    	msgStatus=MSG_CANCEL;
    	msgDialog.setVisible(false);
    } else if (source==bYes) {
    	msgStatus=MSG_YES;
    	msgDialog.setVisible(false);
    } else if (source==bNo) {
    	msgStatus=MSG_NO;
    	msgDialog.setVisible(false);

	}

	// Button press requesting SL Zoning

	else if (source==bSLZoneConfig) {
    	userRackNo = "1";
    	msgStatus=MSG_YES;
    	msgDialog.setVisible(false);
	}

	// Button press requesting IOTs

	else if (source==bIOTConfig) {
    	userRackNo = "2";
    	msgStatus=MSG_YES;
    	msgDialog.setVisible(false);
	}

	// Button press requesting a cancel instead of one of the configurations

	else if (source==bConfigCancel) {
	   	msgStatus=MSG_NO;
	   	msgDialog.setVisible(false);
	}


	// Support for Get a Rack Number Dialog

	else if (source==bGetRackYes) {
		userRackNo= tfGetRackNo.getText();
	   	msgStatus=MSG_YES;
	   	msgDialog.setVisible(false);
	} else if (source==bGetRackNo) {
	   	msgStatus=MSG_NO;
	   	msgDialog.setVisible(false);

	}



	// Support for OK, CANCEL, YES Dialog with Check Box

	else if (source==bOkWCB) {
    	msgStatusWCB=MSG_OK;
    	msgDialogWCB.setVisible(false);
    } else if (source==bCancelWCB) {
    	msgStatusWCB=MSG_CANCEL;
    	msgDialogWCB.setVisible(false);
    } else if (source==bYesWCB) {
    	msgStatusWCB=MSG_YES;
    	msgDialogWCB.setVisible(false);
    } else if (source==bNoWCB) {
    	msgStatusWCB=MSG_NO;
    	msgDialogWCB.setVisible(false);
	}




   	// The dialog buttons above must keep working while busy; only menu actions are ignored.
   	if (busyCursorSet) return;	// ignore all other kinds of events while busy erasing/reloading fabric topologies

	// File Menu: Load fabrics
	if (source==fileMenuItems[0]) {
		File file=null;
			file= getFile("fab", 0);
		if (file!=null) {
			loadAll(file.getPath());
			showZoomedPanel(fabrics);
		}
		fabrics.updateUserIconBoxSize();



	// File Menu: Save fabrics

	} else if (source==fileMenuItems[1]) {
 	 	 if (!checkPrivs(true)) return;
 	 	 saveAll(null, null, true);

		// File Menu: Save fabrics..

	} else if (source==fileMenuItems[2]) {
	 	 if (!checkPrivs(true)) return;
		File file= getFile("fab", FileDialog.SAVE);
		 if (file!=null) saveAll(file.getPath(), null, true);
		fabrics.updateUserIconBoxSize();

	// File Menu: Delete fabrics

  } else if (source==fileMenuItems[3]) {
 	   if (!checkPrivs(true)) return;
 	   isDeleteSelected = true;
	   File file=getFile("fab", FileDialog.LOAD);
	   if (file==null) return;

		try {
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PolicyEngine.assertPermission(0);
			if (file.delete())
				showStatus(delCmpl, Color.green);
			else
       		    showMsg("Delete failed because this is not\na valid fabric file", MSG_INFO);
		}catch (Exception e) {
       		    showMsg(securityError, MSG_ERROR);
			System.out.println(e.toString());
		}

	// File Menu: Switch User

	} else if (source==fileMenuItems[4]) {
		showMsg(seclogin, MSG_YNC);
		if (msgStatus==MSG_NO) return;

		// Repeats the login until it succeeds or Exit is pressed; Exit then stops the applet.
		while (true) {
			if (userLogin() || cancelLogin) break;
		}
		if (cancelLogin) stop();

     // File Menu: Exit

	} else if (source==fileMenuItems[5]) {
		stop();

    // Edit Menu: User Administration

	} else if (source==editMenuItems[0]) {
 	 if (checkPrivs(true) && isSuperUser(true))
 	   editUsers();

    // Edit Menu: Administration

	} else if (source==editMenuItems[1]) {
 	 if (checkPrivs(true) && isSuperUser(true))
 	   showZoomedPanel(guiAdmin);


	// View Menu: Zoom In
	} else if (source==viewMenuItems[0])
		currentPanel.toolbarButtons( BUTTON_ZOOM );


	// View Menu: Zoom out
	else if (source==viewMenuItems[1])
		currentPanel.toolbarButtons( BUTTON_BACK );

	// View Menu: Return to fabric screen
	else if (source==viewMenuItems[2]) {
		goDirectlyToFabricScreen();
	}

    // Help Menu: About

	else if (source==helpMenuItems[0]) {
		showMsg(getAppletInfo(), MSG_INFO);

	// Help Menu: Help

	} else if (helpMenuItems.length>1 && source==helpMenuItems[1]) {
		// The help window is created once, sized from the login's saved window size.
		if (helpFrame==null) helpFrame= new Help(this, login.width, login.height);
		helpFrame.show();
	}

}


	// Set a toolbar button enabled or disabled, with its tip text

	public void activateButton(int id, boolean state) {
		toolBar.setButtonEnabled(id, state, toolText[id]);
	}
	public void activateButton(int id, boolean state, String msg) {
		toolBar.setButtonEnabled(id, state, msg);
	}


	// Adjust default parameters for the indicated ScrollPane

	public void adjustScrollPane(ScrollPane sp) {
		Adjustable Y= sp.getVAdjustable();
		Y.setBlockIncrement(20);
		Y.setUnitIncrement(30);
	}


	// Force the frame to lay out again by briefly changing its size.

	public void awtFix() {
		Dimension dim= mainFrame.getSize();
		mainFrame.pack();
		mainFrame.setSize(dim.width+1, dim.height+1);
		mainFrame.setSize(dim);
		mainFrame.repaint();
	}


	// Whenever a button on the toolbar gets pressed, it ends up here.  Just message
	// the button press to the currentPanel (ie, FabricView screen).

	public void buttonPressEvent(int button) {
	    if (busyCursorSet) return;
		currentPanel.toolbarButtons(button);

    }



   /****************** Start Utilities **************************/

		public static int byteCmp(byte[] net, int si, byte[] local, int li, int len) {
			// Bytes compare unsigned, so 0xFF against 0x01 gives 254, not -2.
			for (int i=0; i<len; ++i) {
				int cmp= ( ((int)net[i+si]&255)- ((int)local[i+li]&255) );
				if (cmp!=0) return cmp;
			}
			return 0;
		}
		public static void byteCopy(byte[] net, int si, byte[] local, int li, int len) {
			for (int i=0; i<len; ++i) {
				local[i+li]= net[i+si];
			}
		}

   		public boolean checkPrivs(boolean output) {
			if (login.privileges==0) {
				if(output)showMsg(guestUserErr, MSG_ERROR);
				return false;
			}
			return true;
	   }

		/**
		 * Runs the periodic rescans. Fabrics is not rescanned twice when it is the current panel.
		 */
		public void checkTMOs() {
			long now= System.currentTimeMillis();
			if (currentPanel!=null) currentPanel.rescan(now);
			if (fabrics!=null && fabrics!=currentPanel) fabrics.rescan(now);

			// Mail the log at the administrator's update time, then every update interval
			String times= guiAdmin.tfAdm[1].getText()+" "+guiAdmin.tfAdm[2].getText();
			// The admin fields are compared as text, so any edit to the update time or interval
			// reschedules from now. Clearing the SMTP server drops the schedule, so setting it
			// again reschedules too.
			if (guiAdmin.getSMTPServer().length()==0) mailTimes= null;
			else if (!times.equals(mailTimes)) {
				mailTimes= times;
				nextMail= getMailTime(now);
			} else if (nextMail>0 && now>=nextMail) {
				mailLog();
				nextMail= getMailTime(now);
			}
		}


		// Next time to mail the log: the update time of day, stepped by the update interval; 0 if unset

		private long getMailTime(long now) {
			// Example: update time 02:00:00, interval 6, now 09:30. Today's 02:00 is stepped to
			// 08:00 and then 14:00, which is returned. An interval below 1 counts as 1 hour. An
			// unparsable field returns 0, which stops mailing until a field changes.
			try {
				long hours= Long.parseLong(guiAdmin.tfAdm[2].getText().trim());
				String day= new SimpleDateFormat("MM/dd/yyyy ").format(new Date(now));
				long time= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(day+guiAdmin.tfAdm[1].getText().trim()).getTime();
				while (time<=now) time+= MAX(1, (int)hours)*3600000L;
				return time;
			} catch (Exception e) { return 0; }
		}


		// erase all information from this topology

		public void clearTopology(Topology top) {
			top.clearFabric();
			saveAll(null, top, false);
			// After a restore, the fabric screen returns only when the last queued reset has
			// cleared its topology.
			if ( (resetsAfterRestoreQueued>0) && (waitForResetAfterRestore==true) ) {
				resetsAfterRestoreQueued--;
				if (resetsAfterRestoreQueued==0) {
					waitForResetAfterRestore= false;
					showZoomedPanel(fabrics);
				}
			} else {
				showZoomedPanel(fabrics);
			}
		}

		// Check name and password against the user list; an expired password fails

		public boolean checkPassword(String name, String password) {
		  boolean result = false;
		  byte[] rec = new byte[240];
		  User user;
		  // Every record is checked, and the last one with the same name decides. A password whose
		  // expiry has passed, or lies before the epoch, fails.
		  for (int id = 0; (user = getUserByIndex(id)) != null; id++) {
		    if (user.name.equals(name)) {
		      if (user.password.equals(password)) {
				if (!user.pwExp.before(new Date(System.currentTimeMillis()))
				    && (user.pwExp.getTime() >= 0))
		          result = true;
				else
				    result = false;
			  }
			}
		  }
		  return result;
		}



    public void componentHidden(ComponentEvent e) {
    }
    public void componentMoved(ComponentEvent e) {
    }
    /**
     * Deactivating and reactivating lays out the current panel for the new size. Before the first
     * panel exists, the NullPointerException is dropped.
     */
    public void componentResized(ComponentEvent e) {
    	try {
    		currentPanel.screenActive(null, false);
    		currentPanel.screenActive(null, true);
    	} catch (java.lang.NullPointerException err) {}
    }
    public void componentShown(ComponentEvent e) {
    }


		// (Re)allocate Topology for given index

	public Topology createAppTopology( int index ) {
		listTopology[index] = new Topology(this);
		return listTopology[index];
	}

	// Create a default login for this app.

	private void createLogin() {
		// Fallback account used when the switch has no user list. Privilege 2 is what isSuperUser
		// requires, and 0 is what checkPrivs rejects.
		User admin= new User("su", "su");
		admin.fabricFile= defaultFab;
		admin.privileges= 2;
		userList= admin.preSerialize();
		userLoaded=true;
		userCreated=true;
	}



	// Delete topology array element

	public void deleteAppTopology(int index, boolean compact) {				// update list
		// Compacting shifts later rows down until the first empty one, so [A,B,C,null] without A
		// becomes [B,C,null,null].
		if (index<LIST_ROWS && listTopology[index]!=null) {
			try { listTopology[index].finalize(); } catch (Throwable t) {}
				listTopology[index]= null;
				if (compact) {
					for (int i=index+1; i<LIST_ROWS; ++i) {
						listTopology[i-1]= listTopology[i];
						if (listTopology[i]==null) break;
					}
				}
		}
	}



	// De-serialization of topology, first step of fabric reading.  Uncompress the image,
	// then read the serialized fields

	private void deserializeTopology( Topology top, int addr) {
		Zone             			 zone;
		byte[] 						 tmp;
		ByteArrayInputStream 		 bs;
		GZIPInputStream 			 gzs;
		ByteArrayInputStream 		 rbs;
		ObjectInputStream 			 ois;
		int bytes, read, count, topoIndex;
		final int zoneCount=4;

		// Leaves 1024 bytes of slack beyond the recorded size. The read loop stops at the recorded
		// size or at end of stream.
		tmp= new byte[top.topoUncompressedSize + 1024];

		// Only topologies already in listTopology are filled in; getTopologyIndex returns -999 for
		// any other.
		if ( (topoIndex= getTopologyIndex(top))<0 ) return;

		try {
			bs= new ByteArrayInputStream(top.topoData);
			bs.reset();
			gzs= new GZIPInputStream(bs);

			read= 0;
			bytes= top.topoUncompressedSize;
			while ( (count= gzs.read(tmp, read, bytes-read)) > 0) {
				read+= count;
				if (read==bytes) break;
			}
			gzs.close();
			bs.close();

			rbs= new ByteArrayInputStream(tmp);
			// Only classes accepted by isTopologyClass can be created from the switch data. Any
			// other class ends the read with InvalidClassException, which the empty catch below
			// drops.
			ois= new ObjectInputStream(rbs) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isTopologyClass(desc.getName()))
						throw new InvalidClassException(desc.getName());
					return super.resolveClass(desc);
				}
			};

			// The read order must match the tos stream written in saveAll: rack list, link list,
			// then each zone's size and descriptions.
			top.rackList= (Vector)ois.readObject();
			top.linkList= (Vector)ois.readObject();
			top.deserialize();

			zone= top.getZone();

			// There are four zones, each stored as its size followed by size+1 descriptions
			// (indices 0 through size inclusive).
			for (int m=0; m<zoneCount; ++m) {
				zone.setZoneSize(m, ois.readInt());
				for (int i=0; i<=zone.getZoneSize(m); i++) {
									     zone.deserialize(m, i, (String)ois.readObject() );
				}
			}

			// The source address comes from the fabric entry at the same list index.
			top.setSourceIpAddrs( fabrics.ipAddresses[topoIndex] );

			for (int i=0; i<top.getSwitchCount(); ++i) {
				Switch sw= top.getSwitchAt(i);
				if (sw.getChassisAddr()==addr)
					sw.setIpAddr( getAddrByName(fabrics.ipAddresses[topoIndex]) );
			}
			listTopology[topoIndex]= top;

		} catch (Exception e) {
		}
	}


	// Classes that may appear in a stored topology: this package and the core java packages

	private static boolean isTopologyClass(String name) {
		// Array names are unwrapped first. "[I" passes as a primitive array,
		// "[[Ljava.util.Vector;" is checked as java.util.Vector, and a malformed array name is
		// refused.
		int i= 0;
		while (i<name.length() && name.charAt(i)=='[') i++;
		if (i>0) {
			if (name.length()-i==1) return true;	// primitive array
			if (name.charAt(i)!='L' || !name.endsWith(";")) return false;
			name= name.substring(i+1, name.length()-1);
		}
		return name.startsWith("java.") || name.startsWith("Mkii.");
	}


	// Wake up other thread, usually after GDB load complete

	private synchronized void doLoginWakeup() {
		// Runs on the reply thread once the last user list block has arrived.
		userLoaded= true;
		notifyAll();
	}


		// Bring up user administration screen

		public void editUsers() {
			if (userEdit==null) userEdit= new UserAdmin(this);
		    showZoomedPanel(userEdit);
		}


		public static void endianByteCopy(byte[] net, int si, byte[] local, int li, int len) {
			// Reverses each group of 4 bytes, so 01 02 03 04 becomes 04 03 02 01. len must be a
			// multiple of 4, since every started group copies 4 bytes.
			for (int i=0; i<len; i+=4) {
				local[i+li] = net[i+si+3];
				local[i+li +1] = net[i+si +2];
				local[i+li +2] = net[i+si +1];
				local[i+li +3] = net[i+si];
			}
		}


	  // Get object for name

	  public InetAddress getAddrByName(String s) {
		  InetAddress result= null;

		  try {
			  PrivilegeManager.enablePrivilege("Netcaster");

			  result = InetAddress.getByName(s);

		  } catch (Exception ex) {
			  showStatus("Invalid ip Address: " + s, Color.red);
		  }

		  return result;
	  }


	// Return topology from the application list.  Index -1 means the loginTopology

	public static Topology getAppTopology( int row ) {
		// Row -1 gives loginTopology; rows from LIST_ROWS on give null.
		if (row<0) return loginTopology;
		if (row>=LIST_ROWS) return null;
		return listTopology[row];
	}

	// Provide the text for AppletInfo.  Used for About Box

    public String	getAppletInfo() {
		String appTitle  = getOption("Title");
		String dataString= (getVendor()==VENDOR_SUN ?
			new StringBuffer((appTitle!=null? appTitle : guiTitle) ).append("\n").append(smVersion1).append("\n").append(smVersion2).append("\n").toString() :
			new StringBuffer((appTitle!=null? appTitle : guiTitle) ).append("\n").append(smVersion).append("\n").toString() );

		 appTitle=       getOption("Copyright0");
		 dataString= new StringBuffer(dataString).append((appTitle!=null? appTitle : copyright0) ).append("\n").toString();
		 appTitle=       getOption("Copyright1");
		 dataString= new StringBuffer(dataString).append( (appTitle!=null? appTitle : copyright1) ).append("\n").toString();
		 return dataString;
	}

	// Deserialize the WWN table, then use the WWN provided to return the company name/image

	public WWNConvert getCompany(long wwn) {
		int length=0, read;
		byte[] tmpBuffer;
		String tmp;

   		// A WWN of 0 never matches and does not trigger loading the table.
   		if (wwn==0) return null;
		if (WWNConversions==null) {    // wwn image file not yet read into memory

			try {

				InputStream is= this.getClass().getResourceAsStream(WWNFile);

				tmpBuffer= new byte [MAX_BUF];

				length=0;

				if (is==null) {
					FileInputStream fis= new FileInputStream(WWNFile);
					while ( (read=fis.read(tmpBuffer, length, MAX_BUF-length)) != -1 ) length+= read;
					fis.close();
				} else {
					while ( (read=is.read(tmpBuffer, length, MAX_BUF-length)) != -1 ) length+= read;
					is.close();
				}

			} catch (Exception fe) {
				return null;
			}

			// An empty or unreadable table leaves WWNConversions null, so the file is tried again
			// on the next call.
			if (length==0) return null;
			tmp= new String(tmpBuffer, 0, length);
			length=0;
			int line=0;
			// One slot per newline, plus one for a last line without a newline.
			while ( (length=tmp.indexOf('\n', length)) != -1) {
				line++;
				length++;
			}

			// allocate space for WWN to image mapping

			WWNConversions= new WWNConvert[line+1];

			String wwnTxt, designImage;
			length=0;

			// Fill in the WWN table

			for (int i=0; i<WWNConversions.length; ++i) {
				WWNConversions[i]= new WWNConvert();

				// Each line reads "<hex id> <image number> <description>". Slots after a malformed
				// line stay as freshly constructed entries.
				int wwnEnd= tmp.indexOf(' ', length);
				// a line end after the last line leaves no further entry
				if (wwnEnd==-1) break;

				wwnTxt= tmp.substring(length, wwnEnd);
				int bitmapEnd= tmp.indexOf(' ', wwnEnd+1);
				designImage= tmp.substring(wwnEnd+1, bitmapEnd);
				int descEnd= tmp.indexOf('\n', bitmapEnd);

				// descEnd-1 drops the character before the newline, such as the '\r' of a CRLF
				// line.
				WWNConversions[i].company= descEnd==-1 ? tmp.substring(bitmapEnd+1) :
														 tmp.substring(bitmapEnd+1, descEnd-1) ;

				try {
					WWNConversions[i].WWN = Integer.parseInt(wwnTxt, 16);
					line= Integer.parseInt(designImage);
				} catch (NumberFormatException nfe) {
					break;
				}

				length = descEnd+1;
				// Image numbers count from IMG_UNKNOWN, so 0 selects the unknown image and 1 the
				// row after it.
				WWNConversions[i].graphicsImage= IMG_UNKNOWN+line;
			}
        }

        // Extract the 24-bit company identifier (OUI) from the WWN; its position depends
        // on the NAA type in the top 4 bits.  Then look it up in the table.

		int addr= (int) ( (wwn>>60)==5 || (wwn>>60)==6 ? (wwn>>36)&0xFFFFFF :
														 (wwn>>24)&0xFFFFFF );

		// For example, 0x1000AABBCC112233 (type 1) yields 0xAABBCC from bits 24-47, and
		// 0x5AABBCC123456789 (type 5) yields 0xAABBCC from bits 36-59. The shift is signed, so
		// types with the top bit set take the bits 24-47 branch. The first table entry with that
		// value wins; otherwise the result is null.
		int i=0;
		while (i<WWNConversions.length && addr!=WWNConversions[i].WWN) i++;
		return ( i<WWNConversions.length ? WWNConversions[i] : null );
   	}

	// Convert Date format as required

   	public static String formatDate(Date now, int type) {
 	   	DateFormat      dateFormat;
   		String		  datestr;

   		if (now==null) return nothing;
   		// Type 1 adds the time; both formats end in a space. A null date gives " ".
   		datestr= new String(type==1 ? "MM/dd/yyyy HH:mm:ss " : "MM/dd/yyyy ");
   		dateFormat= new SimpleDateFormat(datestr);
   		datestr=dateFormat.format(now);
   		return datestr;
   	}

	// Convert Date format as required

   	public static Date parseDate(String textDate) {
   		DateFormat      dateFormat;

   		dateFormat= new SimpleDateFormat("MM/dd/yyyy");
   		try {
	   		return (dateFormat.parse(textDate));
	    } catch (Exception e) {
	    	return null;
	    }
   	}

	// Convert Date format as required

   	public static String getDateTimeNow() {
 	   	DateFormat      dateFormat;
   		String		  datestr;
   		Date			time;
   		time= new Date(System.currentTimeMillis());

   		dateFormat= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ");
   		datestr=dateFormat.format(time);
   		return datestr;
   	}

	// Convert Date format as required

   	public static String getTimeNow() {
 	   	DateFormat      dateFormat;
   		String		  datestr;
   		Date			time;
   		time= new Date(System.currentTimeMillis());

   		dateFormat= new SimpleDateFormat("HH:mm:ss ");
   		datestr=dateFormat.format(time);
   		return datestr;
   	}

	// return String representing HH:MM:SS.

   	public static String getDeltaTime(long now) {
 	   String		  timeStr;
   	   long			time, tmp;
   	   // Example: 3,725,000 ms gives "1:2:5". Fields are not zero-padded, and hours can exceed 23.
   	   now= now/1000;
   	   tmp=now/3600;                    // hours
   	   time= now%3600;					// seconds within the hour
   	   now= time/60;			     	// now= minutes
   	   time= (time % 60);              	// time= seconds left over

       // output: HH:MM:SS

   	   timeStr= new String(new StringBuffer().append(tmp).append(":").append(now).append(":").append(time).toString());
   	   return timeStr;
   	}


   	public String getDirectory(String defVal, String filePattern) {
   		fileFilter= filePattern;
		try {
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
  			PolicyEngine.assertPermission(0);

   			if (chooser==null) chooser= new FileDialog(mainFrame);
   			chooser.setDirectory(fileDlgDef);
   			chooser.setMode(FileDialog.SAVE);
   			String defFile=new StringBuffer("*.").append(fileFilter).toString();
   			chooser.setFile(defFile);
   			chooser.show();			// bring up dialog

   			// The directory is returned only when a file name was chosen; it also becomes the next
   			// default.
   			if (chooser.getFile()!=null) {
			fileDlgDef=chooser.getDirectory();
  	     	return fileDlgDef;
    		}
   		}
   		catch (Exception es) {
       	    showMsg(securityError, MSG_ERROR);
			es.printStackTrace();
	   	}
	   	return null;
   	}

	// Bring up dialog asking the user to select a fabric configuration.  The choice is left in
	// userRackNo ("1" SL zoning, "2" IOT).  Returns MSG_YES on a selection, MSG_NO on cancel,
	// or 0 if the dialog is already showing.

	public int getFabricConfigSelection(boolean disableSlZone) {

		while (showMsgInUse) {	// avoid recursive dialog bring-up
			try {
				Thread.sleep((int)(1000*Math.random()));
			} catch (Throwable e) {}
		}

		showMsgInUse = true;

		// A new owner frame and dialog are built on each call. msgPane is cleared at the end so
		// the next showMsg rebuilds its own dialog.
		msgPane = new Frame();

	    msgDialog=new Dialog(msgPane, "Message", true);


	    // the dialog uses a "grid bag layout"
	    msgDialog.setLayout(new GridBagLayout() );


	    // Create the Select A Configuration control

	    Label selectConfigLabel = new Label("Select a valid fabric configuration: ");
	    selectConfigLabel.setFont(boldFont);
		Panel selectConfigPanel= new Panel();
		selectConfigPanel.setLayout( new FlowLayout() );
		selectConfigPanel.add( selectConfigLabel );

		// Create the buttons that allow the user to select the configuration

   		bSLZoneConfig= new Button("  SL Zoning Mode");
   		bSLZoneConfig.addActionListener(this);

   		bIOTConfig= new Button("  IOT Mode");
   		bIOTConfig.addActionListener(this);

   		bConfigCancel= new Button("Cancel");
   		bConfigCancel.addActionListener(this);

   		// grey out the SL Zone Configuration button if requested

   		if (disableSlZone) {
   			bSLZoneConfig.setEnabled(false);
   		}

	    // Create panel for the SL Zone Configuration

		Panel slZoneConfiguration = new Panel();
		slZoneConfiguration.setLayout(new GridBagLayout() );

	    Label slZoneConfigurationLabel = new Label("SL Zoning Mode");
	    slZoneConfigurationLabel.setFont(boldFont);
	    Label slZoneConfigurationLabel1 = new Label("- single switch fabric only");
	    Label slZoneConfigurationLabel2 = new Label("- 3.03 or 3.04 f/w");
	    Label slZoneConfigurationLabel3 = new Label("- only SL zones allowed");
	    Label slZoneConfigurationLabel4 = new Label("- fabric ID from 0 to 15");

        GridBagConstraints slGbc = new GridBagConstraints();

        slGbc.gridx=0; slGbc.gridy=0; slGbc.gridwidth=1; slGbc.gridheight=1;
        slGbc.anchor=GridBagConstraints.CENTER;
        slGbc.fill= GridBagConstraints.BOTH;
        slGbc.weightx=1.5;
        slGbc.weighty=1;
        slGbc.insets= new Insets(2,2,2,2);


		slZoneConfiguration.add( slZoneConfigurationLabel, slGbc);

		slGbc.gridy=1; slGbc.gridheight=1;
        slGbc.anchor=GridBagConstraints.CENTER;
		slZoneConfiguration.add( slZoneConfigurationLabel1, slGbc);

		slGbc.gridy=2;
		slZoneConfiguration.add( slZoneConfigurationLabel2, slGbc);

		slGbc.gridy=3;
		slZoneConfiguration.add( slZoneConfigurationLabel3, slGbc);

		slGbc.gridy=3;
		slZoneConfiguration.add( slZoneConfigurationLabel3, slGbc);

		slGbc.gridy=4;
		slZoneConfiguration.add( slZoneConfigurationLabel4, slGbc);


		// Create panel for the button panel

	    Panel buttonPanel = new Panel();
		buttonPanel.setLayout( new FlowLayout() );
		buttonPanel.add( bSLZoneConfig );
		buttonPanel.add( bIOTConfig );
		buttonPanel.add( bConfigCancel );


		// Create panel for the IOT Zone Configuration

		Panel iotZoneConfiguration = new Panel();
		iotZoneConfiguration.setLayout(new GridBagLayout() );

	    Label iotZoneConfigurationLabel = new Label("IOT Mode");
	    iotZoneConfigurationLabel.setFont(boldFont);
	    Label iotZoneConfigurationLabel1 = new Label("- any number of switches");
	    Label iotZoneConfigurationLabel2 = new Label("- 3.04 f/w only");
	    Label iotZoneConfigurationLabel3 = new Label("- same f/w on all switches");
	    Label iotZoneConfigurationLabel4 = new Label("- fabric ID is 1");

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx=0; gbc.gridy=0; gbc.gridwidth=1; gbc.gridheight=1;
        gbc.anchor=GridBagConstraints.CENTER;
        gbc.fill= GridBagConstraints.BOTH;
        gbc.weightx=1.5;
        gbc.weighty=1;
        gbc.insets= new Insets(2,2,2,2);

		iotZoneConfiguration.add( iotZoneConfigurationLabel, gbc);
		gbc.gridy=1;
        gbc.anchor=GridBagConstraints.CENTER;
		iotZoneConfiguration.add( iotZoneConfigurationLabel1, gbc);

		gbc.gridy=2;
		iotZoneConfiguration.add( iotZoneConfigurationLabel2, gbc);
		gbc.gridy=3;
		iotZoneConfiguration.add( iotZoneConfigurationLabel3, gbc);

		gbc.gridy=4;
		iotZoneConfiguration.add( iotZoneConfigurationLabel4, gbc);


        // if msgDialog is still on the stage...

	   	if (msgDialog.isVisible() || msgPane.isVisible()) {
	   		showMsgInUse = false;
	    	return 0;
	    }

	    else {

	    	msgDialog.setSize(400,250);

	    	// remove all the field from the msgDialog

	    	msgDialog.removeAll();

	    	// add the panels to the msgDialog

	        gbc = new GridBagConstraints();

	        gbc.gridx=0; gbc.gridy=0; gbc.gridwidth=1; gbc.gridheight=4;
	        gbc.anchor=GridBagConstraints.CENTER;
	        gbc.fill= GridBagConstraints.BOTH;
	        gbc.weightx=1.5;
	        gbc.weighty=1;
	        gbc.insets= new Insets(2,2,2,2);

	        msgDialog.add(slZoneConfiguration, gbc );

	   		gbc.gridx=1; gbc.gridy=0; gbc.gridwidth=1; gbc.gridheight=4;
	        msgDialog.add(iotZoneConfiguration, gbc );

	   		gbc.gridx=0; gbc.gridy=4; gbc.gridwidth=2; gbc.gridheight=1;
	        msgDialog.add(selectConfigPanel, gbc);

	   		gbc.gridx=0; gbc.gridy=5; gbc.gridwidth=2; gbc.gridheight=1;
	        msgDialog.add(buttonPanel, gbc);

		    msgDialog.setLocation(centerScreen.width, centerScreen.height);

		    // and finally, show the msgDialog

		    msgDialog.show();

		    mainFrame.requestFocus();
		    showMsgInUse = false;
            msgPane= null;

	   	}

	    // The buttons in actionPerformed set the result; userRackNo ("1" or "2") is meaningful
	    // only after MSG_YES.
	    return msgStatus;

	} // getFabricConfigSelection()




   	public File getFile(String defFile, int mode) {
	    String tmp1    = null;
	    boolean isBreak= true;

		fileFilter= defFile;
		try {
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
  			PolicyEngine.assertPermission(0);

   			if (chooser==null) chooser= new FileDialog(mainFrame);
   				// The delete and flash-load flags last one call and are cleared once their title
   				// is used.
   				if (mode == FileDialog.LOAD && !isDeleteSelected && !flsDownLoadForBinding)
   					chooser.setTitle("Load from File");
   			    else if (mode == FileDialog.SAVE)
     			    chooser.setTitle("Save to File");
   			    else if (mode == FileDialog.LOAD && isDeleteSelected && !flsDownLoadForBinding){
     			    chooser.setTitle("Delete File");
     			    isDeleteSelected = false;
   			    }
   			    else if (mode == FileDialog.LOAD && !isDeleteSelected && flsDownLoadForBinding){
     			    tmp1 = new StringBuffer("Load Flash for switch [").append(flsDownloadingSwitch).append("]").toString();
     		        chooser.setTitle(tmp1);
     			    flsDownLoadForBinding = false;
     			    flsDownloadingSwitch = "";
   			    }
   			    else
     			   chooser.setTitle("Select File");

   			chooser.setDirectory(fileDlgDef);
   			chooser.setMode(mode);
   			String chosenFile=new StringBuffer("*.").append(fileFilter).toString();
   			chooser.setFile(chosenFile);
   			chooser.show();			// bring up dialog
   			chosenFile= chooser.getFile();
   	    // For VENDOR_SUN saves, an existing file with the same name, ignoring case, prompts before
   	    // replacing it; No reopens the chooser.
   	    if (getVendor()==VENDOR_SUN && mode == FileDialog.SAVE){
			 while (isBreak && chosenFile != null) {
			     File gfile = new File(chooser.getDirectory());
			     File fstr [] = gfile.listFiles();
			     if(fstr.length > 0) {
				    if (chosenFile != null) {
				 	  for (int k=0; k<fstr.length;k++) {
				 	      if (chosenFile != null) {
		    				  if( !chosenFile.endsWith(new StringBuffer(".").append(fileFilter).toString()) )
								    chosenFile = new StringBuffer(chosenFile).append(".").append(fileFilter).toString();
				          if(fstr[k].getName().equalsIgnoreCase(chosenFile)) {
				             tmp1 = fstr[k].getAbsolutePath();
				             int status = showMsg(new StringBuffer(tmp1).append("\n already exists. Do you want to replace it ").toString(), MSG_YNC);
						          if(status == MSG_YES){
						    		  isBreak = false;
								    }
				              else {
				                isBreak = true;
				                chooser.show();
								        chosenFile = chooser.getFile();
				              }
				          }
				          else {
				    		  if( (k+1) == fstr.length){
				    		    isBreak = false;
				    			}
				    		} //else of if(fstr[k].getName().equalsIgnoreCase(chosenFile))
				    	} //end of  if (chosenFile != null)
				    } //end of for loop
			      } //end if(chosenFile != null)
			      else
				       isBreak = false;
			     }
			    else {
				    isBreak = false;
			    }
			  } //end of while (isBreak)
	   	} //end of if (getVendor()==VENDOR_SUN && mode == FileDialog.SAVE)
      // The extension is added for both save and load, so "lab" becomes "lab.fab".
      if (chosenFile!=null) {
				if (fileFilter!=null && (mode == FileDialog.SAVE) ) {
					String tmp=new String(new StringBuffer(".").append(fileFilter).toString() );
					if( !chosenFile.endsWith(tmp) ) chosenFile+=tmp;
				}
   	    if(mode == FileDialog.LOAD) {
					String tmp=new String(new StringBuffer(".").append(fileFilter).toString() );
					if( !chosenFile.endsWith(tmp) ) chosenFile+=tmp;
				}
			  fileDlgDef=chooser.getDirectory();
			  return new File(fileDlgDef, chosenFile);
    		}
	    }
   		catch (Exception es) {
       	    showMsg(securityError, MSG_ERROR);
			es.printStackTrace();
	   	}
	   	return null;
   	}

	// return image with no effects

	public Image getImage(int row) {
		return getImage(row, -1);
	}


	/**
	 * Effect -1 gives the plain image. Effects 0-5 replace white with effectFilter[effect], and
	 * SELECTED_EFFECT tints instead. Each variant is built once and cached at row*7+effect, so row
	 * 13 effect 4 sits at 95.
	 */
	public Image getImage(int row, int effect) {
		Image 	image=null;
		Image[] list= (effect<0 ? imageList : effectsList);
		boolean blue= (effect==SELECTED_EFFECT);
		int end= (effect<0 ? row : (row*(SELECTED_EFFECT+1) + effect) );

		if (list[end]!=null) return list[end];
		if (imageList[row]==null) {
			// first, load the plain image

			InputStream is= this.getClass().getResourceAsStream(imageFiles[row]);

				if (is!=null) {
					try {
						int tmp=0, len=0;
						while ( (len=is.read(imageBytes, tmp, MAX_BUF-tmp)) != -1) {
							tmp+=len;
						}
						is.close();
						// The shared imageBytes buffer is copied to an exact-size array because
						// the next load reuses it.
						if (tmp>0) {
						    byte [] imgBytes = new byte[tmp];
						    byteCopy(imageBytes, 0, imgBytes, 0, tmp);
							image=appToolkit.createImage(imgBytes);
						}
					} catch (IOException ex) {
						System.out.print(new StringBuffer("Unable to load image file '").append(imageFiles[row]).append("':").append(ex).append("\n").toString());
					}
				} else {
					// An image not found in the jar is loaded by path relative to the working
					// directory.
					image=appToolkit.getImage(new StringBuffer("./").append(imageFiles[row]).toString());
				}
			imageList[row]=image;
		}
		if (imageList[row]!=null && (list[end]==null)) {
			// The shared filter is reconfigured for each variant.
			if (blue) {
				filter.setBlue();
			} else filter.setFilter(effect);

			image = this.createImage(new FilteredImageSource(imageList[row].getSource(), filter) );
			list[end]=image;
		}
        return list[end];
	}


	// return image that matches string.  Slow, but who cares?

	public Image getImage(String path) {
		int row;
		for (row=imageFiles.length-1; row>=0 && path.equals(imageFiles[row])==false; --row) ;
		return (row>=0 ? getImage(row, -1) : null);
	}


	// Read another chunk of the GDB, which will contain all added users

	private void getNextGDBlock(Switch sw, int seq) {
		// Read request of type 5 for 8192 bytes at byte offset seq.
		UtilMsg msg = new UtilMsg((byte)24, 12);
		byte[] data= msg.getMsgData();
		data[0x10]= 5;
		data[0x11]= PW_GDB;
		UtilMsg.encodeShort(8192, data, 0x14);   // requested block size
    	UtilMsg.encodeInt(seq, data, 0x18);	// offset into GDB
    	msg.queueMsg(sw, this);
	}


		// Get the named option, if specified from either jar or textfile

		public String getOption(String name) {
	   		int beginNdx, endNdx, len, read;

	   		// The options file is read once, from the jar or else from the working directory. When
	   		// neither has content the buffer stays null and every call tries again.
	   		if (OptionsBuffer==null) {

				try {
	                len=0;
					InputStream is = this.getClass().getResourceAsStream(OptFile);
					byte [] tmpBuf=new byte[MAX_BUF];
					if (is!=null) {
						while ( (read=is.read(tmpBuf, len, MAX_BUF-len))!=-1) { len+= read; }
					} else  {
						FileInputStream fis = new FileInputStream(OptFile);
						while ( (read=fis.read(tmpBuf, len, MAX_BUF-len))!=-1) { len+= read; }
					}
					if (len>0) OptionsBuffer=new String(tmpBuf, 0, len);
				} catch (Exception fnf) { return null; }
			}

			if (OptionsBuffer!=null) {
				// The name is found anywhere in the buffer, so its first occurrence wins, even
				// inside a longer name. The value starts one character past the name and stops
				// before the character preceding the newline: "Title=abc\r\n" gives "abc". A last
				// line without a newline runs to the end.
				beginNdx= OptionsBuffer.indexOf(name);
				if (beginNdx != -1) {
	 	        	endNdx  = OptionsBuffer.indexOf("\n", beginNdx);
	   	   		    endNdx--;
	   	   		     if (endNdx<0) endNdx= OptionsBuffer.length();
	    		    return OptionsBuffer.substring(beginNdx+name.length()+1, endNdx);
				   }
			}
			return null;
		}


		// Return value for given option; null is false returned, anything else is true.

		public boolean getOptionValue(String name) {
			// Checks presence only, so "NoZone=0" still counts as true.
			return(getOption(name)!=null);
		}

		public String getStatusText() {
			return statusPanel.getText();
		}


	// Return index into listTopology[] that corresponds to the incoming top.

	public int getTopologyIndex(Topology top) {
		for (int i=0; i<listTopology.length; ++i) {
			if (listTopology[i]==top) return i;
		}
		// -999 means not found; callers test for a negative index.
		return  -999;
	}

	// Name of the topology, taken from its fabric-net switch.

	public String getTopologyName(Topology top) {
		if (fabrics==null) return "";
		Switch sw= top.getFabricNetSwitch();
		return (sw!=null? sw.getName() : "");
	}


	// Returns the i'th user from internal memory

	public User getUserByIndex(int id) {
		// Users are fixed 240-byte records, so id 2 spans bytes 480-719. A list shorter than the
		// record's end returns null, which is how every user loop stops.
		int ndx= id*240;
		byte[] tmp= new byte[240];

		if (userList==null || (ndx+240)>userList.length ) return null;
		byteCopy(userList, ndx, tmp, 0, 240);
		User user= new User();
		user.deserialize(tmp);
		return user;
	}

	  // Return the vendor selected in the options file.

    public int getVendor() {
 	  return vendor;
    }

   /****************** End Utilities **************************/

   public void goDirectlyToFabricScreen( ) {
	 showZoomedPanel( fabrics );
   }

	// Do one-time initialization for this applet

  	public void init() {
		if (initialized) return;
		initialized= true;
		try {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
  			PolicyEngine.assertPermission(0);

		    fileSep= System.getProperty("file.separator");
    		defDir=  getOption("DefaultDirectory");

    		// Without a DefaultDirectory option, files live under user.home/.Webgui/. For the
    		// vendor matching VENDOR_SUN, the ssPath property is used instead when it is set.
    		if (defDir==null) {
				String vendorOption = getOption("Vendor");
				if (vendorOption!=null && vendorOption.toLowerCase().equals("sun")) {
    				String tmp = System.getProperty("ssPath");
    				if (tmp == null)
	            		defDir=new StringBuffer(String.valueOf(System.getProperty("user.home"))).append(fileSep).append(".Webgui").append(fileSep).toString();
	            	else
						defDir=new StringBuffer(tmp).append(fileSep).toString();
				} else 	defDir=new StringBuffer(String.valueOf(System.getProperty("user.home"))).append(fileSep).append(".Webgui").append(fileSep).toString();

            }

            fileDlgDef=defDir;	// default dir for dialog

      		File f = new File(defDir);
      		// The directory must exist before writeLog opens the log in it.
      		f.mkdirs();
			writeLog( startupStr );

		} catch (Exception e) { System.out.println(e.toString()); }


		try {
	    	// Get base URL for relative file loading
	    	appURL= getCodeBase();
		} catch (Exception e) {
	    	appURL = null;
		}

 		vendor= VENDOR_UNKNOWN;

 		String vendorName,
 			   dataString;

 		// Only one fabric row is used; listTopology gets LIST_ROWS+1 slots.
 		LIST_ROWS= 1;

 		try {
			vendorName  = getOption("Vendor");

			if (vendorName != null) {
				if (vendorName.toLowerCase().equals("sun"))
					vendor= VENDOR_SUN;
				else if (vendorName.toLowerCase().equals("emc"))
					vendor= VENDOR_EMC;

				if (vendor!=VENDOR_SUN)
					System.out.println("Vendor specific options enabled for "+vendorName);
		 		else {
					writeLog("Vendor specific options enabled for "+vendorName);
					System.out.println("Log file is " + defDir + "Weblog.gui");
		 		}
			} else System.out.println("No vendor specific options enabled");

 		} catch (Exception e) { System.out.println(e.toString()); }


  		listTopology = new Topology[LIST_ROWS+1];	// last row control objects

		for (int i=0; i<fileMenuItems.length; ++i) {
			if (i==3 || i==4) {
	  		    fileMenu.addSeparator();
			}
			fileMenu.add(fileMenuItems[i]);
			fileMenuItems[i].addActionListener(this);
	    }

		for (int i=0; i<editMenuItems.length; ++i) {
		  editMenu.add(editMenuItems[i]);
		  editMenuItems[i].addActionListener(this);
		}

		for (int i=0; i<viewMenuItems.length; ++i) {
		  viewMenu.add(viewMenuItems[i]);
		  viewMenuItems[i].addActionListener(this);
		}


		dataString= getOption("UtilityName");
		helpMenuItems[0]= new MenuItem(new StringBuffer("About ").append(dataString==null ? guiTitle : dataString).toString());
		helpMenuItems[1]= new MenuItem(new StringBuffer(dataString==null ? guiTitle : dataString).append(" Online Help").toString());

		for (int i=0; i<helpMenuItems.length; ++i) {
		  helpMenu.add(helpMenuItems[i]);
		  helpMenuItems[i].addActionListener(this);
		}

	    viewMenu.addSeparator();

		appToolkit = Toolkit.getDefaultToolkit();
		centerScreen = appToolkit.getScreenSize();

		// Dialogs are placed at 2/5 of the screen size, so 1024x768 gives (409, 307).
		centerScreen.width=centerScreen.width*2/5;
		centerScreen.height=centerScreen.height*2/5;

 	 	menuBar.add(fileMenu);
		menuBar.add(editMenu);
 	 	menuBar.add(viewMenu);
 	 	menuBar.add(specialMenu);
 	 	menuBar.add(helpMenu);
 	 	if (getVendor()==VENDOR_SUN) {mainFrame.setTitle("SANsurfer");}
 	 	mainFrame.setMenuBar(menuBar);

 	 	// NoZone drops the Zoning button (index 4). The other buttons keep their index as id, and
 	 	// button i uses image IMG_BACKBUTTON+i.
 	 	boolean removeZoning= getOptionValue("NoZone");
 	 	int tmpLen= removeZoning ? toolLabel.length-1 : toolLabel.length;
      	toolBar = new ToolBar(this, tmpLen);

      	// Attach buttons to toolbar, leaving out Zoning if disabled

		for (int i=0; i<toolLabel.length; ++i) {
			if (i!=4 || !removeZoning) toolBar.addButton( getImage(i+IMG_BACKBUTTON), toolLabel[i], i );
	    }

		mainFrame.setBackground(Color.lightGray);
		mainFrame.add(toolBar, BorderLayout.NORTH);
		mainFrame.addWindowListener(this);
		mainFrame.addComponentListener( this );

		if (getVendor()==VENDOR_SUN) statusPanel = new TextArea("",2,10,TextArea.SCROLLBARS_NONE);
			statusPanel.setEditable(false);
			statusPanel.setFont(smallFont);
		mainFrame.add(statusPanel, BorderLayout.SOUTH);

		fabrics=null;
		bgndThread = null;

		guiAdmin=  new Admin(this);
		guiMail=   new Mail(guiAdmin);

	    appRunning=false;
    }


	// return true if test to see whether the current user is at super-user level.
	// Optionally, print warning.

	public boolean isSuperUser(boolean output) {
	     if (login.privileges!=2) {
	     	if (output) showMsg(guestErr, MSG_ERROR);
	     	return false;
	     }
	     return true;
	}


	// Don't care about these events, taken care of by actionPerformed

   	public void keyPressed(KeyEvent event) {
   	}


   	public void keyReleased(KeyEvent event) {
   	}


  	public void keyTyped(KeyEvent event) {
    	// Any key except Tab on the OK button closes the login dialog; Tab still moves focus.
    	if (event.getSource()==bPassOk && event.getKeyChar()!= '\t')
    		passDialog.setVisible(false);
  	}


		// Load the indicated fabric, or default if none is specified

		public boolean loadAll(String fName) {
			FileInputStream  is=null;
			ObjectInputStream ois;
			Topology          topology;
			String			  dataString, fileName;
			int numFabrics;
			int			      recRate;

            if (login!=null) fileName= login.fabricFile;
	    	else			 fileName= defaultFab;

			fileName= (fName==null ? fileName : fName);

			// A name without ".fab" gets it, and a name without a file separator goes into defDir,
			// so "lab" becomes defDir + "lab.fab".
			if (!fileName.endsWith(".fab")) fileName+= ".fab";
			if (fileName.indexOf(fileSep)<0) fileName= new StringBuffer(String.valueOf(defDir)).append(fileName).toString();

			lastFile = fileName ;

		    try {
				PrivilegeManager.enablePrivilege("UniversalPropertyRead");
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
  				PolicyEngine.assertPermission(0);

		    	is = new FileInputStream(fileName);
	    		ois= new ObjectInputStream(is);

	    		showStatus(new String(new StringBuffer("Loading fabrics: ").append(fileName).toString()), Color.white);
				// The current fabrics are cleared before reading. On any error they are cleared
				// again and the load reports failure.
				fabrics.clearAll();

				// password file support

				for (int i=0; i<guiAdmin.tfAdm.length; ++i) {
					guiAdmin.tfAdm[i].setText( (String)ois.readObject() );
				}
				guiAdmin.clearUserList();
				numFabrics= ois.readInt();
				for (int i=0; i<numFabrics; ++i) {
					guiAdmin.deserialize((String)ois.readObject(), (String)ois.readObject(), ois.readInt());
				}

			   	numFabrics  = ois.readInt();
			   	for (int i=0; i<numFabrics; ++i) {

			   		// Read ip address, then create a topology/switch object for the ip address
			   		dataString= (String)ois.readObject();
			   		recRate=   ois.readInt();

						listTopology[i]= new Topology(this);

			   		listTopology[i].setSourceIpAddrs(dataString);
			   		// Each stored address becomes a new topology at the same index as its fabric
			   		// entry.
			   		getAppTopology(i).addSwitch(16777213,  getAddrByName(dataString) );
			   		fabrics.deserialize(dataString, recRate);
			   	}

		    	ois.close();
			    if (fileName!=null && login!=null) login.fabricFile=fileName;
	   		} catch (Exception es) {
	   			if (is!=null) try { is.close(); } catch (IOException ec) {}
	       	    showMsg( new StringBuffer(readError).append(fileName).toString(), MSG_ERROR);
				fabrics.clearAll();
				return false;
		    }
		    // check the added IP address only on the first load
		    if ( getVendor()==VENDOR_SUN && firstTime && addip != null) {
				fabrics.checkForIPAddress();
				firstTime= false;
		    }
		    showStatus(new String("Load complete"), Color.white);
			fabrics.postDeserialize();

			// Only the first topology's layout is requested here; its reply chain fills topoData
			// and deserializes it.
			if ( (topology= getAppTopology(0))!=null) loadFabricLayout( topology.getFabricNetSwitch(), -1 );
			return true;
		}


	// Read the stored fabric layout from the switch; sequence -1 requests the file header

	public void loadFabricLayout(Switch sw, int sequence) {
		if (sw==null) return;

		// The sequence is a byte offset; -1 asks for the header giving the file name and size.
		if (sequence==-1) {
			UtilMsg msg = new UtilMsg((byte)24, 12);
			byte[] data= msg.getMsgData();
			data[0x10]= 4;
			data[0x11]= TOPO_GDB;
			UtilMsg.encodeShort(64, data, 0x14);
    		UtilMsg.encodeInt(0, data, 0x18);
    		msg.queueMsg(sw, this);
		} else {
			UtilMsg msg = new UtilMsg((byte)24, 12);
			byte[] data= msg.getMsgData();
			data[0x10]= 5;
			data[0x11]= TOPO_GDB;
			UtilMsg.encodeShort(8192, data, 0x14);
    		UtilMsg.encodeInt(sequence, data, 0x18);
    		msg.queueMsg(sw, this);
		}
	}

    	// Current user is verified as authentic.  Upon validation, user's fabric is loaded and viewable

  		public boolean loadUser(String _username, String _password) {
 	 		byte[] rec = new byte[240];	// scratch

 	 		// Before switching users, the record of a privileged current login is written back
 	 		// under its name and the list is saved.
 	 		if (login!=null && login.privileges!=0 ) {
  				User user;
  				for (int id=0; (user=getUserByIndex(id))!=null; ++id) {
      				if (user.name.equals(login.name) && !login.isEqual(user)) {
        				saveUserByIndex(user, id);
			  	  		saveUserList(null, appFile);
      			  	}
   				}
  			}

  			User user;
  			for (int id=0; (user=getUserByIndex(id))!=null; ++id) {
					if (user.name.equals(_username) && user.password.equals(_password)) {
						// A matching user whose account expiry has passed is refused. On success
						// the window takes the user's saved size and the user's fabric file is
						// loaded.
						if (user.actExp.after(new Date(System.currentTimeMillis())) ) {
 							login=user;
 							appletSize = new Dimension( login.width, login.height);
 							mainFrame.setSize(appletSize);

 							if (fabrics!=null) {
 					 		    loadAll(user.fabricFile);
                 				showZoomedPanel(fabrics);
                			}
 							return true;
 						}
				}
   			}
    		return false;
 		}


		// Load the user list from the local file; failing that, request it from the switch the applet came from, or the one given on the command line

   		private void loadUserList() {
			userLoading= true;
	  		try {
    			PrivilegeManager.enablePrivilege("UniversalFileAccess");
  				PolicyEngine.assertPermission(0);
	    		RandomAccessFile userFile=  new RandomAccessFile(defDir+appFile, "r");
	    		userList= new byte[(int)userFile.length()];
	    		long len=0, read, tmp= userFile.length();
	    		while (len<tmp) {
	    			if ((read=userFile.read(userList, (int)len, (int)(tmp-len)))<=0) break;
	    			len+= read;
				}
	    		userFile.close();

	    		// The whole file must be read; a short read discards the list.
	    		if (len<tmp) userList= null;
	    		else         userLoaded=true;

    		} catch (Exception e) { userList= null; }

			// Without a local list, the switch at the code base host, or else addip, is asked. An
			// existing topology holding that address is reused as loginTopology.
			if ( !userLoaded && (appURL!=null || addip!=null)) {	// couldn't find file, look for user GDB on the code base or given switch
 				InetAddress appInetAddress= getAddrByName(appURL!=null ? appURL.getHost() : addip );

 				if (appInetAddress!=null) {
 					Switch sw;
 					if ( (loginTopology= locateTopologyByInet(appInetAddress))==null) {
 						loginTopology= new Topology(this);
 						sw= loginTopology.addSwitch(16777213, appInetAddress);
 					} else sw= loginTopology.getFabricNetSwitch();
 					// userGDB makes later saves of the list go to the switch instead of the local
 					// file.
 					userGDB= true;
 					verifySwitchSecurity( sw );
 				}
 			}
		}


		// Try to find a topology that contains a WWN with the selected address

		public static Topology locateTopologyByInet(InetAddress addr) {
			// The login topology is checked first. The list scan stops at the first empty row, so
			// rows must stay packed.
			if (loginTopology!=null && loginTopology.Head!=null && loginTopology.locateByInetAddress(addr)!=null) 
				return loginTopology;
			int row=0;
			while(row<LIST_ROWS && listTopology[row]!=null) {
				if (listTopology[row].locateByInetAddress(addr)!=null)
													return listTopology[row];
				++row;
			}
			return null;
		}


		// Mail the current log

 		public void mailLog() {
 			FileInputStream is=null;
	  		try {
    			PrivilegeManager.enablePrivilege("UniversalFileAccess");
  				PolicyEngine.assertPermission(0);

				// The log stream is closed first so the whole file is read; the next writeLog
				// reopens it for appending. Errors are dropped.
				if (logFile!=null) {
					logFile.close();
					logFile=null;
				}
				File file= new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.gui").toString());
				if (file.exists() && file.length()>0) {

					is= new FileInputStream(file);
					byte [] tmpBuf= new byte[(int)file.length()];

					is.read(tmpBuf);
					String tmp= new String(tmpBuf);
					is.close();
					is= null;

		    		guiMail.sendMail("SANsurfer console", tmp);
				}
    		} catch (Exception e) { if (is!=null) try {is.close(); } catch (Exception e2) {} }
		}


	public void makeApp() {
		isApp = true;
	}


	/**
	 * Hex dump with 4 bytes per line, each line led by a 3-digit offset. Bytes 0A FF at offset 0
	 * give "000:       0a   ff   ". Offsets over 99 are not padded.
	 */
	public synchronized void rawLog(String dataString, byte[] data, int dataLen) {
		String tmpStr= new StringBuffer("\n").append(getDateTimeNow() ).append(dataString).toString();
		dataString= new String();

		if (logFile==null) return;
		try {
			logFile.write(tmpStr.getBytes());
			for (int i=0; i<dataLen; ++i) {
				if ((i%4)==0) {
					dataString= new StringBuffer(dataString).append( (i>99? "" : (i>9? "0" : "00") ) ).append(i).append(":       ").toString();
				}
				tmpStr= new String( (data[i]&255)<16 ? new StringBuffer(dataString).append("0").append(Integer.toHexString((data[i]&255))).append( "   ").toString() :
														   new StringBuffer(dataString).append(Integer.toHexString((data[i]&255))).append( "   ").toString() );

				dataString= new String( (i+1)%4!=0 ? tmpStr : new StringBuffer(tmpStr).append( "\n").toString() );
			}

				if ( dataLen%4==0 && dataLen%8==0) dataString+= "\n";

			logFile.write(dataString.getBytes());

			logFile.flush();
		} catch (Exception e) {
    		System.out.println(new StringBuffer("Exception writing log - ").append(e.toString()).append( "\n").toString() );
		}
	}


	/**
	 * Same as rawLog, but with 8 bytes per line and a millisecond stamp.
	 */
	public synchronized void rawLogMilli(String dataString, byte[] data, int dataLen) {
		String tmpStr= new StringBuffer("\n").append(Long.toString(System.currentTimeMillis()) ).append(" ").append(dataString).append("\n").toString();
		dataString= new String();

		if (logFile==null) return;
		try {
			logFile.write(tmpStr.getBytes());
			for (int i=0; i<dataLen; ++i) {
				if ((i%8)==0) {
					dataString= new StringBuffer(dataString).append( (i>99? "" : (i>9? "0" : "00") ) ).append(i).append(":   ").toString();
				}
				tmpStr= new String( (data[i]&255)<16 ? new StringBuffer(dataString).append("0").append(Integer.toHexString((data[i]&255))).append( "  ").toString() :
														       new StringBuffer(dataString).append(Integer.toHexString((data[i]&255))).append( "  ").toString() );

				dataString= new String( (i+1)%8!=0 ? tmpStr : new StringBuffer(tmpStr).append("\n").toString() );
			}

			if (dataLen%4==0) dataString+= "\n";

			logFile.write(dataString.getBytes());

			logFile.flush();
		} catch (Exception e) {
    		System.out.println(new StringBuffer("Exception writing log - ").append(e.toString()).append( "\n").toString() );
		}
	}



 	 // data is being fed in, used by login to verify the username/password comparison

 	public void receiveResponse(UtilMsg msg) {
		// Handles replies to the GDB transfers this class queues. Command 24 reads from the switch
		// and command 23 writes to it. Byte 0x11 of the reply, or of the request when there is no
		// reply, selects the user list (PW_GDB) or the topology (TOPO_GDB). Byte 0x10 value 4
		// marks a header exchange; any other value marks a data block.
		byte[] resp, send;
		byte id= (byte)0xFF, resCmd;
		int len, offset;
		Switch sw, zSw;

		resCmd= msg.getRspCommand();
		resp= msg.getRecvMsgData();
		send= msg.getMsgData();
		sw=   msg.getSwitch();
		zSw=  ( (loginTopology!=null) ? loginTopology.getFabricNetSwitch() : null );

		if (resp!=null) id= resp[0x11];
		else if (send!=null) id= send[0x11];

		if (resCmd!=(byte)0xFF && !msg.getRspStatusFlag()) {
			if (resCmd==24) {	// any transfer from the switch, always append and fix allocated size

				if (resp[0x10]==4) {
					// Header replies carry the file name at 0x20, its length at 0x14, and the
					// total size at 0x1C.
					String name= UtilMsg.decodeString(resp, 0x20, UtilMsg.decodeUnsignedShort(resp, 0x14));
					int    size = UtilMsg.decodeInt(resp, 0x1C);

					if (id==PW_GDB) {

					   	// Only a non-empty user file from the login switch starts a download. The
					   	// whole list is allocated up front and filled block by block, starting at
					   	// offset 0.
					   	if (name.equals(appFile) && size>0) {
							if (zSw==sw) {
								userList= new byte[size];
								getNextGDBlock(sw, 0);
					   		}
					    } else {
							// A switch without the user file gets one written. If it is the login
							// switch, a default super user is created first so the upload has
							// content.
							if (zSw==sw) createLogin();
							saveUserList(sw, appFile);
						}

					} else if (id==TOPO_GDB) {

						// A layout not named topoTitle, or of no size, is ignored. This is how a
						// layout saved under a blank name is skipped.
						if (!name.equals(topoTitle) || size<=0) return;
						// The stored image is 4 bytes longer than the compressed data, because its
						// first 4 bytes hold the uncompressed size. A size of 1004 gives a
						// 1000-byte topoData.
						sw.topology.topoData = new byte[size-4];
						loadFabricLayout(sw, 0);
					}

				} else {
					// Block replies carry their length at 0x14, their byte offset at 0x18, and the
					// data from 0x20.
					len= UtilMsg.decodeUnsignedShort(resp, 0x14);
					offset= UtilMsg.decodeInt(resp, 0x18);

					if (id==PW_GDB) {
						byteCopy(resp, 0x20, userList, offset, len);
						// Blocks are requested until offset+len covers the list. The last block
						// wakes the thread waiting in verifySwitchSecurity.
						if ((len + offset) < userList.length) getNextGDBlock(sw, offset+len);
						else doLoginWakeup();	// wake the other thread

					} else if (id==TOPO_GDB) {
						Topology top= sw.topology;
						// Offsets count the 4 header bytes. The first block copies len-4 bytes
						// from 0x24 to topoData[0], and a later block at offset 512 lands at
						// topoData[508].
						if (offset == 0) {
							top.topoUncompressedSize = UtilMsg.decodeInt(resp, 0x20);
							byteCopy(resp, 0x24, top.topoData, offset, len-4);
						} else byteCopy(resp, 0x20, top.topoData, offset-4, len );
						// The next request starts at offset+len. Once that reaches
						// topoData.length, the image is deserialized, and the reply's source
						// address picks the switch whose IP is restored.
						if ((len + offset) < top.topoData.length) loadFabricLayout(sw,	offset+len);
						else	deserializeTopology(top, msg.getRspSrcAddr());
					}
				}
			}
			else if (resCmd==23) {	// any transfer to the switch, always append

				// Every write acknowledgement moves its transfer on: user list blocks here,
				// topology chunks through saveFabricLayout.
				if (id==PW_GDB ) {
					if (resp[0x10]==4) {
						// The switch accepted the header, so the upload restarts from offset 0 and
						// sequence 0.
						gdbOffset=0;
						gdbSeq=0;
						saveNextGDBlock(sw, 0);

					} else {
						// Advances by the length the switch reports at 0x1A, not the length sent.
						// No further block is sent once the whole list is acknowledged.
						len= UtilMsg.decodeUnsignedShort(resp, 0x1A);
						gdbSeq++;
						gdbOffset= gdbOffset + len;

						if (gdbOffset < userList.length) {
							saveNextGDBlock(sw, gdbOffset);
						}
					}
				}
				else if (id==TOPO_GDB) saveFabricLayout(sw);
			}
		} else {
			if (id==PW_GDB) {
				// A failed read of the user list from the login switch leaves no accounts to log
				// in with, so the applet stops.
				if (msg.getCommand()==24 && zSw==sw) {
					showStatus(noAcnts, Color.red);
					stop();
				}
			} else
			if (id==TOPO_GDB) {
				// A failed topology write still counts this switch as finished, so the pending
				// count can reach 0 and the final status is shown.
				if (msg.getCommand()==23) {
					showStatus(new StringBuffer("Could not save topology to switch ").append(sw.getName()).toString(), Color.red);
					switchLeftToSaveTo--;
					switchesThatFailed++;
					if (switchLeftToSaveTo == 0) {
						if (msgDialog!=null) msgDialog.setVisible(false);
						if (switchesThatFailed>0) {
							showStatus(new StringBuffer("Save complete, but failed writing to ").append(switchesThatFailed).append(" switch(s).").toString(), Color.yellow);
							switchesThatFailed= 0;
						}
						else showStatus("Save complete.", Color.green);
					}
				}
			}
		}
 	}


	// set the viewMenu to its defualt state (just as it was in initialization).

    public void resetViewMenu() {
 	   viewMenu.removeAll();

	   for (int i=0; i<viewMenuItems.length; ++i) {
	      viewMenu.add(viewMenuItems[i]);
	   }

	   viewMenu.addSeparator();
    }

	// Save out the .fab file.  GUI code passes in the fileName to write to, null means use the login's fabric file

	public void saveAll(String fName, Topology saveTopology, boolean notify) {
			FileOutputStream   os=null;
			ObjectOutputStream oos, tos;
			String		   fileName;
			String		   adminText;
			ByteArrayOutputStream baos;
			int numFabrics;

    	if (login!=null) fileName= login.fabricFile;
    	else			 fileName= defaultFab;

			fileName= (fName==null ? fileName : fName);

			// Same naming rule as loadAll.
			if (!fileName.endsWith(".fab")) fileName+= ".fab";
			if (fileName.indexOf(fileSep)<0) fileName=new StringBuffer(String.valueOf(defDir)).append(fileName).toString();

			String tmpFileName= new String("__scratch.tmp");

			lastFile = fileName;

		    try {
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
				PrivilegeManager.enablePrivilege("UniversalPropertyRead");
  				PolicyEngine.assertPermission(0);
		    	os= new FileOutputStream(fileName);
		    	baos= new ByteArrayOutputStream();

		    	// Stream layout, read back in this order by loadAll: every tfAdm text, the user
		    	// count, then name, password and level per user, the fabric count, then address
		    	// and rate per fabric, then each topology's racks, links and zones.
		    	oos= new ObjectOutputStream(os);

				// password file support

				for (int i=0; i<guiAdmin.tfAdm.length; ++i) {
					adminText= guiAdmin.tfAdm[i].getText();
					if (adminText==null) adminText= new String();
					oos.writeObject(adminText);
				}

				oos.writeInt(guiAdmin.getUsersCount());

				for (int i=0; i<guiAdmin.getUsersCount(); ++i) {
					oos.writeObject(guiAdmin.getUsername(i));
					oos.writeObject(guiAdmin.getPassword(i));
					oos.writeInt(guiAdmin.getAccessLevel(i));
				}

	    		showStatus(new StringBuffer("Saving fabrics: ").append(fileName).toString(), Color.white);
			   	numFabrics= fabrics.getFabricsSize();
			   	oos.writeInt(numFabrics);

				for (int i=0; i<numFabrics; ++i) {
	            	oos.writeObject(fabrics.ipAddresses[i]);
	            	oos.writeInt(fabrics.recRate[i]);
				}

				Topology top;
				Zone     zone;

				for (int i=0; i<numFabrics; ++i) {
					if (getAppTopology(i)==null) continue;

					top = getAppTopology(i);
					baos.reset();
					// A second stream per topology holds the same racks, links and zones. This
					// copy is compressed and sent to the switches.
					tos=new ObjectOutputStream(baos);

                    oos.writeObject(top.rackList);
                    oos.writeObject(top.linkList);

                    tos.writeObject(top.rackList);
                    tos.writeObject(top.linkList);

                    zone = top.getZone();
                    for (int j=0; j<4; ++j) {
			    	  oos.writeInt(zone.getZoneSize(j));
			    	  tos.writeInt(zone.getZoneSize(j));

			    	  for (int k=0; k<=zone.getZoneSize(j); k++) {
			    	    oos.writeObject(zone.getZoneDesc(j,k));
			    	    tos.writeObject(zone.getZoneDesc(j,k));
			    	  }
					}

                    // Only the requested topology, or every topology when saveTopology is null, is
                    // pushed to its switches.
                    if (top==saveTopology || saveTopology==null) {
                    	tos.close();
                    	byte[] tmp= baos.toByteArray();
                    	// The raw length is kept so the reader can size its buffer before
                    	// inflating.
                    	top.topoUncompressedSize= tmp.length;
                    	baos.reset();
                    	GZIPOutputStream gzs= new GZIPOutputStream(baos);

                    	gzs.write(tmp);	// blocking write
                    	gzs.close();

                    	top.topoData= baos.toByteArray();
                    	// The counters restart for each pushed topology; saveFabricLayout
                    	// increments the pending count as each transfer starts.
                    	switchLeftToSaveTo = 0;
                    	switchesThatFailed = 0;
                    	int sw= 0;
                    	Switch tmpSwitch;

                    	while( (tmpSwitch = top.getSwitchAt(sw))!=null) {
						   	// isS4_2 and isSwitch64 switches are skipped. gdbSeqNo -1 makes
						   	// saveFabricLayout start with the file header.
						   	if (!tmpSwitch.isS4_2() && !(tmpSwitch.isSwitch64()) ) {
						   		tmpSwitch.gdbSeqNo=-1;
						   		saveFabricLayout( tmpSwitch );
						   	}
						   	sw++;
						}
                    }
			    }

		    	oos.close();
		    	os.close();

		    	// A non-zero pending count means switch writes are still running when the dialog
		    	// appears.
		    	if (notify) {
		    		if (switchLeftToSaveTo == 0) {
				    	showMsg(saveComplete, MSG_INFO);
				    } else {
				    	showMsg(saveCompleteAndWait, MSG_INFO);
				    }
				}

				if (fileName!=null && login!=null) login.fabricFile=fileName;
	   		} catch (FileNotFoundException fe) {
           	    	showMsg(readSaveError, MSG_ERROR);
	   		} catch (Exception es) {
	   			if (os!=null) try { os.close(); } catch (IOException ec) {}
           	    	  if (notify) showMsg(readSaveError, MSG_ERROR);
			    	  System.out.print(new StringBuffer("SaveAll error: ").append(es.toString()).append("\n").toString());es.printStackTrace();
		    }
		    // Runs after failures too.
		    fabrics.postDeserialize();
		}


	/**
	 * Sends a topology layout to one switch one step per write acknowledgement. gdbSeqNo -1, set
	 * by saveAll, sends the file header. Each later call sends chunk gdbSeqNo, and when no data is
	 * left the switch is counted as done.
	 */
	private void saveFabricLayout(Switch sw) {
		byte[] refData= sw.topology.topoData;
		int    refLen;
		int    refSeq;

		if (sw.gdbSeqNo == -1 ) {	// transfer just starting
			switchLeftToSaveTo++;
			String gdbTitle;

			// A layout too large for the GDB file is announced under a blank name. Loads ignore
			// any name other than topoTitle, so it will not be read back.
			if (refData.length >= (TOPO_MAX_SIZE-4) ) {
				gdbTitle= nothing;
			}
			else gdbTitle= topoTitle;

			sw.gdbSeqNo=0;
			refLen=gdbTitle.length()+1;
			// The name plus its terminating 0 is padded to a multiple of 4. "Topo_1" gives 7,
			// rounded to 8, for a 24-byte message.
			UtilMsg msg = new UtilMsg((byte)23, 16+((refLen+3)&0xFFFFFC) );
			byte[] data= msg.getMsgData();
			data[0x10]= 4;
			data[0x11]= TOPO_GDB;
			data[0x12]= 0x01;
			UtilMsg.encodeShort(0, data, 0x18);
			UtilMsg.encodeShort(refLen, data, 0x1A);
			UtilMsg.encodeInt(refLen, data, 0x1C);
			UtilMsg.encodeString(gdbTitle, data, 0x20, refLen);

			msg.queueMsg(sw, this);

		} else if (refData!=null) {  // send the next chunk
			// Chunks hold TOPO_GDB_SIZE data bytes each. For 1000 bytes: chunk 0 sends 440 (444
			// with the size word), chunk 1 sends 440, chunk 2 sends 120, and chunk 3 gets length
			// -320, which ends the transfer.
			refSeq= sw.gdbSeqNo*TOPO_GDB_SIZE;
			refLen= MIN(TOPO_GDB_SIZE, refData.length-refSeq);
			if (refSeq==0) refLen += 4;
			if (refLen>0) {
				UtilMsg msg = new UtilMsg((byte)23, 16+refLen );
				byte[] data= msg.getMsgData();
				data[0x10]= 5;
				data[0x11]= TOPO_GDB;
				data[0x12]= sw.gdbSeqNo==0?(byte)0x01:0x00;
				UtilMsg.encodeShort(sw.gdbSeqNo++, data, 0x18);
				UtilMsg.encodeShort(refLen, data, 0x1A);
				// The announced total includes the 4-byte uncompressed size that leads chunk 0,
				// matching the size-4 allocation on load.
				UtilMsg.encodeInt(refData.length+4, data, 0x1C);
				if (refSeq==0) {
					UtilMsg.encodeInt(sw.topology.topoUncompressedSize, data, 0x20);
					byteCopy(refData, refSeq, data, 0x24, refLen-4);
				} else byteCopy(refData, refSeq, data, 0x20, refLen );
				msg.queueMsg(sw, this);

			} else {
				// All chunks are acknowledged. The status is then held 3.5 s so the per-switch
				// message can be read.
				switchLeftToSaveTo--;
				pauseForStatus = true;
				showStatus(new StringBuffer("Saved topology to switch ").append(sw.getName()).toString(), Color.green);
		       if (switchLeftToSaveTo == 0) {	   // all switches complete, try to remove dialog so user does not have to click OK
					if (msgDialog!=null) msgDialog.setVisible(false);
					if (switchesThatFailed>0) {
						showStatus(new StringBuffer("Save complete, but failed writing to ").append(switchesThatFailed).append(" switch(s).").toString(), Color.yellow);
						switchesThatFailed= 0;
					}
					else showStatus("Save complete.", Color.green);
		       }
			}
		}
	}


	/**
	 * Sends the user list block starting at gdbOffset: at most 240 bytes plus a 16-byte header.
	 * The offset parameter only sets the first-block flag. Blocks always go to the login
	 * topology's fabric-net switch, whichever switch acknowledged.
	 */
	private void saveNextGDBlock(Switch sw, int offset) {
		int size= MIN(240, userList.length-offset)+16;
		UtilMsg msg = new UtilMsg((byte)23, size);
		byte[] data= msg.getMsgData();
		data[0x10]= 5;
		data[0x11]= PW_GDB;
		data[0x12]= offset==0?(byte)0x01:0x00;
		UtilMsg.encodeShort(gdbSeq, data, 0x18);
		UtilMsg.encodeShort(size-16, data, 0x1A);

		UtilMsg.encodeInt(userList.length, data, 0x1C);	// total file size

		byteCopy(userList, gdbOffset, data, 0x20, size-16);

		msg.queueMsg(loginTopology.getFabricNetSwitch(), this);
	}


	public void saveUserByIndex(User user, int ndx) {
		int offset= ndx*240;
		// The list grows when ndx is past its end.
		if (offset+240 > userList.length) setUserSize(ndx);
		zeroMemory(userList, offset, 240);
		byteCopy(user.preSerialize(), 0, userList, offset, 240);
	}


	// Call to save the user list.  Switch is optional, defaults to fabric switch

	public void saveUserList(Switch sw, String fileName) {
  		// Local mode writes the whole list to defDir+appFile and drops write errors. Switch mode
  		// sends only the file header; the switch's acknowledgement starts the block upload in
  		// receiveResponse.
  		if (!userGDB) try {
    			PrivilegeManager.enablePrivilege("UniversalFileAccess");
  				PolicyEngine.assertPermission(0);
		    	FileOutputStream userFile=  new FileOutputStream(defDir+appFile);
		    	userFile.write(userList);
		    	userFile.close();
  		} catch (Exception es) {
		} else {
			if (sw==null) sw= loginTopology.getFabricNetSwitch();
			UtilMsg msg = new UtilMsg((byte)23, 24);
			byte[] data= msg.getMsgData();
			data[0x10]= 4;
			data[0x11]= PW_GDB;
			data[0x12]= 0x01;
			UtilMsg.encodeShort(0, data, 0x18);
			UtilMsg.encodeShort(fileName.length()+1, data, 0x1A);
			UtilMsg.encodeInt(fileName.length()+1, data, 0x1C);
			// The 8-byte name field fits appFile's 7 characters plus one, matching the length+1
			// sent at 0x1A and 0x1C.
			UtilMsg.encodeString(fileName, data, 0x20, 8);
			msg.queueMsg(sw, this);
		}
	}


   	public void setFabricOpenMenuEnabled(boolean state) {	   // use this to disable fabric open options in Select Fabric dialog
		fileMenuItems[0].setEnabled(state);
   	}

	public void setMenusEnabled( boolean tf ) {	//  true if you want to enable te menus, false me if you want to disable them
	  	fileMenu.setEnabled( tf);
		editMenu.setEnabled( tf);
	 	viewMenu.setEnabled( tf);
 	 	specialMenu.setEnabled( tf);
 	 	helpMenu.setEnabled( tf);
	}

	// Adjust array size

	public void setUserSize(int size) {
 	  // Makes room for records 0 through size, so size 3 gives 960 bytes. Leading bytes are kept;
 	  // a smaller size cuts later records.
 	  size= (size+1)*240;

 	  if (size!=userList.length) {
	    	byte[] tmp= new byte[size];
	    	size= MIN(size, userList.length);
	    	byteCopy(userList, 0, tmp, 0, size);
	    	userList= tmp;
 	  }
	}


	public void showBypassPanel(Container current, Container panel) {
		if (current==null || panel==null || !appRunning) return;
		toggleToolbar(false);
		currentPanel.screenActive(null, false);
		mainFrame.remove((Container)currentPanel);
		mainFrame.invalidate();
		mainFrame.add(panel, BorderLayout.CENTER);
		mainFrame.validate();
		currentPanel = (DisplayPanel)panel;
		// The new panel receives `current`, not the panel it replaces.
		currentPanel.screenActive(current, true);
		mainFrame.repaint();
   	}


	public int showMsg(String msg, int type) {

	   	String tmp;
	   	int i , beginNdx, nlnIndex ;

		// showMsgInUse is shared by all dialog methods. A second caller sleeps in random steps
		// under 1 s until the first dialog closes.
		while (showMsgInUse) {	// avoid recursive dialog bring-up
			try {
				Thread.sleep((int)(1000*Math.random()));
			} catch (Throwable e) {}
		}

		showMsgInUse= true;

	   	// msgPane is null on first use and after getFabricConfigSelection, which replaces
	   	// msgDialog. The dialog and its buttons are then rebuilt on mainFrame.
	   	if (msgPane==null) {
			msgPane= mainFrame;

		    msgDialog=new Dialog(msgPane, "Message", true);
		    bOk= new Button("OK");
		    bOk.addActionListener(this);
		    bCancel= new Button("Cancel");
		    bCancel.addActionListener(this);
		    bYes= new Button("Yes");
		    bYes.addActionListener(this);
		    bNo= new Button("No");
		    bNo.addActionListener(this);

		    msgDialog.setLayout(new GridBagLayout() );
		    paneMsgs= new Label[10];
		    for(int ii = 0; ii < 10; ii++) {
		       paneMsgs[ii] = new Label();
		       paneMsgs[ii].setFont(boldFont);
		    }
	   	}

	    // Splits on '\n' into at most 10 label lines. An empty line ends the text, so "A\n\nB"
	    // shows only "A".
	    i=0; nlnIndex=0; beginNdx = 0;
	    while (i<10 && beginNdx != -1) {
		    beginNdx  = msg.indexOf('\n', nlnIndex);
		    if(beginNdx == -1)
			    tmp  = msg.substring(nlnIndex);
		    else
			    tmp  = msg.substring(nlnIndex, beginNdx);
           	if(tmp.length() > 0) {
               	paneMsgs[i].setText(tmp);
		    }
		    else
			    break;
	   		nlnIndex= beginNdx+1;
		    i++;
	    }
        // A dialog already on screen is left alone and 0 is returned.
        if (msgDialog.isVisible()) {
	    	showMsgInUse = false;
            return 0;
	    }

	    msgDialog.removeAll();
	    for(int ii = 0; ii < i ; ii++) {
		    msgDialog.add( paneMsgs[ii],
			            new GridBagConstraints(0,
			                                    ii,
			                                    4,
			                                    1,
			                                    0,
			                                    0,
			                                    GridBagConstraints.NORTH,
			                                    GridBagConstraints.NONE,
			                                    new Insets(ii==0 ? 10 : 0,
			                                               10,
			                                               0,
			                                               10),
			                                    0,0)
			                                );

	    }

		// MSG_YNC shows Yes and No only. A type other than ERROR, INFO or YNC gets no button.
		switch(type) {
		      case MSG_ERROR:
		      case MSG_INFO:
			      msgDialog.add(bOk,
			    		        new GridBagConstraints(1,
			    							            i+1,
			    							            1,
			    							            1,
			    							            0,
			    							            0,
			    							            GridBagConstraints.NORTH,
			    							            GridBagConstraints.NONE,
			    							            new Insets(20,40,20,0),
			    							            40,0)
			    							        );
			      break;
		      case MSG_YNC:
			      msgDialog.add(bYes,
			    		        new GridBagConstraints(1,
			    							            i+1,
			    							            1,
			    							            1,
			    							            0,
			    							            0,
			    							            GridBagConstraints.NORTH,
			    							            GridBagConstraints.HORIZONTAL,
			    							            new Insets(20,30,20,0),
			    							            30,0)
			    							        );

			      msgDialog.add(bNo,
			    		        new GridBagConstraints(2,
			    							            i+1,
			    							            1,
			    							            1,
			    							            0,
			    							            0,
			    							            GridBagConstraints.NORTH,
			    							            GridBagConstraints.HORIZONTAL,
			    							            new Insets(20,30,20,0),
			    							            35,0)
			    							        );
			      break;
	     }

         if (getVendor()!=VENDOR_SUN && type == MSG_ERROR)
 			  appToolkit.beep();

         msgDialog.setLocation(centerScreen.width, centerScreen.height);
	     msgDialog.pack();

	     msgDialog.setModal(true);

	     // The modal show blocks until a button in actionPerformed hides the dialog, so msgStatus
	     // then holds that button's result.
	     msgDialog.show();

	     mainFrame.requestFocus();
	     showMsgInUse = false;
	     return msgStatus;
	}



// same as showMsg() but there's one more widget: a checkbox for saving to NVM
	public int showMsgWithCB(String msg, String cbMessage, int type, boolean defaultState) {
	   	String tmp;
	   	int i , beginNdx, nlnIndex;

	   	// Cleared first so a call that returns early reports false.
	   	msgCheckBoxState = false;	//initialize the global variable

		while (showMsgInUse) {	// avoid recursive dialog bring-up
			try {
				Thread.sleep((int)(1000*Math.random()));
			} catch (Throwable e) {}
		}

		showMsgInUse= true;

	   	if (msgPaneWCB==null) {
			msgPaneWCB= mainFrame;

		    msgDialogWCB=new Dialog(msgPaneWCB, "Message", true);
		    bOkWCB = new Button("OK");
		    bOkWCB.addActionListener(this);
		    bCancelWCB = new Button("Cancel");
		    bCancelWCB.addActionListener(this);
		    bYesWCB = new Button("Yes");
		    bYesWCB.addActionListener(this);
		    bNoWCB = new Button("No");
		    bNoWCB.addActionListener(this);

		    msgDialogWCB.setLayout(new GridBagLayout() );
		    paneMsgsWCB = new Label[10];
		    bSaveToNVM = new Checkbox(cbMessage);
			bSaveToNVM.setState(defaultState);
		    for(int ii = 0; ii < 10; ii++) {
		       paneMsgsWCB[ii] = new Label();
		       paneMsgsWCB[ii].setFont(boldFont);
		    }
	   	}
	   	else {
			// The checkbox keeps the label from its first creation; later calls only reset its
			// state.
			bSaveToNVM.setState(defaultState);
	   	}

	    i=0; nlnIndex=0; beginNdx = 0;
	    while (i<10 && beginNdx != -1) {
		    beginNdx  = msg.indexOf('\n', nlnIndex);
		    if(beginNdx == -1)
			    tmp  = msg.substring(nlnIndex);
		    else
			    tmp  = msg.substring(nlnIndex, beginNdx);
           	if(tmp.length() > 0) {
               	paneMsgsWCB[i].setText(tmp);
		    }
		    else
			    break;
	   		nlnIndex= beginNdx+1;
		    i++;
	    }
        if (msgDialogWCB.isVisible()) {
	    	showMsgInUse = false;
            return 0;
	    }

	    msgDialogWCB.removeAll();
	    for(int ii = 0; ii < i ; ii++) {
		    msgDialogWCB.add(paneMsgsWCB[ii],
			            new GridBagConstraints(0,
			                                    ii,
			                                    4,
			                                    1,
			                                    0,
			                                    0,
			                                    GridBagConstraints.NORTH,
			                                    GridBagConstraints.NONE,
			                                    new Insets(ii==0 ? 10 : 0,
			                                               10,
			                                               0,
			                                               10),
			                                    0,0)
			                                );

	    }

		switch(type) {
		      case MSG_ERROR:
		      case MSG_INFO:
			      msgDialogWCB.add(bOkWCB,
			    		        new GridBagConstraints(1,
			    							            i+1,
			    							            1,
			    							            1,
			    							            0,
			    							            0,
			    							            GridBagConstraints.NORTH,
			    							            GridBagConstraints.NONE,
			    							            new Insets(20,40,20,0),
			    							            40,0)
			    							        );
			      break;
		      case MSG_YNC:

			      msgDialogWCB.add(bSaveToNVM,
			               new GridBagConstraints(1,
                                            i+1,
                                            0,
                                            1,
                                            0,
                                            0,
                                            GridBagConstraints.NORTH,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(20,30,20,0),
                                            0,0)
                                        );


			      msgDialogWCB.add(bYesWCB,
			    		        new GridBagConstraints(1,
			    							            i+2,
			    							            1,
			    							            1,
			    							            0,
			    							            0,
			    							            GridBagConstraints.NORTH,
			    							            GridBagConstraints.HORIZONTAL,
			    							            new Insets(20,30,20,0),
			    							            30,0)
			    							        );

			      msgDialogWCB.add(bNoWCB,
			    		        new GridBagConstraints(2,
			    							            i+2,
			    							            1,
			    							            1,
			    							            0,
			    							            0,
			    							            GridBagConstraints.NORTH,
			    							            GridBagConstraints.HORIZONTAL,
			    							            new Insets(20,30,20,0),
			    							            35,0)
			    							        );
			      break;
	     }

         if (getVendor()!=VENDOR_SUN && type == MSG_ERROR)
 			  appToolkit.beep();

         msgDialogWCB.setLocation(centerScreen.width, centerScreen.height);
	     msgDialogWCB.pack();
	     msgDialogWCB.setModal(true);
	     msgDialogWCB.show();

	     mainFrame.requestFocus();

	     // Read after the modal dialog closes, whichever button closed it.
	     msgCheckBoxState = bSaveToNVM.getState();
	     showMsgInUse = false;
	     return msgStatusWCB;
	}

	public void showPreviousPanel(Container panel) {
		if (panel==null || !appRunning) return;

		toggleToolbar(false);
		currentPanel.screenActive(null, false);

		if (currentPanel!=null)
							mainFrame.remove((Container)currentPanel);

		mainFrame.add(panel, BorderLayout.CENTER);

		currentPanel = (DisplayPanel)panel;
		mainFrame.validate();
		currentPanel.screenActive(null, true);
   	}

	public void showStatus(String message, Color panelColor) {

		// wait until any other thread has finished updating the status line

		while (statusInUse)	{}

		// A null message goes straight to the text area without taking statusInUse.
		if (message == null) {
			statusPanel.setText(message);
			return;
		}

		statusInUse= true;

		// For VENDOR_SUN the text is black on any background except black.
		if (getVendor()==VENDOR_SUN) {
			if (panelColor!=Color.black) statusPanel.setForeground(Color.black);
			else						 statusPanel.setForeground(Color.white);
		}

		statusPanel.setBackground(panelColor);
      	if (panelColor==Color.red || panelColor==Color.green) appToolkit.beep();

		// Cyan messages update the status line only, not the toolbar description.
		if (panelColor!=Color.cyan) toolBar.setDescription(message);
       	statusPanel.setText(message);

       	// Sleeps the calling thread 3.5 s with statusInUse held, so other status updates wait too.
       	// The flag applies to one message only.
       	if (pauseForStatus)	{				// keep the status visible for a while before the next update
			try { Thread.sleep(3500); } catch(Throwable nte) {}
            pauseForStatus = false;
		}

        statusInUse = false;
   }



	public void showZoomedPanel(Container panel) {
		// Ignored before start and when the panel is already current. The old panel is passed to
		// the new one's screenActive.
		if (panel==null || !appRunning || panel==currentPanel) return;

		mainFrame.invalidate();
		toggleToolbar(false);

		currentPanel.screenActive(null, false);

		Container tmp= (Container)currentPanel;

		if (tmp!=null) mainFrame.remove(tmp);

		mainFrame.add(panel, BorderLayout.CENTER);
		currentPanel = (DisplayPanel)panel;

		mainFrame.validate();
		currentPanel.screenActive(tmp, true);
		mainFrame.repaint();
	}

   	public void start() {
    	// A second start while running does nothing. The threads start before the login, which
    	// blocks until a login succeeds or Exit is pressed.
    	if (appRunning) return;
    	appRunning=true;
	   	userGDB    = false;
	   	userLoaded = false;
	   	userLoading= false;

	   	bgndThread = new AppThread(this);	// start the automata
		bgndThread.start();
      	pollThread = new PollingThread(this);
	   	pollThread.start();

		mainFrame.setVisible(false);
    	cancelLogin=false;

    	while(true) {
 	   		if (userLogin() || cancelLogin) break;
    	}

    	if (cancelLogin) { stop(); return; }
    	mainFrame.setSize(appletSize);

       // always start on Selected Fabric screen

    	if (fabrics==null) {
			fabrics = new Fabrics(this);
	 		mainFrame.add(fabrics, BorderLayout.CENTER);
            currentPanel = fabrics;
            fabrics.screenActive(null, true);
            loadAll(login.fabricFile);
		} else {
				showZoomedPanel(fabrics);
		}

    	mainFrame.show();
	}


  	public void stop() {
			// Repeated calls do nothing. The VM exits only when makeApp marked this as an
			// application.
			if (!appRunning) return;
			appRunning=false;

		if (mainFrame!=null) mainFrame.setVisible(false);

		if (bgndThread!=null) {
			bgndThread.haltAppThread();
			bgndThread=null;
		}

		if (pollThread!=null) {
			pollThread.haltThread();
			pollThread=null;
		}
		if (isApp) System.exit(0);
 	}

 	public void tempClearTopology(Topology top) {
 			top.clearFabric();
 			saveAll(null, top, false);
 	}


		// Turn all toolbar buttons on/off.

		public void toggleToolbar(boolean tf) {
			for (int i=0; i<=BUTTON_LAST; ++i) {
				if (tf) toolBar.setButtonEnabled(i, true, null);
				else	toolBar.setButtonEnabled(i, false, null);
			}
		}

	public void truncateTextArea( TextArea ta, String data ) {
		ta.append( data );
		// Once the text passes 20000 characters, the first 3000 are replaced by "truncated\n".
		if ( ta.getText().length() > BUG_MAX_TEXT_LEN )
			ta.replaceRange( "truncated\n", 0, BUG_TRUNK_LEN);
	}


   	public boolean userLogin() {

   		// The dialog is built once and reused; each attempt clears only the password.
   		if (passFrame==null) {
			passFrame= new Frame();
			passDialog=new Dialog(passFrame, "User Login", true);
			pwLogo = new PasswordLogo(this, IMG_LOGO);
		    lVersion = new Label(smVersion);
		    lVersion1 = new Label(smVersion1);
		    lVersion2 = new Label(smVersion2);
		    if (getVendor()!=VENDOR_SUN)
				passDialog.setSize(new Dimension(MSG_WIDTH, MSG_HEIGHT));
			else
		        passDialog.setSize(new Dimension(MSG_WIDTH_SUN,  MSG_HEIGHT_SUN));

		    tfPassName=new TextField();
		    tfPassword=new TextField();
		    tfPassword.setEchoChar('*');
		    lUserName= new Label("Username");
		    lUserName.setForeground(Color.black);
		    lPassword= new Label("Password");
		    lPassword.setForeground(Color.black);
		    bPassOk=   new Button("OK");
		    bPassCancel= new Button("   Exit   ");

		    passDialog.setLayout(new GridBagLayout() );
		    passDialog.add(pwLogo,
		    		       new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
		    		    		                   GridBagConstraints.NORTH,
		    		    		                   GridBagConstraints.BOTH,
		    		    		                   new Insets(0,10,0,0),
		    		                               0,0));

		    if (getVendor()!=VENDOR_SUN)
		    passDialog.add(lVersion,
			                 new GridBagConstraints(1, 1, 1, 1, 0, 0,
		    		    		          GridBagConstraints.EAST,
		    		    		          GridBagConstraints.NONE,
		    		    		          new Insets(0,0,0,0),
			                              0,0));
		    else {
		    passDialog.add(lVersion1,
			                 new GridBagConstraints(1, 1, 1, 1, 0, 0,
		    		    		          GridBagConstraints.EAST,
		    		    		          GridBagConstraints.NONE,
		    		    		          new Insets(0,0,0,0),
			                              0,0));
		     passDialog.add(lVersion2,
			                 new GridBagConstraints(1, 1, 1, 1, 0, 0,
		    		    		          GridBagConstraints.EAST,
		    		    		          GridBagConstraints.NONE,
		    		    		          new Insets(35,0,0,0),
			                              0,0));
		    }
		    passDialog.add(lUserName,
		    		       new GridBagConstraints(0, 2, 1, 1, 0, 0,
		    		    		          GridBagConstraints.WEST,
		    		    		          GridBagConstraints.NONE,
		    		    		          new Insets(20,10,0,0),
		    		                      0,0));

		    passDialog.add(tfPassName,
		    		       new GridBagConstraints(1, 2, 2, 1, 1, 0,
		    		    		          GridBagConstraints.WEST,
		    		    		          GridBagConstraints.HORIZONTAL,
		    		    		          new Insets(20,0,0,10),
		    		                      150,0));

		    passDialog.add(lPassword,
		    		       new GridBagConstraints(0, 3, 1, 1, 0, 0,
		    		    		          GridBagConstraints.WEST,
		    		    		          GridBagConstraints.NONE,
		    		    		          new Insets(0,10,0,0),
		    		                      0,0));

		    passDialog.add(tfPassword,
  		    		       new GridBagConstraints(1, 3, 2, 1, 1, 0,
		    		    		          GridBagConstraints.WEST,
		    		    		          GridBagConstraints.HORIZONTAL,
		    		    		          new Insets(0,0,0,10),
		    		                      150,0));

		    passDialog.add(bPassOk,
		    		       new GridBagConstraints(0, 4, 1, 1, .5, 0,
		    		    		          GridBagConstraints.WEST,
		    		    		          GridBagConstraints.NONE,
		    		    		          new Insets(20,60,25,0),
		                                  25,0));

		    passDialog.add(bPassCancel,
		    		       new GridBagConstraints(1, 4, 1, 1, .5, 0,
		    		    		          GridBagConstraints.WEST,
		    		    		          GridBagConstraints.NONE,
		    		    		          new Insets(20,30,25,0),
		                                  6,0));

		    passDialog.setLocation(centerScreen.width, centerScreen.height);

		    bPassOk.addKeyListener(this);
			tfPassword.addActionListener( this );
		    bPassOk.addActionListener( this );
		    bPassCancel.addActionListener( this );
		}

		// Retries loading the user list on each attempt until one load succeeds.
		if (!userLoaded)
			loadUserList();

		tfPassword.setText( "");
		passDialog.show();

		// cancelLogin is set by the Exit button while the modal dialog was up.
		if (!cancelLogin) {
		   String password = tfPassword.getText();
		   // Typed passwords are cut to 30 characters before comparing.
		   if (password.length()>30) password=password.substring(0,30);
		   // An expired password is refused before the user becomes the login
		   boolean result =  checkPassword(tfPassName.getText(), password) && loadUser(tfPassName.getText(), password);
		   if (!result ) showMsg("User Login Failed", MSG_ERROR);
			return result;
		}

		return false;
 	}


   // Request the user list header from the switch and wait for the transfer to complete.
    private synchronized void verifySwitchSecurity(Switch loginSwitch) {
	  if (!userGDB) 		return;
      // Each switch is asked for its user list at most once per run.
      if (loginSwitch.pwScanned)  return;

      loginSwitch.pwScanned= true;

      UtilMsg msg = new UtilMsg((byte)24, 12);
      byte[] data= msg.getMsgData();
      data[0x10]= 4;
      data[0x11]= PW_GDB;
      UtilMsg.encodeShort(16, data, 0x14);   // size of payload
      UtilMsg.encodeInt(0, data, 0x18);
      msg.queueMsg(loginSwitch, this);

      // Waits up to MAX_WAIT (5 s) for doLoginWakeup; wait releases this object's lock, which
      // doLoginWakeup needs. On timeout userLoaded stays false, so the next login attempt runs
      // loadUserList again, but this switch is not asked again.
      try {
      	wait(MAX_WAIT);
      } catch (Exception e) {}

    }


  	public void windowActivated(WindowEvent we) {}
	public void windowClosed(WindowEvent we) {}

    public void windowClosing(WindowEvent we) {
	    stop();
	}

 	public void windowDeactivated(WindowEvent we) {
	}
	public void windowDeiconified(WindowEvent we) {}
	public void windowIconified(WindowEvent we) {}
	public void windowOpened(WindowEvent we) {}


	public void writeLog(String fabric) {

		long 		   now=System.currentTimeMillis();
		String         tmpStr= new StringBuffer("\n").append(getDateTimeNow()).append(fabric).append("\n").toString();
		int lastMessage;

		try {
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PolicyEngine.assertPermission(0);
		} catch (Exception e) {
			showStatus(secStatus, Color.red);
			return;
		}

		// On the first write, the date at the start of the existing log becomes its age. An absent
		// or unparsable log counts as started now.
		if (logDate==0) {
			try {
				FileInputStream is = new FileInputStream(new StringBuffer(String.valueOf(defDir)).append("Weblog.gui").toString());
	        	byte [] buf = new byte[19];
		    	is.read(buf);
		    	is.close();

		    	String date= new String(buf).trim();
		    	if ( (lastMessage= date.indexOf(' '))>=0  &&
		    		 (lastMessage= date.indexOf(' ',lastMessage+1))>=0)  date= date.substring(0, lastMessage);

		    	logDate= (new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")).parse(date).getTime();

			} catch (Exception e) {
	    		logDate= now;
			}
		}

		if (logDate+86400000 < now) {   // more than 24 hours old, rename
			try {
		    	if (logFile!=null) logFile.close();
		    	logFile=null;
					logDate= now;
					File file;

					// Keeps three old logs: Weblog.3 is deleted, 2 becomes 3, 1 becomes 2, then
					// the current log becomes Weblog.1. Running from high to low means no rename
					// lands on a file not yet moved.
					for (int z=3; z>0; --z) {
				    	file= new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.").append(z).toString());
				    	if (file.exists()) {
				    		if (z==3) file.delete();
				    		else file.renameTo( new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.").append(z+1).toString()) );
						}
					}
					file= new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.gui").toString());
					if (file.exists()) file.renameTo( new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.1").toString()) );

			} catch (Exception e) {}
    	}

		try {
			// An existing log is appended to. On a write error the stream is dropped and reopened
			// on the next call.
			if (logFile==null) {
				File file= new File(defDir, "Weblog.gui");
				if (file.exists()) {
					logFile= new FileOutputStream(new StringBuffer(String.valueOf(defDir)).append("Weblog.gui").toString(), true);
				} else {
					logFile= new FileOutputStream(file);
				}
			}
			logFile.write(tmpStr.getBytes());
			logFile.flush();
		} catch (Exception e) {
			if (logFile!=null) try {logFile.close(); } catch (Exception e2) {}
			logFile=null;
		}

		// Each line is also passed to the fabrics view.
		if (fabrics!=null) fabrics.logit(tmpStr);
	}


	/**
	 * Same as writeLog, but lines are stamped with raw milliseconds instead of a formatted date.
	 */
	public void writeLogMilli(String fabric) {


		long 		   now=System.currentTimeMillis();
		String         tmpStr= new StringBuffer("\n").append(Long.toString(now) ).append(" ").append(fabric).append("\n").toString();
		int lastMessage;

		try {
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			PolicyEngine.assertPermission(0);
		} catch (Exception e) {
			showStatus(secStatus, Color.red);
			return;
		}

		if (logDate==0) {
			try {
				FileInputStream is = new FileInputStream(new StringBuffer(String.valueOf(defDir)).append("Weblog.gui").toString());
	        	byte [] buf = new byte[19];
		    	is.read(buf);
		    	is.close();

		    	String date= new String(buf).trim();
		    	if ( (lastMessage= date.indexOf(' '))>=0  &&
		    		 (lastMessage= date.indexOf(' ',lastMessage+1))>=0)  date= date.substring(0, lastMessage);

		    	logDate= (new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")).parse(date).getTime();

			} catch (Exception e) {
	    		logDate= now;
			}
		}

		if (logDate+86400000 < now) {   // more than 24 hours old, rename
			try {
		    	if (logFile!=null) logFile.close();
		    	logFile=null;
					logDate= now;
					File file;

					for (int z=3; z>0; --z) {
				    	file= new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.").append(z).toString());
				    	if (file.exists()) {
				    		if (z==3) file.delete();
				    		else file.renameTo( new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.").append(z+1).toString()) );
						}
					}
					file= new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.gui").toString());
					if (file.exists()) file.renameTo( new File(new StringBuffer(String.valueOf(defDir)).append("Weblog.1").toString()) );

			} catch (Exception e) {}
    	}

		try {
			if (logFile==null) {
				File file= new File(defDir, "Weblog.gui");
				if (file.exists()) {
					logFile= new FileOutputStream(new StringBuffer(String.valueOf(defDir)).append("Weblog.gui").toString(), true);
				} else {
					logFile= new FileOutputStream(file);
				}
			}
			logFile.write(tmpStr.getBytes());
			logFile.flush();
		} catch (Exception e) {
			if (logFile!=null) try {logFile.close(); } catch (Exception e2) {}
			logFile=null;
		}

		if (fabrics!=null) fabrics.logit(tmpStr);
	}



	public static  void zeroMemory(byte[] buffer, int offset, int size) {
		for (int i=0; i<size; ++i) buffer[offset+i] = (byte)0;
	}



/*******************************************************
*********************** CLASSES ***********************
********************************************************/


	static class ImageFilter extends RGBImageFilter {
		private final MKIIApp app;

		private int RGBbase;
		private int RGBreplace;

		boolean blueImage;

		public ImageFilter(MKIIApp app) {
			this.app= app;
			// Filters every pixel instead of only the palette of indexed images.
			canFilterIndexColorModel=false;
		}

		/********/

		public int filterRGB(int x, int y, int RGBval) {
			// Fully transparent pixels are made opaque, so a transparent white pixel comes out
			// solid in replace mode. In tint mode black pixels are kept and other pixels get fixed
			// color bits added. In replace mode only pixels exactly matching RGBbase change.
			int alpha= RGBval&0xFF000000;
			int rgb= RGBval&0x00FFFFFF;
			if (alpha==0) alpha=0xFF000000;
			return (blueImage ?

						 rgb==0 ? RGBval : (RGBval | alpha |0x550099) :
											  		(rgb==RGBbase ? alpha | RGBreplace : RGBval) );
		}

		/********/

		public void setBlue() {
			blueImage=true;
		}

		public void setFilter(int RGBreplace) {
			// Takes an effect index, not a color: pure white is replaced with effectFilter[index].
			RGBbase= 0x00FFFFFF;
			this.RGBreplace= MKIIApp.effectFilter[RGBreplace];
			blueImage= false;
		}

		/**
		 * Sets the color to replace after setFilter(int) has reset it to white.
		 */
		public void setFilter(int RGBbase, int RGBreplace) {
			setFilter(RGBreplace);
			this.RGBbase= RGBbase;
		}
	}


	static class PasswordLogo extends Component {
		private final MKIIApp app;
		int img;
		Dimension imageSize;

		public PasswordLogo(MKIIApp app, int id) {
			this.app= app;
			imageSize= new Dimension(250, 150);
			img= id;
		}

		public Dimension getMinimumSize() {	return imageSize; }
		public Dimension getPreferredSize() { return imageSize; }

		public void paint(Graphics g) {
			try {
	  			if (g==null) return;
				g.drawImage(app.getImage(img), 0, 0, this);
			} catch (Exception e) {}
		}
	}
/* END CLASSES */

} /* Main */
