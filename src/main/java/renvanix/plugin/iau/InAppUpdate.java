/*
 * Declares an update source: a boolean check, a patch list per subfolder, and patching one listed
 * entry.
 */
package renvanix.plugin.iau;

import java.util.ArrayList;

public interface InAppUpdate{
	public boolean ping() throws Exception;
	public ArrayList<PatchFileInfo> getPatchList(String subfolder) throws Exception;
	/**
	 * The timeout is an int with no stated unit.
	 */
	public boolean patch(PatchFileInfo info,String savePath,int timeout) throws Exception;
}
