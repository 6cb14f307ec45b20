/*
 * Callbacks for a file arriving, with its type and the file, and for a change of data, with a
 * success flag.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.file.FileType;

import java.io.File;

/** Told when a file of the library arrives or its data changed. */
public interface ResourceUpdateListener {

    void onFileAvailable(FileType fileTypeDescriptor, File file);

    void onDataChanged(boolean success);
}
