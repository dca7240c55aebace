import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Dialog box that facilitates creation of RAID Group.
 */
public class ConcatCapacityBox extends KDialog implements GlobalConstants {
    private final int BORDER_WIDTH = 10;
    private final String moduleName = "ConcatCapacityBox";
    private KDialog parent;
    private boolean DebugParam = true;
    private boolean selectionValidity = false; // initially invalid
    private DeviceDatabaseChangeHandler deviceDatabaseChangeHandler;
    private JLabel[] pathIdLabels;
    private JLabel[] targetIdLabels;
    private JComboBox[] comboBoxes;
    private JTextField totalCapacity;
    private JButton createButton;
    private JButton cancelButton;
    private ArrayList segmentList;
    private int selectionCount;
    private boolean disableDocumentListener;
    private volatile ComboBoxesPollingThread comboBoxesPollingThread;

    /**
     * Constructs this dialog object.
     */
    public ConcatCapacityBox(KDialog parent, DatabaseManager databaseManager, String title, ArrayList segmentList) {
        beginDialogInit(databaseManager, title, true);

        this.parent = parent;
        this.segmentList = segmentList;

        try {
            initializeBoxComponents();
        } catch (Exception e) {
            String errorMsg = moduleName + " constructor: Failed initialize box components";
            ErrorLog.put(e, errorMsg);
            Utility.println(errorMsg);
        }

        // Components are built in the constructor's try block; if that failed, building the panels
        // can hit null arrays.
        getContentPane().add(buildSegmentPanel(), BorderLayout.NORTH);
        getContentPane().add(buildCapacityPanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

        comboBoxesPollingThread = new ComboBoxesPollingThread(this);
        comboBoxesPollingThread.start();

        completeDialogInit( true);
    }

    // Instantiates the GUI components for this.
    // Sets the parameters for these components as necessary.
    private void initializeBoxComponents() {
        int index;
        SegmentDescriptor segmentDescriptor;
        int count;

        selectionCount = segmentList.size();

        // Suppresses the action listener while the combo-boxes are filled and items are selected,
        // so those changes do not update the button state.
        disableDocumentListener = true;

        pathIdLabels = new JLabel[selectionCount];
        targetIdLabels = new JLabel[selectionCount];
        comboBoxes = new JComboBox[selectionCount];
        totalCapacity = new JTextField();
        totalCapacity.setEditable(false);

        ComboBoxActionListener comboBoxActionListener = new ComboBoxActionListener();
        ComboBoxKeyListener comboBoxKeyListener = new ComboBoxKeyListener();

        for (index = 0; index < selectionCount; index++) {
            boolean sameFound = false;
            segmentDescriptor = (SegmentDescriptor) segmentList.get(index);

            pathIdLabels[index] = new JLabel("  " + segmentDescriptor.pathId);
            targetIdLabels[index] = new JLabel("  " + segmentDescriptor.targetId);

            comboBoxes[index] = new JComboBox();

            for (count = 0; count < GlobalConstants.capacityStrings.length; count++) {
                long segmentCapacityInBlocks = 0;
                try {
                    // If the capacity text cannot be parsed, the block count stays 0, so no preset
                    // is below it and only an exact zero entry would match.
                    segmentCapacityInBlocks = Long.parseLong(segmentDescriptor.capacityInBlocks);
                } catch (Exception e) {
                    String errorMsg = moduleName
                            + " initializeBoxComponents(): Failed string>>int conversion";
                    ErrorLog.put(e, errorMsg);
                    Utility.println(errorMsg);
                }

                // A preset size is offered only when it is positive and below the segment
                // capacity; an equal size is offered and selected instead.
                if (capacities[count] > 0 && capacities[count] < segmentCapacityInBlocks) {
                    comboBoxes[index].addItem(capacityStrings[count]);
                } else if (capacities[count] == segmentCapacityInBlocks) {
                    comboBoxes[index].addItem(capacityStrings[count]);
                    comboBoxes[index].setSelectedIndex(comboBoxes[index].getItemCount() - 1);
                    sameFound = true;
                }
            }
            // If no preset equals the segment capacity, the segment's own capacity string is added
            // and selected so its full size is always a choice.
            if (!sameFound) {
                comboBoxes[index].addItem(segmentDescriptor.capacity);// important functionality
                                                                      // because otherwise the max
                                                                      // segment size is NOT
                                                                      // included among the
                                                                      // combo-box options!
                comboBoxes[index].setSelectedIndex(comboBoxes[index].getItemCount() - 1);
            }

            comboBoxes[index].addItem("HALF");
            comboBoxes[index].addItem("MAX");

            comboBoxes[index].addActionListener(comboBoxActionListener);
            comboBoxes[index].getEditor().getEditorComponent().addKeyListener(
                    comboBoxKeyListener);
            comboBoxes[index].setEditable(true);
        }

        // The first total is worked out only after every combo-box has its starting selection.
        if (checkTotalCapacity() == true) {
            totalCapacity.setText(Utility.byteCountLongToString(getTotalCapacityInBytes()));
        } else {
            totalCapacity.setText("        ");
        }

        deviceDatabaseChangeHandler = new DeviceDatabaseChangeHandler();

        // Registered last, once every component exists, because the handler closes the dialog on
        // any device database change.
        databaseManager.deviceDatabase.addUpdateListener(deviceDatabaseChangeHandler);

        disableDocumentListener = false;
    }

    // Places the panels, used to get selections into the top panel of the
    // main panel.
    private JPanel buildSegmentPanel() {
        JPanel headerPanel = buildHeaderPanel();
        JPanel scrollPanel = buildScrollPanel();
        JScrollPane scrollingPane = new JScrollPane(scrollPanel);
        scrollingPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollingPane
                .setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        panel.setLayout(layout);

        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        Utility.addComponent(headerPanel, panel, layout, constraints, 0, 0, 0, 0, 0, 0, 0.0);
        Utility.addComponent(scrollingPane, panel, layout, constraints, 0, 1, 0, 0, 0, 0, 0.0);
        // The empty label in the last row takes all the vertical weight, keeping the header and
        // rows at the top.
        constraints.weighty = 1.0;
        Utility.addComponent(new JLabel(""), panel, layout, constraints, 0, 2, 0, 0, 0, 0, 0.0);

        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Segment"));

        JPanel borderPanel = new JPanel();
        borderPanel.setBorder(BorderFactory.createEmptyBorder(0, BORDER_WIDTH - 2, 0,
                BORDER_WIDTH - 2));
        borderPanel.add(panel);

        return borderPanel;
    }

    // Builds the header panel.
    private JPanel buildHeaderPanel() {
        JPanel headerPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        headerPanel.setLayout(layout);

        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.insets.top = 0;
        constraints.insets.bottom = 4;

        constraints.gridx = 0; // first column

        constraints.insets.left = BORDER_WIDTH;

        constraints.ipadx = 0;

        constraints.ipadx = 8;
        JLabel template = new JLabel("Path ID ");
        Dimension dim = template.getPreferredSize();
        JLabel headerLabel = new JLabel("Path ID");
        headerLabel.setPreferredSize(dim);
        layout.setConstraints(headerLabel, constraints);
        headerPanel.add(headerLabel);

        constraints.insets.bottom = 0;

        constraints.gridx = 1; // second column

        constraints.insets.left = 4;

        headerLabel = new JLabel("Target ID");
        layout.setConstraints(headerLabel, constraints);
        headerPanel.add(headerLabel);

        constraints.insets.bottom = 0;

        constraints.gridx = 2; // third column

        constraints.insets.left = 10;

        headerLabel = new JLabel("Capacity");
        layout.setConstraints(headerLabel, constraints);
        headerPanel.add(headerLabel);

        constraints.insets.bottom = 0;

        constraints.gridx = 3; // fourth column

        constraints.weightx = 1.0;

        headerLabel = new JLabel("");
        layout.setConstraints(headerLabel, constraints);
        headerPanel.add(headerLabel);

        return headerPanel;
    }

    // Builds the internal panel which is a scroll panel .
    private JPanel buildScrollPanel() {
        int count;

        JPanel scrollPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        scrollPanel.setLayout(layout);

        constraints.anchor = GridBagConstraints.WEST;

        constraints.gridx = 0; // first column

        constraints.insets.left = BORDER_WIDTH;

        JLabel template = new JLabel("Target ID ");
        Dimension dim = template.getPreferredSize();

        for (count = 0;
             count < selectionCount;
             count++) {
            // The last row gets extra bottom inset and the first row extra top inset so the column
            // has padding inside the scroll pane.
            if (count == (selectionCount - 1)) {
                constraints.insets.bottom = 8;
            }

            constraints.gridy = count;

            if (count == 0) {
                constraints.insets.top = 8;
            } else {
                constraints.insets.top = 2;
            }

            layout.setConstraints(pathIdLabels[count], constraints);
            pathIdLabels[count].setPreferredSize(dim);
            scrollPanel.add(pathIdLabels[count]);
        }

        constraints.insets.left = 6;

        constraints.insets.bottom = 0;

        constraints.gridx = 1; // second column

        for (count = 0;
             count < selectionCount;
             count++) {
            if (count == (selectionCount - 1)) {
                constraints.insets.bottom = 8;
            }

            constraints.gridy = count;

            if (count == 0) {
                constraints.insets.top = 8;
            } else {
                constraints.insets.top = 2;
            }

            layout.setConstraints(targetIdLabels[count], constraints);
            targetIdLabels[count].setPreferredSize(dim);
            scrollPanel.add(targetIdLabels[count]);
        }

        constraints.insets.bottom = 0;

        constraints.gridx = 2; // third column

        for (count = 0;
             count < selectionCount;
             count++) {
            if (count == (selectionCount - 1)) {
                constraints.insets.bottom = 5;
            }

            constraints.gridy = count;

            // Unlike the label columns, the top inset is set only for row 0 and carries over to
            // later rows, and this column never sets a left inset, so it keeps the left inset of
            // 6.
            if (count == 0) {
                constraints.insets.top = 4;
            }

            layout.setConstraints(comboBoxes[count], constraints);
            scrollPanel.add(comboBoxes[count]);
        }

        constraints.insets.bottom = 0;

        // Column 3 is skipped; this weighted filler column takes the spare width so the rows stay
        // packed to the left.
        constraints.gridx = 4; // fifth column

        constraints.weightx = 1.0;

        for (count = 0;
             count < selectionCount;
             count++) {
            if (count == (selectionCount - 1)) {
                constraints.insets.bottom = 8;
            }

            constraints.gridy = count;

            JLabel jlabel = new JLabel("");
            layout.setConstraints(jlabel, constraints);
            scrollPanel.add(jlabel);
        }

        return scrollPanel;
    }

    // Builds the total capacity panel.
    private JPanel buildCapacityPanel() {
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        panel.setLayout(layout);

        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.insets.top = 0;
        constraints.insets.bottom = 4;

        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        namePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        namePanel.add(new JLabel("Total Capacity: "));
        namePanel.add(totalCapacity);

        Utility.addComponent(namePanel, panel, layout, constraints, 0, BORDER_WIDTH / 2, 0, 4,
                BORDER_WIDTH - 2, BORDER_WIDTH - 2, 0.0);

        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "RAID Group"));

        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.Y_AXIS));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(0, BORDER_WIDTH + 3, 0,
                BORDER_WIDTH + 3));
        borderPanel.add(panel);
        return borderPanel;
    }

    // Build the panel which serves as a border around the button panel.
    private JPanel buildButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();

        createButton = new JButton("Create");
        // This local button hides the cancelButton field, which stays null.
        JButton cancelButton = new JButton("Cancel");

        createButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.setMnemonic(KeyEvent.VK_X);

        createButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Text edited since the last poll is checked first; invalid text disables Create.
                updateButtonState();
                if (!createButton.isEnabled()) {
                    return;
                }
                // The total and the per-segment list are both in 512-byte blocks, and the list is
                // in the same order as segmentList.
                parent.setReturnValue(getTotalCapacityInBlocks());
                parent.setReturnList(fetchUpdatedCapacities());
                parent.setReturnStatus(true);
                closeDialog();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                parent.setReturnStatus(false);
                closeDialog();
            }
        });

        buttonPanel.add(createButton);
        buttonPanel.add(cancelButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, BORDER_WIDTH - 2, 4,
                BORDER_WIDTH - 2));

        return buttonPanel;
    }

    // Closes the dialog when the device database changes, warning first if a
    // selected segment is no longer present and healthy.
    private class DeviceDatabaseChangeHandler implements Runnable {
        public DeviceDatabaseChangeHandler() {
        } // constructor

        public void run() {
            Utility.println("DeviceDatabaseChangeHandler() entered");
            SegmentDescriptor segment;
            DeviceDescriptor device;
            ArrayList deviceList;
            boolean same;
            // Every segment must match a device with the same path ID and target ID whose status
            // is "Healthy"; the search stops at the first segment with no match.
            deviceList = databaseManager.deviceDatabase.getDeviceList();
            same = false;
            for (int count = 0; count < segmentList.size(); count++) {
                segment = (SegmentDescriptor) segmentList.get(count);
                same = false;
                for (int index = 0; index < deviceList.size(); index++) {
                    device = (DeviceDescriptor) deviceList.get(index);
                    // Integer.parseInt throws if a segment's pathId or targetId is not numeric.
                    if ((Integer.parseInt(segment.pathId) == device.pathId)
                            && (Integer.parseInt(segment.targetId) == device.targetId)
                            && (device.status.equals("Healthy"))) {
                        same = true;
                        break;
                    }
                }
                if (!same) {
                    break;
                }
            }
            // The warning is shown only when a segment is missing or unhealthy, but the dialog
            // closes with a false status on any database change.
            if (!same) {
                JOptionPane
                        .showMessageDialog(
                                ConcatCapacityBox.this,
                                "One or more segments previously selected no longer exist.\nPlease, make a new selection.",
                                "Warning", JOptionPane.WARNING_MESSAGE);
            }
            parent.setReturnStatus(false);
            closeDialog();
        } // end of run
    } // end of class DeviceDatabaseChangeHandler

    // Refreshes the total capacity and button state when a combo-box
    // selection changes.
    class ComboBoxActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) { // when combo box is changed by user
            Utility.println("comboBox action listener");
            if (!disableDocumentListener) {
                updateButtonState();
            }
        } // end of actionPerformed
    } // ComboBoxActionListener

    // Need KeyListener because don't get ActionEvent callbacks when
    // combo-box editor's text field is edited.
    private class ComboBoxKeyListener implements KeyListener {
        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
            Object eSource = null;
            eSource = e.getSource();
            for (int count = 0; count < segmentList.size(); count++) {
                // Only the combo-box whose editor produced the key event is checked.
                if (eSource.equals(comboBoxes[count].getEditor().getEditorComponent())) {
                    char digit = e.getKeyChar();
                    String capacityString;
                    // Lower-case letters are turned to upper case in the event itself, so the unit
                    // checks below see only 'M', 'G', 'T' and 'B'.
                    if ((digit >= 'a') && (digit <= 'z')) {
                        digit -= 32;
                        e.setKeyChar(digit);
                    }
                    capacityString = comboBoxes[count].getEditor().getItem().toString().trim();
                    // These characters are allowed through besides digits: editing keys, space, a
                    // few symbols and the unit letters M, G, T and B.
                    if ((digit != '\b') && (digit != '\t') && (digit != ' ') && (digit != '%')
                            && (digit != '\'') && (digit != '\u00e2') && (digit != '\u00e2')
                            && (digit != 'M') && (digit != 'G') && (digit != 'T') && (digit != 'B')) {
                        if ((digit < '0') || (digit > '9')) { // disallow all non-numeric
                                                              // keypresses
                            e.consume();
                            return;
                        }
                    } else {
                        // each unit letter may be typed only once
                        if ((digit == 'M') && (capacityString.indexOf("M") != -1)) {
                            e.consume();
                            return;
                        }
                        if ((digit == 'G') && (capacityString.indexOf("G") != -1)) {
                            e.consume();
                            return;
                        }
                        if ((digit == 'T') && (capacityString.indexOf("T") != -1)) {
                            e.consume();
                            return;
                        }
                        if ((digit == 'B') && (capacityString.indexOf("B") != -1)) {
                            e.consume();
                            return;
                        }
                    }
                    // limits the length of the editor text; backspace is always allowed
                    if ((digit != KeyEvent.VK_BACK_SPACE) && (capacityString.length() > 5)) {
                        e.consume();
                        return;
                    }
                }
            }
        } // keyTyped
    } // end of ComboBoxKeyListener

    // Determines the state of the done button. The button is
    // enabled if the total capacity is valid and the current
    // value within each combo-box is also valid.
    private void updateButtonState() {
        if ((checkCapacityValidity() == true) && (checkTotalCapacity() == true)) {
            totalCapacity.setText(Utility.byteCountLongToString(getTotalCapacityInBytes()));
            updateDoneButtonState(true);
        } else {
            totalCapacity.setText("        ");
            updateDoneButtonState(false);
        }
    } // updateButtonState

    // Checks whether each combo-box item is valid. Returns true, if
    // it is valid, false otherwise.
    private synchronized boolean checkCapacityValidity() {
        String capacityString, digits, suffix;
        int count;
        int index;
        char digit;
        int decpointIndex;
        int endIndex;
        int digitsLen;
        for (count = 0; count < segmentList.size(); count++) {
            capacityString = comboBoxes[count].getEditor().getItem().toString().toUpperCase()
                    .trim();
            // The MAX and HALF keywords are valid without any unit or number.
            if ((capacityString.equals("MAX")) || (capacityString.equals("HALF"))) {
                continue; // valid: check the next one
            }
            // A numeric entry needs a space and then the unit, as in "512 MB"; the first of " MB",
            // " GB" or " TB" found marks where the digits end.
            endIndex = capacityString.indexOf(" MB");
            if (endIndex == -1) {
                endIndex = capacityString.indexOf(" GB");
                if (endIndex == -1) {
                    endIndex = capacityString.indexOf(" TB");
                    if (endIndex == -1)
                        return (false); // invalid: thus return
                }
            }
            suffix = capacityString.substring(endIndex, capacityString.length());
            // The suffix holds the space and the two unit letters; anything after the unit makes
            // the entry invalid.
            if (suffix.length() > 3) {
                return (false); // invalid: thus return
            }
            digits = capacityString.substring(0, endIndex).trim();
            digitsLen = digits.length();
            // With a decimal point, at most two characters may follow it before the unit, so "1.25
            // GB" is accepted and "1.255 GB" is not, and a point alone is no number.
            decpointIndex = capacityString.indexOf(".");
            if (decpointIndex != -1) {
                decpointIndex++;
                if ((capacityString.substring(decpointIndex, endIndex).trim().length() > 2) || (digitsLen == 1)) {
                    return (false);
                }
            } else {
                digits = capacityString.substring(0, endIndex).trim();
                digitsLen = digits.length();
                // Without a decimal point the number must have one to three digits, so "999 MB"
                // passes and "1000 MB" does not.
                if ((digitsLen == 0) || (digitsLen > 3)) {
                    return (false); // invalid: thus return
                }
            }
            // Only digits and '.' may appear before the unit; this also rejects a second decimal
            // point left unchecked above.
            for (index = 0; index < digits.length(); index++) {
                digit = digits.charAt(index);
                if (((digit < '0') || (digit > '9')) && (index != digits.indexOf('.'))) {
                    return (false); // invalid: thus return
                }
            }
        }
        return (true);
    } // checkCapacityValidity

    // Checks whether this total capacity is valid. Returns true if valid,
    // false otherwise.
    private synchronized boolean checkTotalCapacity() {
        // A long can never be greater than Long.MAX_VALUE, so this test never returns false.
        if (getTotalCapacityInBlocks() > Long.MAX_VALUE) {
            return (false);
        }
        return (true);
    } // checkTotalCapacity

    // Returns the total capacity from all the combo-boxes in blocks.
    private synchronized long getTotalCapacityInBlocks() {
        long accumCapacity = 0;
        for (int index = 0; index < selectionCount; index++) {
            accumCapacity += getComboCapacityInBlocks(index);
        }
        return accumCapacity;
    } // getTotalCapacity

    // Returns the capacity of the specified combo-box in blocks.
    private synchronized long getComboCapacityInBlocks(int index) {
        long capacityInBlocks;
        SegmentDescriptor segment = (SegmentDescriptor) segmentList.get(index);
        String capacityString = comboBoxes[index].getEditor().getItem().toString().toUpperCase()
                .trim();
        if (capacityString.equals("MAX")) {
            // MAX and HALF come from the segment's block count; HALF rounds down, so 1001 blocks
            // gives 500.
            capacityInBlocks = Long.parseLong(segment.capacityInBlocks);
        } else if (capacityString.equals("HALF")) {
            capacityInBlocks = Long.parseLong(segment.capacityInBlocks) / 2;
        } else {
            // The segment's own capacity text, offered as its full size, stands for the segment's
            // exact block count; any other value is parsed, decimals included.
            if (capacityString.equals(segment.capacity.toUpperCase().trim())) {
                capacityInBlocks = Long.parseLong(segment.capacityInBlocks);
            } else {
                int endIndex = capacityString.indexOf(" MB");
                if (endIndex == -1) {
                    endIndex = capacityString.indexOf(" GB");
                    if (endIndex == -1) {
                        endIndex = capacityString.indexOf(" TB");
                        if (endIndex == -1) {
                            // Text with no " MB", " GB" or " TB" unit is read as plain megabytes,
                            // so "64" gives 131072 blocks; Double.parseDouble throws on any
                            // non-numeric text here.
                            endIndex = capacityString.length();
                            capacityInBlocks = (long) (Double.parseDouble(capacityString.substring(0, endIndex)) * MB_FACTOR);
                        } else {
                            // 1 TB is 2147483648 blocks of 512 bytes, so "1 TB" gives 2147483648
                            // blocks.
                            capacityInBlocks = (long) (Double.parseDouble(capacityString.substring(0, endIndex)) * TB_FACTOR);
                        }
                    } else {
                        // 1 GB is 2097152 blocks of 512 bytes, so "2 GB" gives 4194304 blocks.
                        capacityInBlocks = (long) (Double.parseDouble(capacityString.substring(0, endIndex)) * GB_FACTOR);
                    }
                } else {
                    // Block counts assume 512-byte blocks: 1 MB is 2048 blocks, so "100 MB" gives
                    // 204800 blocks.
                    capacityInBlocks = (long) (Double.parseDouble(capacityString.substring(0, endIndex)) * MB_FACTOR);
                }
            }
        }
        return capacityInBlocks;
    } // getComboCapacityInBlocks

    // Returns the total capacity from all the combo-boxes in bytes.
    private synchronized long getTotalCapacityInBytes() {
        long capacityInBlocksLong = getTotalCapacityInBlocks();
        // Converts blocks to bytes at 512 bytes each, so 2048 blocks is 1048576 bytes.
        return capacityInBlocksLong * 512L;
    } // getTotalCapacityInBytes

    // Updates the done button's state based on "state" parameter.
    private void updateDoneButtonState(boolean newState) {
        // The button is changed only when its state differs, as this runs every polling pass.
        if (createButton.isEnabled() != newState) {
            createButton.setEnabled(newState);
        }
    } // updateDoneButtonState

    // Fetches updated capacities from combo-boxes and returns them as a
    // list. The values are stored in blocks.
    private synchronized ArrayList fetchUpdatedCapacities() {
        // Each capacity is stored as a decimal string of its block count.
        ArrayList capacitiesList = new ArrayList();
        long capacityBlocks;
        for (int index = 0; index < selectionCount; index++) {
            capacityBlocks = getComboCapacityInBlocks(index);
            capacitiesList.add(Long.toString(capacityBlocks));
        }
        return capacitiesList;
    } // fetchUpdatedCapacities

    // Stops the polling thread, removes the device database update listener
    // and closes(disposes) this dialog.
    protected void closeDialog() {
        // Clearing this field is what stops the polling thread: its loop tests the field on each
        // pass, so the thread exits after its current sleep ends.
        comboBoxesPollingThread = null;
        databaseManager.deviceDatabase.removeUpdateListener(deviceDatabaseChangeHandler);
        dispose();
    }

    private static class ComboBoxesPollingThread extends Thread {
        private final ConcatCapacityBox owner;

        private ComboBoxesPollingThread(ConcatCapacityBox owner) {
            this.owner = owner;
        }

        public void run() {
            // The loop ends only once closeDialog() sets comboBoxesPollingThread to null; until
            // then it re-evaluates the combo-boxes and the Create button on the event thread every
            // 500 ms, which also catches edits the listeners miss.
            while (owner.comboBoxesPollingThread != null) {
                try {
                    Thread.sleep(500);
                    SwingUtilities.invokeLater(owner::updateButtonState);
                } catch (Exception e) {
                }
            }
        }
    }
}

// end of ConcatCapacityBox
