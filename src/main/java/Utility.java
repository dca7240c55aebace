import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Utility class with layout, formatting and debugging helpers.
 */
public class Utility implements GlobalConstants{

    /**
     * Helper method to add components to a panel
     *
     * @param component     - component passed in to be added
     * @param panel         - panel to add component to
     * @param layout        - layout used by panel
     * @param constraints   - constraints for the layout
     * @param x             - starting x position
     * @param y             - starting y position
     * @param top           - top padding
     * @param bottom        - bottom padding
     * @param left          - left padding
     * @param right         - right padding
     * @param weightx       - weight of the component
     */

    public static void addComponent(Component component, JPanel panel,
                                    GridBagLayout layout,
                                    GridBagConstraints constraints,
                                    int x, int y,
                                    int top, int bottom, int left, int right ,
                                    double weightx) {
        // The shared constraints object is mutated and reused, and setConstraints stores a copy of
        // it. Fields not set here, such as anchor and fill, carry over from earlier calls.
        constraints.gridx = x;      constraints.gridy = y;
        constraints.insets.top = top;
        constraints.insets.bottom = bottom;
        constraints.insets.left = left;
        constraints.insets.right = right;
        constraints.weightx = weightx;

        layout.setConstraints(component, constraints);
        panel.add(component);
   }

    public static JPanel buildRadioButtonPanel(String borderText,
                            JRadioButton[] buttonArray,
                            String[] buttonTextArray,
                            ActionListener actionListener,
                            int selectedIndex) {

        // get a a rigid area to add some space
        Component spacer = Box.createRigidArea(new Dimension(14,0));

        // Create a panel to hold the buttons.
        JPanel panel = new JPanel();

        // Specify a BoxLayout to sort the buttons vertically
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Set the buttons in a titled, etched border
        panel.setBorder(BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(),
                        borderText));
        // The spacer is placed before the buttons, so it sits at the top of the vertical box.
        panel.add(spacer);

        // A ButtonGroup makes sure only one button in the group can be
        // selected at a time.
        ButtonGroup buttonGroup = new ButtonGroup();

        // Create a radio button for each entry and attach the listener
        for (int count = 0; count < buttonArray.length; count++) {
            // buttonArray is filled in place, so the caller's array must already be sized.
            // buttonTextArray needs at least as many entries, or an ArrayIndexOutOfBoundsException
            // is thrown.
            buttonArray[count] = new JRadioButton(buttonTextArray[count]);

            // Add the button to the group
            buttonGroup.add(buttonArray[count]);
            panel.add(buttonArray[count]);

            if (actionListener != null)
                buttonArray[count].addActionListener(actionListener);
        }

        // -1 means no initial selection. Any other value must be a valid index into buttonArray.
        if (selectedIndex != -1)
            buttonArray[selectedIndex].setSelected(true);

        return panel;
    }

    /**
     * This method handles the work of using the JPopupMenu. It makes sure the menu
     * is only displayed completely inside the visible area of the screen.  If the
     * menu can fit entirely below the point where the mouse was clicked,
     * the menu is displayed there.  Otherwise, the menu is displayed above
     * the point where the mouse was clicked.
     * @param parent     a component to use for locating the menu
     * @param popupMenu  a pop up menu to use for display
     * @param mouseEvent a typical mouse event that triggers the pop up
     */
    public static void displayPopupMenu(Component parent, JPopupMenu popupMenu, MouseEvent mouseEvent) {
        Dimension menu = popupMenu.getPreferredSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // getLocationOnScreen throws IllegalComponentStateException when parent is not showing.
        Point parentLocation = parent.getLocationOnScreen();

        int x = mouseEvent.getX() + parentLocation.x;
        int y = mouseEvent.getY() + parentLocation.y;

        // The menu is pulled left so it ends 8 pixels short of the right screen edge. If the menu
        // is wider than the screen, x becomes negative.
        if (menu.width + x > screen.width)
            x = screen.width - menu.width - 8;

        // The menu flips above the click point instead of being clamped. A menu taller than the
        // space above the click can still start off screen.
        if (menu.height + y > screen.height)
            y -= menu.height;

        // show() expects coordinates relative to the invoker, so the screen offset is subtracted
        // again. The invoker here is the event's component, while the offset comes from parent, so
        // the two are assumed to share an origin.
        popupMenu.show(mouseEvent.getComponent(), x-parentLocation.x, y-parentLocation.y);
    }


    /**
     * The centerFrame method centers a frame on screen.  If the
     * given height or width is bigger than 70% of the screen's
     * height or width, it is reduced to that limit.
     */
    public static void centerFrame(JFrame frame,int height,int width) {
        // Center the frame on the screen
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        // Each side is capped separately at 70% of the screen, truncated to an int. On a 1920x1080
        // screen the cap is 1344x756. Sizes smaller than the cap are kept as given.
        if (width > (int)(screen.width * 0.7))
            width = (int)(screen.width * 0.7);

        if (height > (int)(screen.height * 0.7))
            height = (int)(screen.height * 0.7);

        // The subtraction cannot go negative because the size was capped first.
        frame.setBounds((screen.width - width)/2,     // x pos.
                                  (screen.height - height)/2,  // y pos.
                                  width, height);     // width, height
    }


    /**
     * The purpose of this method is to return a rectangle used to
     * center a frame on the current screen
     *
     * The formula behind this is (screen.x - frame.x) / 2
     *
     * @param  component - The component to be centered
     * @return           - The rectangle used to center the component
     */

    public static Rectangle getCenteredBounds(Component component) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle rect = new Rectangle();

        rect.width  = component.getWidth();
        rect.height = component.getHeight();

        // Unlike centerFrame, the size is not capped. A component larger than the screen gives a
        // negative x or y.
        rect.x = (screen.width  - rect.width ) / 2;
        rect.y = (screen.height - rect.height) / 2;

        return rect;
    }



    /**
     * This is a helper method for setting the attributes of the
     * left, center and right panels of the status bar.
     */

    public static void setLabelAtrributes(JLabel label,
                                          int addWidth,
                                          int gridX,
                                          int weightx,
                                          int align,
                                          int fill,
                                          GridBagLayout statusBarLayout) {

        // The new Dimension is replaced at once. Changes are made to the preferred size returned
        // by the label and then set back on it.
        Dimension d = new Dimension();
        d = label.getPreferredSize();

        // This allows room for the left and the bottom border of
        // each of the components.  The left and bottom borders
        // of the components look nicer that way.

        d.height = d.height + 4;
        // addWidth widens the label beyond its text. It is applied once per call, so calling again
        // grows the label again.
        d.width  = d.width  + addWidth;

        label.setPreferredSize(d);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor  = align;
        gbc.gridx   = gridX;
        gbc.gridy   = 0;
        gbc.weightx = weightx;
        // Internal padding of 10 pixels is added on top of the preferred width.
        gbc.ipadx   = 10;
        gbc.fill    = fill;

        statusBarLayout.setConstraints(label, gbc);

        // add a lowered border
        label.setBorder(BorderFactory.createLoweredBevelBorder());
    }



    /**
     * This overload always anchors WEST. It is otherwise the same as the version that takes align.
     */
    public static void setLabelAtrributes(JLabel label,
                                          int addWidth,
                                          int gridX,
                                          int weightx,
                                          int fill,
                                          GridBagLayout statusBarLayout) {

        Dimension d = new Dimension();
        d = label.getPreferredSize();

        // This allows room for the left and the bottom border of
        // each of the components.  The left and bottom borders
        // of the components look nicer that way.

        d.height = d.height + 4;
        d.width  = d.width  + addWidth;

        label.setPreferredSize(d);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor  = GridBagConstraints.WEST;
        gbc.gridx   = gridX;
        gbc.gridy   = 0;
        gbc.weightx = weightx;
        gbc.ipadx   = 10;
        gbc.fill    = fill;

        statusBarLayout.setConstraints(label, gbc);

        // add a lowered border
        label.setBorder(BorderFactory.createLoweredBevelBorder());
    }


    public static JPanel buildIpAddressPanel(String boxName,
                    JTextField[] addressTextField) {
        JPanel      panel  =  new JPanel();
        GridBagLayout layout  = new GridBagLayout();

        panel.setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill   = GridBagConstraints.HORIZONTAL;

        // Each field goes in its own column, i, on row 0. With weightx 0.0 the fields do not take
        // up extra horizontal space.
        for(int i = 0; i < addressTextField.length; i++) {
            addComponent(addressTextField[i],
                         panel,
                         layout,
                         constraints,
                         i, 0, 1,9,10,10, 0.0);
        }

        panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                boxName));

        return panel;
    }





    /**
     * Enables or disables all components of a container,
     * recursing into nested containers.
     */
    public static void enableContainer(Container panel, boolean flag) {
        // Components are disabled top-down. A nested Container is disabled itself and then
        // recursed into. JComponents are Containers, so this also reaches their children.
        Component[] components = panel.getComponents();

        for(int i =0; i < components.length; i++) {
            components[i].setEnabled(flag);

            if(components[i] instanceof Container)
                enableContainer( (Container) components[i], flag) ;
        }
    }





    /**
     * This method converts a long to a string that represents
     * the byte count.
     *
     * if longByteCount >= 1 TB (Tera)
     *    return XX TB
     * else if longByteCount >= 1 GB (Giga)
     *    return XX GB
     * else if longByteCount >= 1 MB (Mega)
     *    return XX MB
     * else if longByteCount >= 1 KB (Killo)
     *    return XX KB
     * else
     *    return longByteCount + " B"
     */

    public static String byteCountLongToString(long longByteCount) {
        String stringByteCount;

        // Each branch divides by the unit, scales by 10, truncates to long and divides by 10 to
        // keep one decimal place, rounded down. For example, 1,610,612,736 bytes is 1.5 GB, which
        // gives 15 and then "1.5 GB". The float math loses precision for very large counts.
        if(longByteCount >= 1024l * 1024l * 1024l * 1024l)
            stringByteCount = ((long) (10.0f * ((float) longByteCount /
                                   (1024.0f * 1024.0f * 1024.0f * 1024.0f)))
                                    / 10.0f) + " TB";
        else if(longByteCount >= 1024l * 1024l * 1024l)
            stringByteCount = ((long) (10.0f * ((float) longByteCount /
                                   (1024.0f * 1024.0f * 1024.0f)))
                                    / 10.0f) + " GB";
        else if(longByteCount >= 1024l * 1024l)
            stringByteCount   = ((long) (10.0f * ((float) longByteCount /
                                   (1024.0f * 1024.0f)))
                                    / 10.0f) + " MB";
        else if(longByteCount >= 1024l)
            stringByteCount = ((long) (10.0f * ((float) longByteCount / 1024.0f))
                                    / 10.0f) + " KB";
        else
            stringByteCount   = longByteCount + " B";

        return stringByteCount;
    }


    /*
     * This method converts a count of 512 byte blocks to a string
     * that represents the byte count.
     *
     * if the size >= 1 TB (Tera)
     *    return XX TB
     * else if the size >= 1 GB (Giga)
     *    return XX GB
     * else if the size >= 1 MB (Mega)
     *    return XX MB
     * else if the size >= 1 KB (Killo)
     *    return XX KB
     * else
     *    return blocks * 512 + " B"
     */

    public static String blocksToBytes(long blocks) {
        String stringByteCount;

        // Two 512-byte blocks make one KB, so every unit threshold is the byte threshold divided
        // by 512. For example, 2,147,483,648 blocks is 1 TB. This method keeps two decimal places
        // and truncates them: 3 blocks gives 150 and then "1.5 KB".
        if(blocks >= (1024l * 1024l * 1024l * 2l))
            stringByteCount = ((long) (100.0f * ((float) blocks /
                                (1024.0f * 1024.0f * 1024.0f * 2.0f)))
                                    / 100.0f) + " TB";
        else if(blocks >= (1024l * 1024l * 2l))
            stringByteCount = ((long) (100.0f * ((float) blocks /
                                (1024.0f * 1024.0f * 2.0f )))
                                    / 100.0f) + " GB";
        else if(blocks >= (1024l * 2l))
            stringByteCount   = ((long) (100.0f * ((float) blocks /
                                (1024.0f * 2.0f))) / 100.0f) + " MB";
        else if(blocks >= 2l)
            stringByteCount = ((long) (100.0f * ((float) blocks / 2.0f)) / 100.0f)
                                    + " KB";
        else
            stringByteCount   = (blocks * 512) + " B";

        return stringByteCount;
    }

    /**
     * calculate the HH:MM:SS (or DD:HH:MM:SS when at least one day) from given seconds;
     */
    public static String covertSecondsToHourMinuteSecond(int allSeconds) {
        // Negative input yields negative fields, because Java's % keeps the sign of the dividend.
        // For example, 90061 seconds is 1 day, 1 hour, 1 minute and 1 second, which prints as
        // "01:01:01:01".
        int seconds = allSeconds % 60;
        int minutes = allSeconds % 3600 / 60;
        int hours   = allSeconds % 86400 / 3600;
        int days    = allSeconds/86400;

        DecimalFormat df = new DecimalFormat("00");

        // The days field is added only when it is non-zero. DecimalFormat("00") pads to two digits
        // but does not cut larger values, so 100 days prints as "100".
        if (days == 0)
            return (new StringBuffer().append(df.format(hours)).append(":").append(df.format(minutes)).append(":").append(df.format(seconds)).toString());
        else
            return (new StringBuffer().append(df.format(days)).append(":").append(df.format(hours)).append(":").append(df.format(minutes)).append(":").append(df.format(seconds)).toString());
    }

    public static int minInt(int int1, int int2) {

            // Equal values return the first argument, which is the same as Math.min for ints.
            if (int1 <= int2)     {     return int1;     }
        else                      { return int2;         }
    }

    public static int maxInt(int int1, int int2) {

            if (int1 >= int2)     {     return int1;     }
        else                      { return int2;         }
    }

    public static long minLong(long long1, long long2) {

            if (long1 <= long2)     {     return long1;     }
        else                        { return long2;         }
    }

    public static long maxLong(long long1, long long2) {

            if (long1 >= long2)     {     return long1;     }
        else                        { return long2;         }
    }

    /*
    * Debug printing hooks; output is disabled.
    */
    static public void println(String strNode) {
    }
    
    /**
     * The debug flag is ignored, so nothing is printed either way.
     */
    static public void println(String strNode, boolean debug) {
    }
     

}
