package Mkii;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;

/**	The online help window: the text of MKIIApp.HelpFile.
 *	It is kept by the app and shown again from the Help menu, so closing it only hides it.
 */
public class Help extends Frame
{
	/**
	 * Help text past this many bytes is dropped.
	 */
	private static final int MAX_BUF = 65535;

	private TextArea text = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);

	/**	@param app is the master GUI.
	 *	@param width is the width of the window.
	 *	@param height is the height of the window.
	 */
	public Help(MKIIApp app, int width, int height)
	{
		super(app.mainFrame.getTitle() + " Online Help");
		text.setEditable(false);
		text.setFont(MKIIApp.readFont);
		text.setText(readHelp());
		add(text);
		setSize(width, height);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				setVisible(false);
			}
		});
	}

	/**	Read the help text from the jar, else from the working folder.
	 */
	private String readHelp()
	{
		int len = 0, read;
		byte[] tmpBuf = new byte[MAX_BUF];

		try {
			// The help file is looked up on the class path first, so the one packed in the jar
			// wins over a file of the same name in the working folder.
			InputStream is = this.getClass().getResourceAsStream(MKIIApp.HelpFile);
			if (is == null)
				is = new FileInputStream(MKIIApp.HelpFile);
			// A read may return fewer bytes than asked, so read until the buffer is full or the
			// stream ends.
			while (len < MAX_BUF && (read = is.read(tmpBuf, len, MAX_BUF - len)) != -1)
				len += read;
			is.close();
		} catch (Exception e) {
			// A missing or unreadable help file leaves the window empty; the window is still
			// built.
			return "";
		}
		// Bytes are decoded with the platform's default charset.
		return new String(tmpBuf, 0, len);
	}
}
