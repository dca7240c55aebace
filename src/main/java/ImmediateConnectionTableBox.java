/*
 * Shows the manager's connections through ConnectionTableModel, which reads each row straight from
 * hostConnectionManager, so after an edit the box only fires a table change to redraw. Add builds
 * a Remote HostConnectionDescriptor from the four address fields, the port and the alias, checks
 * it and refuses a duplicate. Remove, Preferred and Open work on the single selected row and do
 * nothing when no row is selected. Open closes the box only when openNewHostConnection returns 0.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Modal box over HostConnectionManager's list of host connections: add a remote host by IP address
 * and port, remove one, mark one preferred, open the chosen one. Its edits go into the manager's
 * list at once; after the box returns the manager looks at that list and at its current connection
 * index (set when Open succeeds).
 */
public class ImmediateConnectionTableBox extends KDialog {
	private HostConnectionManager hostConnectionManager;
	private KTable connectionTable;
	private ConnectionTableModel connectionTableModel;
	private NumericTextField[] addressFields = new NumericTextField[4];
	private NumericTextField portField;
	private JTextField aliasField;

	/**
	 * The two arrays pair up by position: each maxColumnText entry is the sample text given to
	 * setColumns together with the name at the same position.
	 */
	static final String[] columnNames = { "Alias", "Type", "IP Address", "Port", "Preferred" };
	static final String[] maxColumnText = { "MMMMMMMMMMMM", "Remote", "255.255.255.255", "65535", "Preferred" };

	public ImmediateConnectionTableBox(StorageManagementUtility storageManagementUtility,
			HostConnectionManager hostConnectionManager) {
		beginDialogInit(null, "Host Connections", true);
		this.storageManagementUtility = storageManagementUtility;
		this.hostConnectionManager = hostConnectionManager;
		// The box uses the manager's own commManager instead of creating one.
		commManager = hostConnectionManager.commManager;

		getContentPane().add(buildTablePanel(), BorderLayout.NORTH);
		getContentPane().add(buildAddPanel(), BorderLayout.CENTER);
		getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
		completeDialogInit(true);
	} // ImmediateConnectionTableBox

	private JPanel buildTablePanel() {
		connectionTableModel = new ConnectionTableModel();
		connectionTableModel.setColumns(columnNames, maxColumnText);
		connectionTable = new KTable(connectionTableModel, 6);
		connectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Row 0 is selected only when a row exists, because setRowSelectionInterval on an empty
		// table would be out of range.
		if (hostConnectionManager.getHostConnectionCount() > 0)
			connectionTable.setRowSelectionInterval(0, 0);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(connectionTable), BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 4, 14));
		return panel;
	} // buildTablePanel

	private JPanel buildAddPanel() {
		for (int index = 0; index < addressFields.length; index++)
			addressFields[index] = new NumericTextField(3);
		portField = new NumericTextField(Integer.toString(DEFAULT_SERVER_PORT), 5);
		aliasField = new JTextField(12);

		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		Utility.addComponent(Utility.buildIpAddressPanel("IP Address", addressFields), panel, layout, constraints, 0, 0,
				0, 0, 0, 8, 0.0d);
		Utility.addComponent(new JLabel("Port:"), panel, layout, constraints, 1, 0, 0, 0, 0, 4, 0.0d);
		Utility.addComponent(portField, panel, layout, constraints, 2, 0, 0, 0, 0, 8, 0.0d);
		Utility.addComponent(new JLabel("Alias:"), panel, layout, constraints, 3, 0, 0, 0, 0, 4, 0.0d);
		Utility.addComponent(aliasField, panel, layout, constraints, 4, 0, 0, 0, 0, 0, 1.0d);

		JButton addButton = new JButton("Add");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addConnection();
			}
		});
		Utility.addComponent(addButton, panel, layout, constraints, 5, 0, 0, 0, 8, 0, 0.0d);
		panel.setBorder(BorderFactory.createEmptyBorder(4, 14, 4, 14));
		return panel;
	} // buildAddPanel

	private JPanel buildButtonPanel() {
		ButtonPanel buttonPanel = new ButtonPanel();
		JButton openButton = new JButton("Open");
		JButton preferredButton = new JButton("Preferred");
		JButton removeButton = new JButton("Remove");
		JButton closeButton = new JButton("Close");

		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openConnection();
			}
		});
		preferredButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				markPreferred();
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeConnection();
			}
		});
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});

		buttonPanel.add(openButton);
		buttonPanel.add(preferredButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(closeButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
		return buttonPanel;
	} // buildButtonPanel

	private void addConnection() {
		String ipAddress = "";
		for (int index = 0; index < addressFields.length; index++)
			ipAddress += (index > 0 ? "." : "") + addressFields[index].getText().trim();
		int port = portField.getIntValue();

		HostConnectionDescriptor connection = new HostConnectionDescriptor();
		if (connection.disassembleAndSetEtherPortAddress(ipAddress) == false) {
			new ErrorMessageBox(this, "Invalid IP address: " + ipAddress, "Host Connection Error");
			return;
		} // if
		// The checks stop at the first failure, each with its own error box, and leave the list
		// unchanged.
		if (port < 1 || port > 65535) {
			new ErrorMessageBox(this, "Invalid port: " + portField.getText(), "Host Connection Error");
			return;
		} // if
		// A blank alias falls back to the normalised address.
		connection.alias = aliasField.getText().trim().length() > 0 ? aliasField.getText().trim() : connection.ipAddress;
		connection.type = "Remote";
		connection.serverPort = Integer.toString(port);
		connection.controller = 0;

		// Any index other than -1 means the manager already holds a matching connection, so
		// nothing is added.
		if (hostConnectionManager.findHostConnectionIndex(connection) != -1) {
			new ErrorMessageBox(this, "The connection " + connection.alias + " is already in the list", "Host Connection Error");
			return;
		} // if
		hostConnectionManager.addHostConnection(connection, true);
		// The new connection is taken to be the last row. The table is told of the change before
		// the row is selected, because selecting a row the table does not yet have would be out of
		// range.
		int row = hostConnectionManager.getHostConnectionCount() - 1;
		connectionTableModel.fireTableDataChanged();
		connectionTable.setRowSelectionInterval(row, row);
	} // addConnection

	private void removeConnection() {
		int row = connectionTable.getSelectedRow();
		if (row == -1)
			return;
		// The table row is also the manager's index, because the model maps row n to
		// getHostConnection(n). The refresh afterwards leaves no row selected.
		hostConnectionManager.removeHostConnection(row, true);
		connectionTableModel.fireTableDataChanged();
	} // removeConnection

	// only one connection is preferred at a time
	private void markPreferred() {
		int row = connectionTable.getSelectedRow();
		if (row == -1)
			return;
		// Every flag is rewritten, so choosing row 2 of four sets only index 2 to preferred and
		// clears the other three.
		for (int index = 0; index < hostConnectionManager.getHostConnectionCount(); index++)
			hostConnectionManager.getHostConnection(index).preferred = (index == row);
		// Listeners of the manager hear of the change first. Then the table redraws and the
		// selection, lost in the refresh, is restored.
		hostConnectionManager.notifyListeners();
		connectionTableModel.fireTableDataChanged();
		connectionTable.setRowSelectionInterval(row, row);
	} // markPreferred

	// the manager shows its own boxes when the open fails; the box stays for another choice
	private void openConnection() {
		int row = connectionTable.getSelectedRow();
		if (row == -1)
			return;
		HostConnectionDescriptor connection = hostConnectionManager.getHostConnection(row);
		// On any result other than 0 the box stays open and redraws its rows from the manager's
		// list.
		if (hostConnectionManager.openNewHostConnection(connection, connection.controller) == 0)
			closeDialog();
		else
			connectionTableModel.fireTableDataChanged();
	} // openConnection

	/**
	 * getRowCount and getValueAt read the manager on each call, and the column names come from
	 * setColumns in buildTablePanel.
	 */
	class ConnectionTableModel extends KTableModel {
		public int getRowCount() {
			return hostConnectionManager.getHostConnectionCount();
		} // getRowCount

		public Object getValueAt(int row, int column) {
			HostConnectionDescriptor connection = hostConnectionManager.getHostConnection(row);
			switch (column) {
			case 0:
				return connection.alias;
			case 1:
				return connection.type;
			case 2:
				// A Local connection shows blank IP address and port cells whatever its fields
				// hold.
				return connection.type.equals("Local") ? "" : connection.ipAddress;
			case 3:
				return connection.type.equals("Local") ? "" : connection.serverPort;
			default:
				// Any column index of 4 or more gives the Preferred cell, which is either "Yes" or
				// blank.
				return connection.preferred ? "Yes" : "";
			} // switch
		} // getValueAt
	} // ConnectionTableModel
} // ImmediateConnectionTableBox
