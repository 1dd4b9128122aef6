package Mkii;

public class AppThread extends Thread{
  volatile boolean runThread;
  MKIIApp app;

  AppThread(MKIIApp app){
     super("Mkii.AppThread");
     this.app=app;
  }

  public void haltAppThread(){
     runThread=false;
  }

  public void run(){
     runThread=true;
     while(runThread){
	try{
        // A non-zero result from recvMsg leads to a 20 ms pause before queued messages are sent.
        if(UtilMsg.recvMsg()!=0){
           sleepit(20);
	   }
	UtilMsg.sendMsgs();
	} catch(Throwable e){
       // Stack traces are suppressed for VENDOR_SUN; the loop goes on after any Throwable either
       // way.
       if(app.getVendor()!=MKIIApp.VENDOR_SUN){
        System.out.println("Exception in AppThread:");
        e.printStackTrace();
     } }

  }
  // The UDP socket is closed only once haltAppThread ends the loop.
  UtilMsg.closeUDPSocket();

}

public String sleepit(int ms){
  try{
    Thread.sleep(ms);
    return(null);

  } catch(Exception e){ return(e.toString()); }

}
} //end of AppThread class definition
