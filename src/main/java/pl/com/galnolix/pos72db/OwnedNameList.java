/*
 * Keeps a list of names tied to one owner id, with no two names equal when case is ignored. add
 * checks contains before it stores a name. The array is replaced on each add and on clear, so the
 * list grows by exactly one slot per new name.
 */
package pl.com.galnolix.pos72db;

import unnamed.ObjectId;

public class OwnedNameList
{
  private ObjectId owner;
  private String[] names;

  public OwnedNameList(ObjectId aOwner)
  {
    owner = aOwner;
    names = new String[0];
  }

  public void clear()
  {
    names = new String[0];
  }

  /**
   * Scans in order and stops at the first name that matches aName when case is ignored, so lookups
   * take linear time.
   */
  public boolean contains(String aName)
  {
    int i = 0;
    boolean result = false;
    while (result == false && i < names.length)
    {
      if (names[i].equalsIgnoreCase(aName))
          result = true;
      i++;
    }
    return result;
  }

  public ObjectId getOwner()
  {
      return owner;
  }

  /**
   * The id of the list is the owner id itself.
   */
  public ObjectId getId()
  {
      return getOwner();
  }

  /**
   * Duplicates are dropped without notice, so adding "Abc" after "ABC" leaves the list unchanged.
   */
  public void add(String aName)
  {
    if (!contains(aName))
    {
      String[] temp = new String[names.length + 1];
      for(int i = 0; i < names.length; i++)
          temp[i] = names[i];
      temp[names.length] = aName;
      names = temp;
    }
  }
}
