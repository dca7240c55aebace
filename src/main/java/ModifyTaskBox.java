/*
 * Dialog for changing one task's priority to a value from 1 to 10. The constructor must build the
 * combo box in initializeComponents before buildPriorityPanel places it. The OK button stays
 * disabled until priorityComponentChanged sees a choice that differs from the task's stored
 * priority string. Pressing OK sends a PrioritizeTask request through databaseManager.commManager
 * and closes the dialog straight away. The anonymous reply handler later clears the wait state and
 * shows an error box when the reply's first element is a Fault, while Cancel only disposes the
 * dialog.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

public class ModifyTaskBox extends KDialog implements GlobalConstants
{

    //--------------------
    //  Data Fields
    //--------------------

    private TaskDescriptor taskDescriptor;
 
    private JComboBox      priorityComboBox;

    private JButton         okButton;
    private JButton         cancelButton;

    /**
     * Set only by priorityComponentChanged; since OK can be enabled only from there, the request
     * always carries a selected value.
     */
    private String priority;

    private String[] configurationStrings = GlobalConstants.configFullStrings;
    /**
     * Choice i holds the text of i + 1, so priority 3 sits at index 2.
     */
    private String[] priorityStrings ={"1","2","3","4","5","6","7","8","9","10"};


    public ModifyTaskBox(DatabaseManager databaseManager, String title, TaskDescriptor taskDescriptor)
    {       	
	beginDialogInit(databaseManager, title, true);

        this.taskDescriptor = taskDescriptor;

        initializeComponents();
    
        getContentPane().add(buildPriorityPanel(), BorderLayout.NORTH);	
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

        completeDialogInit(true);
    }
	

    private void initializeComponents()
    {
	int priorityInt = 0;

	String aPriority = "1";

        // An "N/A" priority is rewritten on the descriptor itself and then treated as 0. A priority
        // outside 1 to 10, 0 included, is shown as the nearest choice, because the choices run
        // from 1 to 10.
        if(taskDescriptor.priority.equals("N/A"))
	    taskDescriptor.priority = "0";
	    
        // Examples: "7" stays 7, "15" is clamped to 10, "0" and "-3" become 1, and text that does
        // not parse, such as "high", is caught and shown as 1.
        try
	    {
		priorityInt = Integer.parseInt(taskDescriptor.priority);
		 
		 priorityInt = Math.max(1, Math.min(priorityInt, priorityStrings.length));

		aPriority = Integer.toString(priorityInt); 
	    }

        catch(Exception ex)
	    {
		System.err.println( "ModifyTaskBox: initializeComponents: string-to-int conversion\n" +
				    "Details: " + ex); 
		
		aPriority = "1";	
	    }


	
	// aPriority is one of "1" to "10" at this point, so the search always stops at a valid index.
	int index=0;
	for(index=0;index < priorityStrings.length;index++)
	    if(aPriority.equals(priorityStrings[index]))
		break;	

	priorityComboBox = new JComboBox(priorityStrings);
        // The selection is made before the listener is attached, so it triggers no
        // priorityComponentChanged call; that method uses okButton, which is only created later in
        // buildButtonPanel.
        priorityComboBox.setSelectedIndex(index);

 	PriorityFieldActionListener priorityFieldActionListener = new PriorityFieldActionListener();
 	priorityComboBox.addActionListener(priorityFieldActionListener);


    }


    protected JPanel buildPriorityPanel()
    {  

	JPanel panel = new JPanel();

	GridBagLayout gridbag = new GridBagLayout();
	panel.setLayout(gridbag);
	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.WEST;


	// This box is never added to the panel; it exists only so its preferred size can be given to
	// the priority box, matching the width of a combo holding the configuration strings.
	JComboBox configurationComboBox = new JComboBox(configurationStrings);

	Utility.addComponent(new JLabel("Dynamic Priority: "), panel, gridbag, c,
			     0, 0, 0, 0, 8, 8, 0.0);

	Utility.addComponent(priorityComboBox, panel, gridbag, c,
 			     1, 0, 0, 9, 4, 8, 1.0);


 	priorityComboBox.setPreferredSize(configurationComboBox.getPreferredSize());



	TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Task Parameters");                     
	tb.setTitlePosition(TitledBorder.DEFAULT_POSITION);  
	// The titled etched border gets an inner empty margin, and the wrapper panel adds another 8
	// pixels on each side.
	panel.setBorder(new CompoundBorder(tb, BorderFactory.createEmptyBorder(0, 6, 8, 8)));

	JPanel returnPanel = new JPanel();

	returnPanel.add(panel);
	returnPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));



	return returnPanel;
    }





 
    private JPanel buildButtonPanel()
    {
        JPanel buttonPanel = new JPanel();  

        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");

        okButton.setMnemonic(KeyEvent.VK_O);
        cancelButton.setMnemonic(KeyEvent.VK_C);

        // Both buttons take Cancel's margin with 6 pixels left and right, and the preferred size
        // is read after that change, so both end up the same size including the new margin.
        Insets insets = cancelButton.getMargin();
        insets.left = 6;
        insets.right = 6;
        okButton.setMargin(insets);
        cancelButton.setMargin(insets);

        java.awt.Dimension dimension = cancelButton.getPreferredSize(); 

        okButton.setPreferredSize(dimension);
        cancelButton.setPreferredSize(dimension);


        OkButtonActionListener okButtonActionListener = new OkButtonActionListener();
        okButton.addActionListener(okButtonActionListener);

        CancelButtonActionListener cancelButtonActionListener = new CancelButtonActionListener();
        cancelButton.addActionListener(cancelButtonActionListener);
 

        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.add(okButton);
	
	
        // When the system look and feel is not Motif, a 12 pixel gap separates the buttons and the
        // panel border is wider.
        if(!UIManager.getSystemLookAndFeelClassName().equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel"))
	    buttonPanel.add(Box.createRigidArea(new Dimension(12, 0)));
        
	buttonPanel.add(cancelButton);

        // OK starts disabled and is the root pane's default button, so Enter only acts once a
        // changed priority has enabled it.
        okButton.setEnabled(false);
        getRootPane().setDefaultButton(okButton);

        if(!UIManager.getSystemLookAndFeelClassName().equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel"))
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(7, 12, 12, 14));
        else
	    buttonPanel.setBorder(BorderFactory.createEmptyBorder(1, 6, 6, 7));

        return buttonPanel;
    }


    protected void closeDialog()
    {
	Utility.println("closeDialog");
	dispose();
    }



    /* priority field action listeners */
    class PriorityFieldActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent action)
        {
            priorityComponentChanged();
        }
    }




    /* ok-button action listeners */
    class OkButtonActionListener implements ActionListener 
    {
        public void actionPerformed(ActionEvent action)
        { 


            // The request is sent before the dialog is disposed, and closeBox runs as soon as
            // sendMessage returns; the reply is dealt with by the handler.
            sendPrioritizeTaskRequest();          

            closeBox();
        }
    }


    /* cancel-button action listener */
    class CancelButtonActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent action)
        {
            closeBox();

        }
    }


    private void closeBox()
    {
	dispose();
    }




    private void priorityComponentChanged()
    {
        priority =  (String) priorityComboBox.getSelectedItem();				


  	// The comparison is with the descriptor's stored text, not the shown one: for a stored "15"
  	// displayed as "10", choosing "10" counts as a change and enables OK.
  	boolean boxValid = !priority.equals(taskDescriptor.priority);


	okButton.setEnabled(boxValid);	
    }


    private void sendPrioritizeTaskRequest()
    {
        // The request wraps the PrioritizeTask type, the task and the chosen priority in
        // si-prefixed elements by plain string joining, with both values inserted as they are.
        String message = "<si:Request>";

        message += "<si:Type>PrioritizeTask</si:Type>";

        message += "<si:Task>" + taskDescriptor.task + "</si:Task>";
        message += "<si:Priority>" + priority + "</si:Priority>";

        message += "</si:Request>";
	
	
	AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
	    {
		public void handleMessage(Message message)
		{
		    StorageManagementUtility utility = databaseManager.storageManagementUtility;

		    // The wait started before sending is cleared whether or not the reply holds a fault.
		    utility.clearWait();
	    
		    XmlData xmlData = new XmlData(message.response);
		    FaultDescriptor faultDescriptor = null;
		    
		    // Only the first element of the reply is checked; any other reply counts as success
		    // and nothing is shown.
		    if (xmlData.getNextElement() && xmlData.element.equals("Fault")) 
			{                  
			    faultDescriptor = new FaultDescriptor(xmlData.elementValue);  
				
			
			    new ErrorMessageBox( ModifyTaskBox.this,
								      "The Requested Operation Failed: " + faultDescriptor.reason, 
								      "Modify Task Error");
			}
		}
	    };


        // setWait comes before sendMessage so the wait is in place before any reply can reach
        // clearWait.
        databaseManager.storageManagementUtility.setWait();


    
        databaseManager.commManager.sendMessage("Execute", message, responseMessageHandler);
    } // end sendPrioritizeTaskRequest


}
