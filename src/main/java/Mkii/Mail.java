package Mkii;

import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

import netscape.security.PrivilegeManager;

public class Mail 
{
    private static final int SMTPPort = 25;
    private static final int POP3Port = 110;
    private static final String defaultAccount = "mailer@mail.example";
    private Admin guiAdmin;
    
    Mail(Admin admin)
    {
	guiAdmin = admin;
    }

    private void closeAll(Socket s, InputStream is, OutputStream os)
    {
	try {
	    // Asks the browser for network privileges before the sockets are touched; failure is
	    // ignored so the streams still get closed.
	    PrivilegeManager.enablePrivilege("Netcaster");
	    PolicyEngine.assertPermission(1);
	} catch (Exception ignore) {}
	try {
	    if (is != null)
		is.close();
	} catch (Exception ignore) {}
	try {
	    if (os != null)
		os.close();
	} catch (Exception ignore) {}
	try {
	    if (s != null)
		s.close();
	} catch (Exception ignore) {}
    }
    
    public boolean sendMail(String subject, String msg)
    {
	return sendMail(guiAdmin.getDefaultAdmin(), 
			guiAdmin.getDefaultPop3User(), subject, msg);
    }
    
    public boolean sendMail(String recipient, String pop3User, String subject, String msg)
    {
	Socket 	     sock = null;
	InputStream  is   = null;
	OutputStream os   = null;
	String 	     domain;
	int 	     idx;
	
	if (guiAdmin.getSMTPServer() == null || msg == null)
	    return false;
	
	// A sender without '@' is replaced by the default account, so the HELO domain below always
	// comes from text after an '@'.
	if (pop3User.indexOf('@') == -1) 
	    pop3User = defaultAccount;
	
	idx = pop3User.indexOf('@');
	domain = pop3User.substring(idx+1);
	
	// Create SMTP socket
	try {
		PrivilegeManager.enablePrivilege("Netcaster");
		PolicyEngine.assertPermission(1);
		// Network access needs browser privileges first, so they are requested before the socket
		// is opened.
		sock = new Socket(guiAdmin.getSMTPServer(), SMTPPort);
		is = sock.getInputStream();
		os = sock.getOutputStream();
	} catch (Exception e) {
	    System.out.println("Exception while creating Mail socket: " + e.toString());
	    closeAll(sock, is, os);
	    return false;
	}
	
	// Send mail using SMTP
	try {
	
	    // Check that the server is ready.
	    verifySMTPResponse(is);
	    	
	    // Send HELO
	    os.write(new String("HELO " + domain + "\r\n").getBytes());
	    // Each command must get a reply before the next is sent; a read error or unexpected reply
	    // code aborts the send and returns false.
	    verifySMTPResponse(is);

	    // Send MAIL FROM
	    os.write(new String("MAIL FROM: " + pop3User + "\r\n").getBytes());
	    verifySMTPResponse(is);
	
	    // Send RCPT To
	    os.write(new String("RCPT TO: " + recipient + "\r\n").getBytes());	
	    verifySMTPResponse(is);
	    
	    // Send DATA
	    os.write(new String("DATA\r\n").getBytes());		
	    verifySMTPResponse(is);
	
	    // Send Header
	    
	    Date d = new Date(System.currentTimeMillis());
	    	    
	    os.write(new String("Posted-Date: " + d.toString() + "\r\n" +
				"From: SANsurfer <"+pop3User+">\r\n" +
				"To: <"+recipient+">\r\n" +
				"Date: "+d.toString()+"\r\n" +
				"X-Accept-Language: en\r\n" +
				"MIME-Version: 1.0\r\n" +
				"X-Priority: 3\r\n" +
				"X-MSMail-Priority: Normal\r\n" +
				"Subject: " + subject + "\r\n" +
				"Content-Type: text/plain; charset=us-ascii\r\n" +
				"Content-Transfer-Encoding: 7bit\r\n\r\n").getBytes());
		
	    // Send Message; SMTP ends every line with CRLF, the log's lines too, and a line that
	    // starts with a period gets a second one, so that only the end below ends the data
	    os.write(((msg.startsWith(".") ? "." : "") + msg.replace("\n", "\r\n").replace("\n.", "\n..")).getBytes());
	    
	    // Send period; SMTP ends the data with CRLF.CRLF, a bare line end leaves the server waiting
	    os.write(new String("\r\n.\r\n").getBytes());
	    // The lone period ends the message body, and the server's reply confirms it was accepted.
	    verifySMTPResponse(is);
	    
	    // No reply to QUIT is read; the socket is closed right after.
	    os.write(new String("QUIT\r\n").getBytes());
	    
	} catch (Exception e) {
	    closeAll(sock, is, os);
	    return false;
	}
	
	closeAll(sock, is, os);
	
	return true;
    }
    
    private void verifySMTPResponse(InputStream is) throws IOException
	{
		int	   readLen;
		byte[] buf = new byte[512];
		String s;
		
		// A single read of up to 512 bytes is taken as the whole reply.
		if ((readLen = is.read(buf)) <= 0)
			throw new IOException("SMTP Read error: End-of-stream");
		
		s = new String(buf, 0, readLen);
		
		// A reply that starts with 250, 220 or 354 is accepted.
		if (!s.startsWith("250") && !s.startsWith("220") && 
			!s.startsWith("354"))
			throw new IOException("Bad SMTP Response received");
	}
}
