/**
 * Creates a legacy (bootable, "Old" metadata) RAID group, as the BIOS would: CreateRaidGroupBox
 * with the "Old" format, which offers the legacy group numbers still free and the segments that
 * can hold a bootable group (whole free disks), starts on Mirrored, takes no capacity or label and
 * enables Create only for a member count the configuration takes.
 */
public class CreateLegacyRaidGroupBox extends CreateRaidGroupBox
	{
	/**
	 * All legacy behaviour hangs on this exact "Old" string, which CreateRaidGroupBox compares
	 * with equals. Any other spelling builds a plain group box.
	 */
	public CreateLegacyRaidGroupBox( DatabaseManager databaseManager, String title )
		{
		super( databaseManager, title, "Old" );
		} // CreateLegacyRaidGroupBox
	} // CreateLegacyRaidGroupBox
