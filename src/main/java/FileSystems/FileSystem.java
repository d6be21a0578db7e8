package FileSystems;

/**
 * A file system found on a partition. ExFat is the one that is read; any other kind is a plain
 * FileSystem.
 */
public class FileSystem
{
}
