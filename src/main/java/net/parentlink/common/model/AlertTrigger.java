/*
 * Alert kinds; their names fill ActiveNotification's type column.
 */
package net.parentlink.common.model;

public class AlertTrigger {
	public enum AlertType { NewMessage }
}
