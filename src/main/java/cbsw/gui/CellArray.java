package cbsw.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * nx by ny cells of the given size, each drawn on (green) or off (dark gray); a title, when not
 * null, puts the cells in a titled border.
 */
public class CellArray extends JPanel
{
boolean on[][];
int cellWidth, cellHeight;

public CellArray(String title, int nx, int ny, int cellWidth, int cellHeight)
{
  // The array is indexed [x][y], and getPreferredSize reads on[0], so nx must be at least 1.
  on=new boolean[nx][ny];
  this.cellWidth=cellWidth;
  this.cellHeight=cellHeight;
  if(title!=null)
    setBorder(BorderFactory.createTitledBorder(title));
}

public void setCellOn(int x, int y)
{
  on[x][y]=true;
  repaint();
}

public void setCellOff(int x, int y)
{
  on[x][y]=false;
  repaint();
}

public Dimension getPreferredSize()
{
  Insets in=getInsets();
  return new Dimension(on.length*cellWidth+in.left+in.right,
      on[0].length*cellHeight+in.top+in.bottom);
}

protected void paintComponent(Graphics g)
{
  super.paintComponent(g);
  Insets in=getInsets();
  for(int x=0; x<on.length; x++)
    for(int y=0; y<on[x].length; y++)
    {
      g.setColor(on[x][y] ? Color.green : Color.darkGray);
      // Each rectangle is one pixel smaller than its cell, which leaves a gap line: a 10 by 10
      // cell fills 9 by 9.
      g.fillRect(in.left+x*cellWidth, in.top+y*cellHeight, cellWidth-1, cellHeight-1);
    }
}
}
