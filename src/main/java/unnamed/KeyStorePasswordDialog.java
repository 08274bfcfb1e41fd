package unnamed;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import resources.images.ImageLoader;

public final class KeyStorePasswordDialog extends BaseDialog
{
 /**
  * These are public so the caller can read the entered passwords. All three are non-null after
  * either constructor.
  */
 public JPasswordField oldPasswordField;
 public JPasswordField newPasswordField;
 public JPasswordField confirmPasswordField;
 /**
  *  The <code>KeyStorePasswordDialog</code> constructor
  * @param      owner the owner of the dialog
  */
 public KeyStorePasswordDialog(Frame owner)
 {
  super(owner, Messages.get("Change the Key Store Password") + ".", null);
  addComponent(new JLabel(ImageLoader.loadIcon("sslpassword.gif")));
  addComponent(new JLabel(Messages.get("This screen allows you to enter")));
  addComponent(new JLabel(Messages.get("a new key store password")));
  addComponent(new JLabel(" "));
  
  addComponent(new JLabel(Messages.get("Enter the old Password")));
  addComponent(oldPasswordField = new JPasswordField());
  addComponent(new JLabel(Messages.get("The new Password")+":"));
  addComponent(newPasswordField = new JPasswordField());
  addComponent(new JLabel(Messages.get("Confirm the new Password")+":"));
  addComponent(confirmPasswordField = new JPasswordField());
  
  setSize(240, 320);
  CsvParser.center(owner, this);
 }
 /**
  * The <code>KeyStorePasswordDialog</code> constructor
  * @param  owner the owner of the dialog
  * @param  title the title of the dialog
  * @param  titleInstructions the three instruction lines of the dialog
  * @param  showOldPassword if true show the old password
  */
 public KeyStorePasswordDialog(Frame owner, String title, String titleInstructions[], boolean showOldPassword)
 {
  super(owner, title, null);
  addComponent(new JLabel(ImageLoader.loadIcon("sslpassword.gif")));
  
  // Exactly the first three instruction lines are shown. A shorter array throws
  // ArrayIndexOutOfBoundsException, and extra entries are ignored.
  for(int i = 0; i < 3; i++)
   addComponent(new JLabel(titleInstructions[i]));
  addComponent(new JLabel(" "));
  
  if(showOldPassword)
  {
   addComponent(new JLabel(Messages.get("Enter the old Password")));
   addComponent(oldPasswordField = new JPasswordField());
  }
  else
  {
   // prefill the old password from the BookmarkManager without showing it
   oldPasswordField = new JPasswordField(BookmarkManager.getInstance().password);
  }
  addComponent(new JLabel(Messages.get("The new Password")+":"));
  addComponent(newPasswordField = new JPasswordField());
  addComponent(new JLabel(Messages.get("Confirm the new Password")+":"));
  addComponent(confirmPasswordField = new JPasswordField());
  
  setSize(240, 320);
  CsvParser.center(owner, this);
 }
 
}
