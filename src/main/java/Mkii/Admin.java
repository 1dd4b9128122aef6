/*
 * Builds an administration screen with eight labelled text fields for mail and remote-access
 * settings, plus a login table of up to 64 users, and acts as that table's data model. deserialize
 * loads users into the plain name, password and level arrays. Table edits go into the parallel
 * C-prefixed arrays. The row getters return the edited value when one exists and otherwise the
 * loaded one. The app calls screenActive when the screen is shown and toolbarButtons for back,
 * save, clear and delete.
 */
package Mkii;

import java.awt.Choice;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.MouseEvent;

public class Admin extends Panel implements DisplayPanel, TableIntf{
   private static final int ROW_HEIGHT = 26;
   /**
    * Capacity of every per-user array; deserialize refuses new users once numRows reaches it.
    */
   private static final int MAX_ADM = 64;
   private static final String title =
                             new String("SANsurfer Administration");
   private static final String defaultPop3 = new String("pop3user@mail.example");
   private static final String defaultUpT = new String("01:00:00");
   private static final String defaultUpI = new String("24");
   private static final String empty = new String("");

   private static final String [] loginCols ={
      new String("UserName"),
      new String("Password"),
      new String("Security")};

   private Label [] labelAdm = {new Label("Default Administrator Email", Label.RIGHT),
                                new Label("Email Update Time", Label.RIGHT),
                                new Label("Email Update Every (hours)", Label.RIGHT),
                                new Label("SMTP Server", Label.RIGHT),
                                new Label("POP3 Server", Label.RIGHT),
                                new Label("POP3 Email Account", Label.RIGHT),
                                new Label("POP3 Email Password", Label.RIGHT),
                                new Label("Remote Password", Label.RIGHT),
                                };
   /**
    * Index order follows labelAdm: 0 default admin, 3 SMTP server, 4 POP3 server and 5 POP3
    * account are read back by the getters below.
    */
   public TextField []tfAdm = new TextField[labelAdm.length];
   private Choice cbUpdateDef = new Choice();

   private Table loginTable;
  	private ScrollPane loginPane = new ScrollPane();


   /**
    * A null entry in a C-prefixed array means that cell was not edited.
    */
   private String [] userNames,passwords,
       CuserNames, Cpasswords;
   /**
    * Levels are stored plus one, so 0 marks an unset slot, or in CaccessLevel a level not changed
    * by clicks.
    */
   private int [] accessLevel,CaccessLevel;
   private int numRows;
   private Container previous;
   private MKIIApp app;
   private boolean isActive;

   Admin(MKIIApp app){
      int i;
      this.app=app;
      numRows=0;
      loginTable=new Table(this,
                          MKIIApp.boldFont,
                          MKIIApp.smallFont,
                          MKIIApp.smallFont);
      loginTable.setRowHeight(ROW_HEIGHT);

      app.adjustScrollPane(loginPane);
      loginPane.add(loginTable);
      this.setLayout(new GridBagLayout());



      // Label i goes to column (i%2)*2 and its field to the next column, on row (i/2)*2; for i=5
      // that is columns 2 and 3 on row 4, and the unused odd rows get no height.
      for(i=0;i<labelAdm.length;i++){
      add(labelAdm[i],
	       new GridBagConstraints(((i % 2) * 2),
                             ((i / 2) * 2),
                             1, //width
                             1, //height
		                       (double) 0, // weightx
                             (double) 0, // weighty
                             GridBagConstraints.NORTH, //anchor
                             GridBagConstraints.NONE,  //fill
                             new Insets(0,0,0,0),0,0));

      tfAdm[i]= new TextField(20);
      add(tfAdm[i],
                   new GridBagConstraints(((i % 2) * 2) +1,
                             ((i / 2) * 2),
                             1, //width
                             1, //height
		                       (double) 0, // weightx
 	                             (double) 0, // weighty
 	                             GridBagConstraints.NORTH, //anchor
 	                             GridBagConstraints.NONE,  //fill
 	                             new Insets(0,0,0,0),0,0));
      }


      // After the loop i is 8, so the table sits on row 9, below the last field row 6, spanning
      // all four columns and taking all spare space.
      add(loginPane,
	       new GridBagConstraints(0, ((i / 2) * 2) +1,
                             4, 1,
                             (double) 1, // weightx
                             (double) 1, // weighty
                             GridBagConstraints.NORTH, //anchor
                             GridBagConstraints.BOTH, //fill
                             new Insets(0,0,0,0),0,0));



      userNames=new String[MAX_ADM];
      passwords=new String[MAX_ADM];
      CuserNames=new String[MAX_ADM];
      Cpasswords=new String[MAX_ADM];
      accessLevel=new int[MAX_ADM];
      CaccessLevel=new int[MAX_ADM];
      tfAdm[1].setText(defaultUpT);
      tfAdm[2].setText(defaultUpI);
      tfAdm[5].setText(defaultPop3);
      tfAdm[6].setEchoChar('*');
      tfAdm[7].setEchoChar('*');


   }
   public void clearUserList(){
      numRows= 0;
      userNames=new String[MAX_ADM];
      passwords=new String[MAX_ADM];
      CuserNames=new String[MAX_ADM];
      Cpasswords=new String[MAX_ADM];
      accessLevel=new int[MAX_ADM];
      CaccessLevel=new int[MAX_ADM];

   }
   /**
    * Appends after the stored rows; a full table or a null name leaves numRows unchanged. A loaded
    * level 0 is stored as 1.
    */
   public void deserialize(String userName, String password, int accessLevel){
      if((numRows<0) || (numRows>=MAX_ADM)){
    	 System.out.println("User deserialization failed - max of 64 users");
         return;
      }
      if(userName==null) return;
      userNames[numRows]=userName;
      passwords[numRows]=password;
      this.accessLevel[numRows++]=accessLevel+1;

   }
   /**
    * An edited level wins over the loaded one; a slot with neither gives -1, which getValueAt
    * shows as an empty cell.
    */
   public int getAccessLevel(int row){
      return(CaccessLevel[row]!=0) ?
         (CaccessLevel[row]-1):
         (accessLevel[row]-1);

   }
   public Class getColumnClass(Table table, int columnIndex){
      //note all columns are strings
      return(loginCols[0].getClass());
   }
   public int getColumnCount(Table table){
      return(loginCols.length);

   }
   public String getColumnName(Table table, int column){
      return(loginCols[column]);
   }

   public String getDefaultAdmin(){
      return(tfAdm[0].getText());

   }
   public String getDefaultPop3User(){
      return(tfAdm[5].getText());

   }

   public String getPOP3Server(){
      return(tfAdm[4].getText());

   }
   public String getPassword(int row){
     return(Cpasswords[row] != null ?
            Cpasswords[row] :
            passwords[row]);

   }
   public int getRowCount(Table table){
      // One row more than the stored users, so the table always offers an empty row for typing a
      // new user, while there is room for one.
      return(numRows < MAX_ADM ? numRows + 1 : numRows);

   }
   public String getSMTPServer(){
      return(tfAdm[3].getText());

   }
   public String getUsername(int row){
      return(CuserNames[row] != null ?
             CuserNames[row] :
             userNames[row]);

   }
   public int getUsersCount(){
      return numRows;

   }
   public Object getValueAt(Table table, int row, int column){
      int accessLevel;
      if(column==0) return(getUsername(row));
      if(column==1) return((getPassword(row)!=null)?"********":null);
      if(column==2){
         accessLevel=getAccessLevel(row);
         return((accessLevel<0)?
                  null:
                  User.getPrivText(accessLevel));
      }
      return(empty);

   }
   /**
    * True only for the security column, which processClick changes by clicks, since isCellEditable
    * allows typing in columns 0 and 1 only.
    */
   public boolean isCellChanging(Table table, int rowIndex, int columnIndex){
      return(columnIndex==2);

   }
   public boolean isCellEditable(Table table, int row, int column){
      return(column<2);

   }
   /**
    * Clicks on the blank row (row == numRows) are accepted, so a level can be picked before the
    * new user is complete.
    */
   public void processClick(Table table, MouseEvent me, int row, int column){
      if(row>numRows) return;
      if(column==2){
         if(CaccessLevel[row]==0)
            CaccessLevel[row]=accessLevel[row];
         // The first click copies the loaded level so the cycle starts from it. Stored values
         // cycle 1, 2, 3, 1: a user loaded at level 2 (stored 3) goes to 4, wraps to 1 and reads
         // as level 0.
         if(++CaccessLevel[row]>3) CaccessLevel[row]=1;
      }

   }
   public void rescan(long time){}

   public void screenActive(Container previous, boolean activate){
      isActive=activate;

      loginTable.completeEdit();
      loginTable.clearSelection();
      if(activate == true){
         // A null previous keeps the earlier back target.
         if(previous!=null) this.previous=previous;

         app.activateButton(0, true); // back
         app.activateButton(1, true); // save
         app.activateButton(3, true); // clear all
         app.activateButton(6, true); // delete
         app.toolBar.setTitle(title);

      }
   }
   public boolean setValueAt(Table table, Object aValue, int row,int column){
      if(column==0) CuserNames[row]=(String)aValue;
      else if(column==1) Cpasswords[row]=(String)aValue;
      // The blank row becomes a user once it has both a name and a password, in either order; with
      // no level clicked it gets stored 1 (level 0), and numRows grows so the next row is blank.
      if((numRows==row)&&(getUsername(row)!=null)&&(getPassword(row)!=null)){
         if(getAccessLevel(row)<0) CaccessLevel[row]=1;
         numRows++;
      }
      return(true);

   }
   public void toolbarButtons(int button){
      int i,j,list[];
      // Commits a cell still being typed, so save, clear and delete see it.
      loginTable.completeEdit();
      if(button==0) app.showPreviousPanel(previous);
      else if(button==1){
         if(app.checkPrivs(true)==false) return;
         app.saveAll(null,null,true);

      } else if(button==3){
         // Only the edit arrays are wiped, so rows show their loaded values again; numRows is
         // unchanged.
         for(i=0;i<MAX_ADM;i++){
            CuserNames[i]=Cpasswords[i]=null;
            CaccessLevel[i]=0;
         }
         loginTable.repaint();

      } else if(button==6){
         // Deleted rows are marked by a null name, loaded and edited, which the compaction loop
         // below looks for; a row added from the blank row has only an edited name.
         list=loginTable.getSelectedRows();
         for(i=0;i<list.length;i++)
            CuserNames[list[i]]= userNames[list[i]]= Cpasswords[list[i]]=
               passwords[list[i]]=null;
         // Example: with numRows 3 and row 1 deleted, row 2 moves into slot 1, slot 2 is cleared
         // and numRows becomes 2.
         for(i=0;i<numRows;i++){
            if(getUsername(i)==null){
                for(j=i+1;j<numRows;j++){
                   CuserNames[j-1]=CuserNames[j];
                   userNames[j-1] =userNames[j];
                   Cpasswords[j-1]=Cpasswords[j];
                   passwords[j-1] =passwords[j];
                   CaccessLevel[j-1]= CaccessLevel[j];
                  accessLevel[j-1] = accessLevel[j];
                }
               // The last row has moved down, so its slot becomes the blank entry row.
               CuserNames[numRows-1]=userNames[numRows-1]=Cpasswords[numRows-1]=passwords[numRows-1]=null;
               CaccessLevel[numRows-1]=accessLevel[numRows-1]=0;
               numRows--;
               // Steps back so the row just moved into slot i is checked too, which handles
               // adjacent deleted rows.
               i--;
            }
         }
      }
   }
}
