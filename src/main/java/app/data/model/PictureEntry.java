package app.data.model;

/**
 * A saved picture: its file name and its full path.
 */
public class PictureEntry {
	/**
	 * Both values are stored as given; neither is checked for null or emptiness.
	 */
	private String name;
	private String path;

	public PictureEntry(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
