import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Legacy Support menu, Rebuild Legacy RAID Group: the user picks a Reduced legacy group, which is
 * rebuilt at its failed member as the tree's legacy group popup does.
 */
public class RebuildLegacyRaidGroupListener implements ActionListener {
	private final StorageManagementUtility.MenuBar menubar;

	public RebuildLegacyRaidGroupListener(StorageManagementUtility.MenuBar menubar) {
		this.menubar = menubar;
	} // constructor

	public void actionPerformed(ActionEvent e) {
		DatabaseManager databaseManager = menubar.parent.databaseManager;
		String title = "Rebuild Legacy RAID Group";
		String[] statuses = { "Reduced" };
		SelectLegacyRaidGroupBox selectBox = new SelectLegacyRaidGroupBox(databaseManager, title,
				databaseManager.raidGroupDatabase.getRaidGroupList(statuses, false, "Old"));
		if (!selectBox.getReturnStatus())
			return;
		RaidGroupDescriptor raidGroupDescriptor = databaseManager.raidGroupDatabase.get((int) selectBox.getReturnValue());
		// the last Failed member, as the tree passes it ("" when none failed)
		String failedMember = "";
		for (int member = 0; member < raidGroupDescriptor.memberArray.size(); member++)
			if (((MemberDescriptor) raidGroupDescriptor.memberArray.get(member)).status.equals("Failed"))
				failedMember = Integer.toString(member);
		new RebuildRaidGroupBox(databaseManager, title, Integer.toString(raidGroupDescriptor.raidGroup), failedMember, "Old");
	} // actionPerformed
} // RebuildLegacyRaidGroupListener
