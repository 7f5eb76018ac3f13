/*
 * Callback that a host activity implements to act once an unknown address is confirmed.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

public interface ConfirmUnknownAddressListener {
	public void confirmUnknownAddress();
}
