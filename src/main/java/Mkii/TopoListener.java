/*
 * Declares callbacks that report port-level discard changes and switch-level errors to listeners.
 */
package Mkii;

public interface TopoListener
	{
        public void hasPortErrors(Switch portSwitch, int port, long oldDiscarded,
           long newDiscarded);
        public void hasSwitchErrors(Switch screenSwitch, long id);
	}
