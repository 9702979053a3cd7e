package unnamed;

/**
 * An entry of a zip or tar archive; toString gives its name
 */
public class ArchiveItem {
	private String name;
	private boolean directory;

	public ArchiveItem(String name, boolean directory) {
		this.name = name;
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String toString() {
		return name;
	}
}
