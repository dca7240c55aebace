import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * What several tests ask of the program's windows and tables.
 */
class Pages {
  // every component of the type inside the container, in the order they were laid out
  static <T extends Component> ArrayList<T> all(Container container, Class<T> type) {
    // A component that matches and is also a container is both kept and searched, so nested
    // matches come right after their parent, depth first.
    ArrayList<T> found = new ArrayList<T>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        found.addAll(all((Container)component, type));
      }
    }
    return found;
  }

  static AbstractButton menuItem(JFrame frame, int menu, String text) {
    // The menu is picked by its index in the menu bar. Separators are in getMenuComponents too,
    // but the instanceof check passes over them.
    for (Component item : frame.getJMenuBar().getMenu(menu).getMenuComponents()) {
      if (item instanceof AbstractButton && ((AbstractButton)item).getText().equals(text)) {
        return (AbstractButton)item;
      }
    }
    // A missing item fails the test with its text, instead of handing the caller a null.
    throw new AssertionError("no menu item " + text);
  }

  // one model column of the rows shown, in their order, without the cells' padding
  static ArrayList<String> column(TableModel model, int field) {
    ArrayList<String> values = new ArrayList<String>();
    // The rows are read on the event thread. The list is returned right after onEdt, so it is
    // complete only if onEdt waits for the block to finish.
    TestSupport.onEdt(() -> {
      for (int row = 0; row < model.getRowCount(); row++) {
        // Every cell of the column must be a String, or the cast throws.
        values.add(((String)model.getValueAt(row, field)).trim());
      }
    });
    return values;
  }

  // a right-button release below the last row, as after pressing on a row and dragging off it
  static void releaseBelowRows(JTable table) {
    // The y is just past the rows if all rows share one height: for example, 4 rows of 16 px give
    // 4 * 16 + 5 = 69.
    TestSupport.onEdt(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
        MouseEvent.BUTTON3_MASK, 5, table.getRowCount() * table.getRowHeight() + 5, 1, false, MouseEvent.BUTTON3)));
  }

  // clicks (clicks times at once) the header of the model column
  static void clickHeader(JTable table, int field, int clicks) {
    TestSupport.onEdt(() -> {
      JTableHeader header = table.getTableHeader();
      // The field is a model index; it is mapped to the view so moved columns still get the right
      // header.
      Rectangle cell = header.getHeaderRect(table.convertColumnIndexToView(field));
      // The click lands in the middle of the header cell, and clicks goes in as the click count,
      // so 2 makes a double click.
      header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
          cell.x + cell.width / 2, cell.y + cell.height / 2, clicks, false));
    });
  }

  // the showing dialog of that title, or null
  static Dialog showingDialog(String title) {
    for (Window window : Window.getWindows()) {
      // The call is title.equals(...), so a dialog with no title never throws; title itself must
      // not be null.
      if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog)window).getTitle())) {
        return (Dialog)window;
      }
    }
    return null;
  }

  // waits for the dialog of that title and closes its window as its close box does, then lets the
  // event that opened it finish
  static void closeDialog(String title) {
    TestSupport.waitFor(() -> showingDialog(title) != null, title);
    // The dialog is looked up again because the wait's condition cannot hand it back.
    Dialog dialog = showingDialog(title);
    // Sending WINDOW_CLOSING instead of calling dispose runs the dialog's own close handling, as
    // its close box would.
    TestSupport.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    // This empty block queues behind the close, so the events it set off run before the test goes
    // on.
    TestSupport.onEdt(() -> {});
  }
}
