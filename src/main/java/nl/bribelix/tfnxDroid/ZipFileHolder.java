/*
 * Immutable pair that keeps a File and a ZipFile together as one value.
 */
package nl.bribelix.tfnxDroid;

import java.io.File;
import java.util.zip.ZipFile;

class ZipFileHolder
{
	public final File file;
	public final ZipFile zipFile;

	ZipFileHolder(File file, ZipFile zipFile)
	{
		this.file = file;
		this.zipFile = zipFile;
	}
}
