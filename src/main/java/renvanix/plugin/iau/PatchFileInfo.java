/*
 * Holds one patch file's metadata, with every field kept as a package-private string.
 */
package renvanix.plugin.iau;

public class PatchFileInfo {
	String fileName;
	String path;	
	String size;
	String version;	
	String timestamp;
	String savepath;
	String basephase;
	
}
