package unnamed;

/**
 * An entry read from a tar header
 */
public class TarEntry extends ArchiveItem {

	public TarEntry(String name, boolean directory) {
		super(name, directory);
	}
}
