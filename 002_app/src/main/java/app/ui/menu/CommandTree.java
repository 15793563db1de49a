/*
 * Keeps a menu's commands as CommandItem records in one Vector, with each record's parent id
 * linking it into a tree, and finds records by a linear scan that returns -9999999 when nothing
 * matches. getFirstChild and getNextChild share childCursor, so children of one parent are listed
 * by calling the first and then repeating the second until the sentinel comes back. Rendering and
 * input go through a chain of TreeNode objects that createRoot starts. When input leaves no
 * current node, the tree hands itself back to its owning CommandBar.
 */
package app.ui.menu;

import java.util.Vector;

import app.action.Action;
import app.ui.Painter;
import app.util.Log;

public final class CommandTree {
  private CommandBar owner;
  private TreeNode  currentNode, lastNode;
  /**
   * CommandItem records in insertion order; indexes returned by the lookups below are positions in
   * this Vector.
   */
  Vector    items;
  private int       commandCount = 0;
  int depth = 0;

  protected CommandTree(CommandBar owner) {
     this.items = new Vector(5, 5);
     this.owner = owner;
  }

  /**
   * Returns the index of the first item with this id, or -9999999. Only one can match, because
   * addCommand rejects duplicate ids.
   */
  private synchronized int findIndex(int commandId) {
     for (int i = 0; i < items.size(); i++)
        if (((CommandItem) items.elementAt(i)).commandId == commandId)
           return i;
     return -9999999;
  }
  
  /**
   * Scan position shared by getFirstChild and getNextChild, so only one child enumeration per tree
   * can run at a time.
   */
  private int childCursor = -9999999;

  /**
   * Scans from the start for an item whose parentId equals commandId and leaves the cursor on it,
   * so a following getNextChild resumes after it.
   */
  protected final synchronized int getFirstChild(int commandId) {
     for (int i = 0; i < items.size(); i++)
        if (((CommandItem) items.elementAt(i)).parentId == commandId) {
           childCursor = i;
           Log.log("getFirstChild:" + i, 10);
           return i;
        }
     childCursor = -9999999;
     Log.log("getFirstChild:-9999999", 10);
     return -9999999;
  }
  
  /**
   * Relies on childCursor from a preceding getFirstChild for the same parent. Example: parent ids
   * [7, 3, 7] with commandId 7 give 0 from getFirstChild, then 2, then -9999999.
   */
  protected final synchronized int getNextChild(int commandId) {
     for (int i = childCursor + 1 ; i < items.size(); i++)
        if (((CommandItem) items.elementAt(i)).parentId == commandId) {
           childCursor = i;
           Log.log("getNextChild:" + i, 10);
           return i;
        }
     childCursor = -9999999;
     Log.log("getNextChild:-9999999", 10);
     return -9999999;
  }

  /**
   * Checks run in a fixed order: positive id, non-empty text, unused id, then an existing parent.
   * Any failure throws CommandException before the item is added, so items never holds a
   * half-checked record.
   */
  protected final synchronized void addCommand(
                                       int commandId,
                                       int parentId,
                                       final String text,
                                       final boolean enable,
                                       final Action handler) {
     final CommandItem ci = new CommandItem(this);
     if (commandId <= 0)
        throw new CommandException("Command must have id greater than 0");
     if (text.length() == 0)
        throw new CommandException("Command text must not be null");
     int i = findIndex(commandId);
     if (i != -9999999)
        throw new CommandException("Duplicate Command Id: " + commandId);
     // A parentId of -9999999 makes a top-level item. Any other parent must already be stored, so
     // parents always come before their children in items.
     if (parentId != -9999999 && (i = findIndex(parentId)) == -9999999)
        throw new CommandException("Command Parent Id " + parentId + " does not exist");
     ci.commandId = commandId;
     ci.parentId  = parentId;
     ci.label     = text;
     ci.enabled   = enable;
     ci.handler   = handler;
     items.addElement(ci);
     commandCount++;
  }

  protected final synchronized void setCommandHandler(int commandId, Action handler) {
     int i = findIndex(commandId);
     if (i == -9999999)
        throw new CommandException("Command id " + commandId + " does not exist");
     final CommandItem ci = (CommandItem) items.elementAt(i);
     ci.handler = handler;
     items.setElementAt(ci, i);
  }

  protected final synchronized Action getCommandHandler(int commandId) {
     int i = findIndex(commandId);
     if (i == -9999999)
        throw new CommandException("Command id " + commandId + " does not exist");
     final CommandItem ci = (CommandItem) items.elementAt(i);
     return ci.handler;
  }
  
  /**
   * Walks the chain from lastNode through TreeNode.nextNode until null. Only currentNode is drawn
   * with the owner's selected style.
   */
  protected final void render(Painter painter) {
     TreeNode node = lastNode;
     while (node != null) {
        if (node == this.currentNode) node.render(painter, owner.selectedStyle);
        else                          node.render(painter, owner.   normalStyle);
        node = TreeNode.nextNode(node);
     }
     Log.collectGarbage();
  }
  
   /**
    * The null check runs again after dispatching, so if no current node remains the owner
    * reattaches this tree.
    */
   protected final void dispatchKey(int keyCode) {
      if (this.currentNode != null) this.currentNode.dispatchKey(keyCode);
      if (this.currentNode == null) owner.attachTree(this);
   }

   protected final void dispatchEvent(int event, int data) {
      if (this.currentNode != null) this.currentNode.dispatchEvent(event, data);
      if (this.currentNode == null) owner.attachTree(this);
   }
   
  /**
   * The root has no parent, the sentinel id and depth 0. It becomes both the start of the render
   * chain and the node that receives keys.
   */
  protected final void createRoot() {
     final TreeNode root = new TreeNode(this, this, null, -9999999, 0);
     lastNode = currentNode = root;
     TreeNode.setParent(root, null);
     Log.log("Created & Active, depth: 0", 3);
  }

  /**
   * Counts stored items, read from the Vector itself.
   */
  public final synchronized int getCommandCount() {
     return items.size();
  }

  protected final void notifyDisplay(int code) {
     owner.notifyChanged(code);
  }
}
