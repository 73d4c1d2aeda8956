/*
 * Holds script-visible game variables as static tables shared by every instance: 400 short labels,
 * 200 box-opened flags and a list of actors. Scripts reach the tables by name through callApi
 * (isBoxClose, getLabel, setLabel), while game code calls the static accessors directly. save
 * writes a flag and then each table as its length followed by its entries, so load must read them
 * back in exactly that order. reset restores the default sizes.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

//脚本内部变量管理类
public final class BoxState
  implements ApiListener
{
  public static Vector actors = new Vector();
  private static boolean saveFlag = false;
  private static boolean[] boxOpened = new boolean[200];
  private static short[] labels = new short[400];
  
  
  /**
   * Out-of-range indices are logged and read as -1 instead of throwing.
   */
  private static int getLabel(int index)
  {
    if (index >= labels.length)
    {
      Log.log("getLabel wrong:" + index + " >=" + labels.length);
      return -1;
    }
    return labels[index];
  }
  /**
   * An index past the table is logged and reported as a closed box (false).
   */
  public static boolean isBoxOpen(int index)
  {
    if (index >= boxOpened.length)
    {
      Log.log("getBoxLabel wrong:" + index + " >=" + boxOpened.length);
      return false;
    }
    return boxOpened[index];
  }
  public static void openBox(int index)
  {
    if (index >= boxOpened.length)
    {
      Log.log("openBox wrong:" + index + " >=" + boxOpened.length);
      return;
    }
    boxOpened[index] = true;
  }
  public static void closeBox(int index)
  {
    if (index >= boxOpened.length)
    {
      Log.log("openBox wrong:" + index + " >=" + boxOpened.length);
      return;
    }
    boxOpened[index] = false;
  }
  
  public static void clearActors()
  {
    actors.removeAllElements();
  }
  
  public BoxState()
  {
	  
  }
  
  /**
   * The new role's owner is the actor created from scriptName, so setOwner has to run before
   * control is forwarded to the script's main entry.
   */
  public static void runScript(String scriptName)
  {
    BattleMath role = new BattleMath();
    role.setOwner(ScriptManager.getInstance().createActor(scriptName + "", role));
    role.forwardToOwner("main");
  }
  
  public static void addActor(BattleMath role)
  {
    System.out.println("begin addActor====");
    boolean found = false;
    // Matching is by reference, so two distinct roles with equal contents are both kept.
    int i = actors.size() - 1;
    while (i >= 0)
    {
      // A role already in the list is rejected; otherwise the role is appended.
      if (actors.elementAt(i) == role)
      {
        found = true;
        break;
      }
      i--;
    }
    if (found)
    {
      Log.log("重复添加角色:" + BattleMath.initActorLabel);
      return;
    }
    actors.addElement(role);
    System.out.println("end addActor====");
  }
  
  
  public void callApi(ApiArgs args, String apiName)
  {
    System.out.println("event callApi:" + apiName);
    if (apiName.equals("isBoxClose"))
    {
      // An out-of-range index answers false, so the box is reported as not closed.
      int index = args.readInt();
      if (index > boxOpened.length - 1)
      {
        args.returnBoolean(false);
        Log.log("宝箱的索引范围超出界限了:" + index + "最大容积:" + boxOpened.length);
        return;
      }
      boolean opened = isBoxOpen(index);
      args.returnBoolean(!opened);
    }
    else if (apiName.equals("getLabel"))
    {
      int index = args.readInt();
      args.returnInt(getLabel(index));
      System.out.println("getLabel = " + index + " -> " + getLabel(index));
    }
    else if (apiName.equals("setLabel"))
    {
      // the value comes before the index
      int value = args.readInt();
      int index = args.readInt();
      if (index >= labels.length)
      {
        Log.log("setLabel wrong:" + index + " >=" + labels.length);
      }
      else
      {
        // The cast keeps only the low 16 bits, so a value of 70000 is stored as 4464.
        labels[index] = ((short)value);
      }
      System.out.println("setLabel = " + index + " -> " + value);
    }
  }
  
  
  public static void save(DataStream dis)
    throws IOException
  {
    dis.writeBoolean(saveFlag);
    
    // Each label is written as an int, and load narrows it back to short.
    dis.writeInt(labels.length);
    for (int i = 0; i < labels.length; i++) {
      dis.writeInt(labels[i]);
    }
    dis.writeInt(boxOpened.length);
    for (int i = 0; i < boxOpened.length; i++) {
      dis.writeBoolean(boxOpened[i]);
    }
  }
  
  public static void load(DataStream dis)
    throws IOException
  {
    saveFlag = dis.readBoolean();
    
    int len = dis.readInt();
    // Tables are reallocated to the saved lengths, so after a load their sizes follow the stream
    // rather than the 200 and 400 defaults.
    labels = new short[len];
    for (int i = 0; i < len; i++) {
      labels[i] = ((short)dis.readInt());
    }
    len = dis.readInt();
    boxOpened = new boolean[len];
    for (int i = 0; i < len; i++) {
      boxOpened[i] = dis.readBoolean();
    }
  }
  
  
  /**
   * Restores empty tables of the default sizes and leaves saveFlag and actors as they are.
   */
  public static void reset()
  {
    boxOpened = null;
    boxOpened = new boolean[200];
    labels = null;
    labels = new short[400];
  }
}
