/*
 * Callbacks a screen implements for rescans, activation changes and toolbar presses.
 */
package Mkii;

import java.awt.Container;

public interface DisplayPanel {
   void rescan(long wakeCause);
   void screenActive(Container previous, boolean activate);
   void toolbarButtons(int button);
}
