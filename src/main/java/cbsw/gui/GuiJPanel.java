package cbsw.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Format;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel whose check boxes and text fields show and store settings in a Preferences node. Each
 * component is named after its key; the stored key is the panel's prefix followed by that name.
 */
public class GuiJPanel extends JPanel
{
protected Preferences prefs;
protected String prefix;

public GuiJPanel(Preferences prefs, String prefix)
{
  this.prefs=prefs;
  this.prefix=prefix;
}

//----------------------------------------//
// Check box showing prefix+key; with save set every change is stored at once
public JCheckBox makeCheckBox(String key, String label, boolean def, boolean save)
{
  JCheckBox cb=new JCheckBox(label, prefs.getBoolean(prefix+key, def));
  // The name is the key without the prefix. The listener and savePreferences build the stored key
  // from it.
  cb.setName(key);
  if(save)
  {
    cb.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ev)
      {
        JCheckBox source=(JCheckBox) ev.getSource();
        prefs.putBoolean(prefix+source.getName(), source.isSelected());
      }
    });
  }
  return cb;
}

//----------------------------------------//
// Text field showing prefix+key, inside a JPanel with the titled border
public JTextField makeTF(String key, String def, int columns, String title, String tt, boolean save)
{
  return initTF(new JTextField(), key, def, columns, title, tt, save);
}

public JTextField makeTF(Format f, String key, String def, int columns, String title, String tt, boolean save)
{
  return initTF(new JFormattedTextField(f), key, def, columns, title, tt, save);
}

private JTextField initTF(final JTextField tf, String key, String def, int columns, String title, String tt, boolean save)
{
  tf.setColumns(columns);
  // The text is set before the listener is attached, so loading the stored value does not write it
  // back.
  tf.setText(prefs.get(prefix+key, def));
  tf.setName(key);
  tf.setToolTipText(tt);
  if(save)
  {
    // Every edit is stored at once, including partial text while typing. A cleared field stores
    // "".
    tf.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent ev) { store(); }
      public void removeUpdate(DocumentEvent ev) { store(); }
      public void changedUpdate(DocumentEvent ev) { store(); }
      void store() { prefs.put(prefix+tf.getName(), tf.getText()); }
    });
  }
  // The titled panel is reachable only as tf.getParent(), so a caller must add that parent for the
  // border to show.
  if(title!=null)
  {
    JPanel p=new JPanel();
    p.setBorder(BorderFactory.createTitledBorder(title));
    p.add(tf);
  }
  return tf;
}

//----------------------------------------//
// Stores every named check box and text field inside c under prefix+name
public void savePreferences(Preferences p, Component c)
{
  // Unnamed components are skipped, but their children are still visited. A JFormattedTextField
  // counts as a JTextField here.
  if(c.getName()!=null)
  {
    if(c instanceof JCheckBox)
      p.putBoolean(prefix+c.getName(), ((JCheckBox) c).isSelected());
    else if(c instanceof JTextField)
      p.put(prefix+c.getName(), ((JTextField) c).getText());
  }
  if(c instanceof Container)
    for(Component child : ((Container) c).getComponents())
      savePreferences(p, child);
}
}
