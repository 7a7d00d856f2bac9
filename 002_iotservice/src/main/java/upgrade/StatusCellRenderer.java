/*
 * Colours the text of status cells by matching the displayed string. Only an exact "Success" is
 * green, any text containing "Failed" is red, and text containing "Updating" or "Reloading" is
 * blue. Because "Failed" is checked first, "Updating Failed" is red.
 */
package upgrade;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Status column of the module table: success green, failures red, steps in progress blue.
 */
public class StatusCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The else branch gives any other text the table's normal colour, or the selection colour
		// when the row is selected.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String s = value == null ? "" : value.toString();
		if (s.equals("Success"))
			c.setForeground(new Color(0, 140, 0));
		else if (s.contains("Failed"))
			c.setForeground(Color.RED);
		else if (s.contains("Updating") || s.contains("Reloading"))
			c.setForeground(Color.BLUE);
		else
			c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return c;
	}
}
