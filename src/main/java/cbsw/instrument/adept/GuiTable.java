package cbsw.instrument.adept;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table view of a board buffer: size bytes read from the buffer at DEPP base address base, width
 * bytes to a row, in hex with each row's address.
 */
public class GuiTable extends AbstractTableModel
{
JniAdeptDepp depp;
int base;
byte data[];
/**
 * width is also the divisor in getRowCount, so makeStatusTable must receive at least 1.
 */
int width=1;

public GuiTable(JniAdeptDepp depp, int base, int size)
{
  this.depp=depp;
  this.base=base;
  data=new byte[size];
}

public void setBaseAddress(int base)
{
  this.base=base;
}

public JTable makeStatusTable(int width)
{
  this.width=width;
  // The column count depends on width, so the structure change is announced before the JTable
  // builds its columns.
  fireTableStructureChanged();
  JTable table=new JTable(this);
  // Room for the address and the bytes of a row, and at most 16 rows before scrolling
  for(int col=0; col<=width; col++)
    table.getColumnModel().getColumn(col).setPreferredWidth(col==0 ? 44 : 24);
  table.setPreferredScrollableViewportSize(new Dimension(44+24*width,
      Math.min(getRowCount(), 16)*table.getRowHeight()));
  return table;
}

//----------------------------------------//
// Reads the buffer; a failed read keeps the last values
public void updateStatusTable()
{
  byte buf[]=new byte[data.length];
  try
  {
    depp.getBytes(base, 0, buf);
    data=buf;
    fireTableDataChanged();
  }
  catch(JniAdeptDepp.DeppException de)
  {}
}

/**
 * This rounds up so a partial last row still shows: 10 bytes at width 4 give 3 rows, and the last
 * row holds 2 bytes.
 */
public int getRowCount() { return (data.length+width-1)/width; }
public int getColumnCount() { return width+1; }

public String getColumnName(int col)
{
  return col==0 ? "Addr" : Integer.toHexString(col-1);
}

public Object getValueAt(int row, int col)
{
  // The address column shows the offset within the buffer, not base plus offset.
  if(col==0)
    return String.format("%04x", row*width);
  int i=row*width+col-1;
  return i<data.length ? String.format("%02x", data[i]&0xff) : "";
}
}
