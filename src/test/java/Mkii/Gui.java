package Mkii;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Test helper: starts the program as JavaApp does and drives its windows as a user would. */
class Gui
{
	/**
	 * The app built by the last call to start or init; shown, login and the tests read it from
	 * here.
	 */
	static MKIIApp app;

	/** A fresh home folder whose app.dat holds one super user. */
	static File home(String name, String password) throws Exception
	{
		// A new temporary folder on every call, so tests in one JVM never share app.dat or the
		// log.
		File home = Files.createTempDirectory("mkii").toFile();
		new File(home, ".Webgui").mkdirs();
		// With a null name no app.dat is written, and the program starts with no stored user.
		if (name != null)
		{
			User u = new User(name, password);
			u.privileges = User.PRIV_SU;
			u.fabricFile = "default.fab";
			FileOutputStream f = new FileOutputStream(new File(home, ".Webgui/app.dat"));
			f.write(u.preSerialize());
			f.close();
		}
		// Tests call this before Gui.start or Gui.init, so the program starts with this folder as
		// its home.
		System.setProperty("user.home", home.getPath());
		return home;
	}

	/** Start the program as JavaApp.main does, on its own thread, with the address argument. */
	static MKIIApp start(String addip)
	{
		app = new MKIIApp();
		app.addip = addip;
		app.init();
		// app.start runs on its own thread and is never joined, so the test thread stays free to
		// find and answer dialogs.
		new Thread() { public void run() { app.start(); } }.start();
		return app;
	}

	/** The program initialised as JavaApp does, without its threads, a super user logged in. */
	static MKIIApp init()
	{
		app = new MKIIApp();
		app.init();
		app.login = new User("su", "su");
		app.login.privileges = User.PRIV_SU;
		return app;
	}

	/** The visible dialog with this title, waiting up to ten seconds for it. */
	static Dialog dialog(String title) throws Exception
	{
		// 100 tries at 100 ms apart make the ten seconds.
		for (int t = 0; t < 100; t++)
		{
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				if (w[i] instanceof Dialog && w[i].isVisible() && title.equals(((Dialog)w[i]).getTitle()))
					return (Dialog)w[i];
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** The text of the labels of a container. */
	static String labels(Container c)
	{
		StringBuffer b = new StringBuffer();
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++)
			if (cs[i] instanceof Label)
				b.append(((Label)cs[i]).getText()).append('\n');
		return b.toString();
	}

	static void press(Container c, String label)
	{
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++)
			if (cs[i] instanceof Button && ((Button)cs[i]).getLabel().trim().equals(label))
			{
				// dispatchEvent runs the button's listeners on the calling thread and returns
				// after them.
				cs[i].dispatchEvent(new ActionEvent(cs[i], ActionEvent.ACTION_PERFORMED, label));
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** Press and release the mouse on a component, through the event queue as a click comes. */
	static void click(Component c)
	{
		// Posting, unlike dispatchEvent, leaves the listeners to the event thread; this returns
		// before they have run.
		EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
		q.postEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		q.postEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
	}

	/** Choose the item with this label from a menu, through the event queue as a click does,
	 *  and wait until the event thread has taken it. */
	static void choose(Menu menu, String label) throws Exception
	{
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getLabel().equals(label))
			{
				MenuItem item = menu.getItem(i);
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
					new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
				// An empty task queued behind the action: when it returns, the action has been
				// dispatched. It must not be called from the event thread.
				EventQueue.invokeAndWait(new Runnable() { public void run() { } });
				return;
			}
		throw new AssertionError("no menu item " + label);
	}

	/** Type a user and password into the login dialog and press OK. */
	static void login(String name, String password) throws Exception
	{
		Dialog d = dialog("User Login");
		Component[] cs = d.getComponents();
		for (int i = 0; i < cs.length; i++)
			if (cs[i] instanceof TextField)
				((TextField)cs[i]).setText(((TextField)cs[i]).getEchoChar() == '*' ? password : name);
		press(d, "OK");
	}

	/** Answer the next message box with OK and return its text. */
	static String message() throws Exception
	{
		Dialog d = dialog("Message");
		String text = labels(d);
		press(d, "OK");
		return text;
	}

	/** Send a request through the program's message queue and wait for its reply. */
	static UtilMsg request(Switch sw, UtilMsg msg) throws Exception
	{
		final UtilMsg[] reply = new UtilMsg[1];
		msg.queueMsg(sw, new UtilMsgReceiver() {
			public void receiveResponse(UtilMsg m) {
				// Set and notified under the same lock that the waiting thread holds.
				synchronized (reply) { reply[0] = m; reply.notify(); }
			}
		});
		synchronized (reply)
		{
			// Checked under the lock before waiting, so a reply that came first is not missed;
			// after 15 seconds without one, null is returned.
			if (reply[0] == null)
				reply.wait(15000);
		}
		return reply[0];
	}

	/** The component of this class shown in the main window, waiting up to ten seconds. */
	static Component shown(Class type) throws Exception
	{
		for (int t = 0; t < 100; t++)
		{
			Component[] cs = app.mainFrame.getComponents();
			// While the main frame is hidden no component counts as shown.
			for (int i = 0; app.mainFrame.isVisible() && i < cs.length; i++)
				if (type.isInstance(cs[i]))
					return cs[i];
			Thread.sleep(100);
		}
		throw new AssertionError("not shown: " + type.getName());
	}
}
