/*
 * Starts the app once against a home folder that holds two accounts, one with an expired password.
 * The tests then check the company looked up from a world wide name, a login that refuses a wrong
 * or expired password before showing the Fabrics screen, and the help window opened from the menu.
 * They run in name order, so the help check comes after the successful login.
 */
package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The login from app.dat, the Fabrics screen, the online help and the company table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest
{
	@BeforeClass
	public static void startApp() throws Exception
	{
		File home = Gui.home("admin", "secret");
		// A second account whose password has expired.
		User old = new User("old", "old");
		// One second in the past, so the password has already expired when the login is tried.
		old.pwExp = new Date(System.currentTimeMillis() - 1000);
		// Opened to append, so the accounts already in app.dat stay.
		FileOutputStream f = new FileOutputStream(new File(home, ".Webgui/app.dat"), true);
		f.write(old.preSerialize());
		f.close();
		Gui.start(null);
	}

	@Test
	public void companyFromWwnShort()
	{
		WWNConvert c = Gui.app.getCompany(0x10000000C9123456L);
		assertEquals("Emulex", c.company);
		assertEquals(MKIIApp.IMG_UNKNOWN + 2, c.graphicsImage);
		assertNull(Gui.app.getCompany(0x1000000ABC123456L));
	}

	@Test
	public void loginRefusesWrongOrExpiredPasswordThenShowsFabrics() throws Exception
	{
		Gui.login("admin", "wrong");
		assertTrue(Gui.message().contains("User Login Failed"));
		Gui.login("old", "old");
		assertTrue(Gui.message().contains("User Login Failed"));
		// Neither failed attempt leaves anyone logged in.
		assertNull(Gui.app.login);
		Gui.login("admin", "secret");
		assertTrue(Gui.message().contains("default.fab"));
		assertNotNull(Gui.shown(Fabrics.class));
	}

	@Test
	public void onlineHelpShowsHelpText() throws Exception
	{
		// The second item of the fifth menu opens the help window.
		MenuItem item = Gui.app.mainFrame.getMenuBar().getMenu(4).getItem(1);
		item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i] instanceof Help)
			{
				assertTrue(frames[i].isVisible());
				Component text = frames[i].getComponent(0);
				assertTrue(((TextArea)text).getText().contains("FABRICS SCREEN"));
				return;
			}
		// Reached only when no open frame is a Help window.
		throw new AssertionError("no Help window");
	}
}
