/*
 * Holds the logged-in player's id and name and the role types of the current menu. Building one
 * registers it as NetworkClient.self, and reset clears all of this, along with the pending request
 * and reply target, for a new login.
 */
package tortatro;

/** The player's data; the one that login creates is NetworkClient.self. */
public final class GameData
{
  // One type a menu item, in the order of the server or role list.
  protected static int[] roleTypes;

  protected String id = "0";
  protected String name = "";

  protected GameData()
  {
    NetworkClient.self = this;
  }

  protected static final void reset()
  {
    roleTypes = null;
    if (NetworkClient.self != null)
    {
      NetworkClient.self.id = "0";
      NetworkClient.self.name = "";
    }
    NetworkClient.targetName = null;
    NetworkClient.pendingRequest = null;
  }
}
