package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Administration screen from the Edit menu, its settings in the fabric file, the log,
 *  several kilobytes of it, mailed whole at the update time, and deleting a user. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminTest
{
	private static Admin admin;
	private static Process smtp;
	private static File home;

	/**
	 * Tests run in name order and share this one Administration screen.
	 */
	@BeforeClass
	public static void openAdministration() throws Exception
	{
		home = Gui.home("admin", "secret");
		Gui.start(null);
		Gui.login("admin", "secret");
		Gui.message();
		Gui.shown(Fabrics.class);
		// Menu 1, item 1 is Administration in the Edit menu.
		MenuItem item = Gui.app.mainFrame.getMenuBar().getMenu(1).getItem(1);
		item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
		admin = (Admin)Gui.shown(Admin.class);
	}

	@Test
	public void a_settingsAndRemoteUsersSavedAndOpened() throws Exception
	{
		admin.tfAdm[0].setText("ops@example.com");
		admin.tfAdm[1].setText("02:30:00");
		admin.setValueAt(null, "remote", 0, 0);
		admin.setValueAt(null, "pw", 0, 1);
		// Apply, as the toolbar calls it, on the event thread: it answers with a message box.
		EventQueue.invokeLater(new Runnable() { public void run() { admin.toolbarButtons(1); } });
		// Gui.message waits for the message box that Apply shows.
		assertTrue(Gui.message().contains("saved"));

		// The fields are cleared so that the values checked after loadAll can only come from the
		// fabric file.
		admin.tfAdm[0].setText("");
		admin.tfAdm[1].setText("");
		admin.clearUserList();
		assertTrue(Gui.app.loadAll(null));
		assertEquals("ops@example.com", admin.getDefaultAdmin());
		assertEquals("02:30:00", admin.tfAdm[1].getText());
		assertEquals(1, admin.getUsersCount());
		assertEquals("remote", admin.getUsername(0));
		assertEquals("pw", admin.getPassword(0));
	}

	@Test(timeout = 30000)
	public void b_logMailedAtUpdateTime() throws Exception
	{
		// aiosmtpd's default handler prints each mail and ends it with an END MESSAGE line. The -u
		// flag makes each line reach the reader at once.
		smtp = new ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:25")
			.redirectErrorStream(true).start();
		// This gives the mail server time to start listening.
		Thread.sleep(1500);
		// A log of several kilobytes, as a day of use leaves it.
		FileOutputStream log = new FileOutputStream(new File(home, ".Webgui/Weblog.gui"), true);
		// A line holding a single dot ends SMTP data unless it is escaped. The mailed log must
		// still arrive whole.
		log.write("\n.\n".getBytes());
		for (int i = 0; i < 80; i++)
			log.write(("\n12/11/2026 10:00:00 Switch [Core-B] Port 5 is being added to NameServer zone " + i + "\n").getBytes());
		log.close();
		admin.tfAdm[0].setText("ops@example.com");
		admin.tfAdm[2].setText("24");
		// The update time is 3 seconds ahead, so the mail is sent during the test, within the 30
		// second timeout.
		admin.tfAdm[1].setText(new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 3000)));
		admin.tfAdm[3].setText("127.0.0.1");

		BufferedReader in = new BufferedReader(new InputStreamReader(smtp.getInputStream()));
		StringBuffer mail = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null && line.indexOf("END MESSAGE") == -1)
			mail.append(line).append('\n');
		assertTrue(mail.toString(), mail.indexOf("Management Utility started") != -1);
		assertTrue(mail.indexOf("To: <ops@example.com>") != -1);
		// Every line must arrive, so the log is not cut short in the mail.
		for (int i = 0; i < 80; i++)
			assertTrue(mail.indexOf("NameServer zone " + i + "\n") != -1);
	}

	/** Delete takes only the selected user: one just typed into the blank row stays, and the
	 *  row after the last user is blank again. */
	@Test
	public void c_deleteTakesOnlySelectedUser() throws Exception
	{
		admin.clearUserList();
		admin.deserialize("remote", "pw", 0);
		admin.setValueAt(null, "carol", 1, 0);
		admin.setValueAt(null, "pc", 1, 1);
		Field f = Admin.class.getDeclaredField("loginTable");
		f.setAccessible(true);
		final Table table = (Table)f.get(admin);
		// The press and Delete run on the event thread. The press at (5, 20) selects "remote".
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			table.mousePressed(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 20, 1, false));
			admin.toolbarButtons(6);
		} });
		assertEquals(1, admin.getUsersCount());
		assertEquals("carol", admin.getUsername(0));
		// The row after the last user is blank again.
		assertEquals(null, admin.getUsername(1));
		assertEquals(null, admin.getPassword(1));
	}

	@AfterClass
	public static void stopMailServer()
	{
		if (smtp != null)
			smtp.destroy();
	}
}
