/*
 * Adds no members to SettingsBase; it only gives that contract its own type.
 */
package unnamed;

public interface TransferSettings extends SettingsBase{
	
}
